/*
 * Groups the cloud user's file work around one base directory, "<external storage>/<package
 * name>". Its methods open files there with a fallback to bundled assets, answer URL lookups from
 * the bundled "query.xml" asset, copy a looked-up node into a file and read it back, and parse XML
 * text. The queryEnabled flag given to create decides whether queryText and loadNode consult
 * query.xml at all.
 */
package com.renlalio.cloudlibrary.clouduser;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.renlalio.common.XmlDocuments;
import com.renlalio.common.XmlNode;
import com.renlalio.common.CommonUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

//将云计算相应用户相关的文件操作集合到一个类中
public class UserFileStore {
    private String baseDir;
    private boolean queryEnabled = false;
    private Context context;
    public UserFileStore(Context context, boolean queryEnabled){
        this.context = context;
        this.queryEnabled = queryEnabled;
        // For example, root "/sdcard" and package "a.b" give "/sdcard/a.b".
        baseDir = Environment.getExternalStorageDirectory().getPath();
        baseDir += "/";
        baseDir += context.getPackageName();
    }

    /**
     * mkdirs also returns false when the directory already exists, so its result is ignored and
     * the method reports true even if creation failed.
     */
    public boolean ensureDirectory(){
        File dir = new File(baseDir);
        dir.mkdirs();
        return true;
    }

    /**
     * Tries the file under baseDir first, swallowing any error, then the named asset. Returns null
     * when both names are empty or both opens fail. The caller owns and must close the stream.
     */
    private InputStream openInput(String fileName, String assetName){
        InputStream input = null;
        if(!TextUtils.isEmpty(fileName)) {
            try {
                input = new FileInputStream(CommonUtils.joinPath(baseDir, fileName));
            } catch (Exception e) {
            }
            if (input != null) {
                return input;
            }
        }
        if(!TextUtils.isEmpty(assetName)) {
            try {
                input = context.getAssets().open(assetName);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return input;
    }

    /**
     * Returns null for an empty name or a path that cannot be opened; an existing file is
     * truncated.
     */
    private OutputStream openOutput(String fileName){
        OutputStream output = null;
        if(TextUtils.isEmpty(fileName)){
            return null;
        }
        try {
            output = new FileOutputStream(CommonUtils.joinPath(baseDir, fileName));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return output;
    }

    public static UserFileStore create(Context context, boolean queryEnabled){
        return new UserFileStore(context, queryEnabled);
    }

    /**
     * Returns "[error]" when querying is disabled or the url gives no node. Only the bundled
     * query.xml asset is read.
     */
    public String queryText(String url){
        String result = "[error]";
        if(!queryEnabled){
            return result;
        }
        // Any exception while parsing or selecting is printed and leaves the "[error]" result.
        try {
            XmlNode root = XmlDocuments.parse(openInput(null, "query.xml"));
            if (root != null) {
                XmlNode node = root.selectNode(url, false, false, true);
                if (node != null) {
                    result = node.getAttribute(null);
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return result;
    }

    /**
     * When querying is on and url is non-empty, the node matching url in query.xml replaces the
     * contents of fileName under baseDir, and failures there are printed and ignored. The file is
     * then parsed from baseDir alone, with no asset fallback, so a previously written copy is
     * still returned when querying is off.
     */
    public XmlNode loadNode(String url, String fileName){
        if(queryEnabled && !TextUtils.isEmpty(url)){
            try {
                XmlNode doc = XmlDocuments.parse(openInput(null, "query.xml"));
                XmlNode node = doc.selectNode(url, false, true, true);
                if (node != null) {
                    XmlDocuments.write(node, openOutput(fileName));
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        XmlNode doc = XmlDocuments.parse(openInput(fileName, null));
        if(doc == null){
            return null;
        }
        return doc;
    }

    /**
     * Parses the string's UTF-8 bytes; a null string throws NullPointerException, which is not
     * caught.
     */
    public XmlNode parseXml(String resp){
        try {
            return XmlDocuments.parse(new ByteArrayInputStream(resp.getBytes("UTF-8")));
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }
}
