/*
 * Keeps the cloud user's session fields in memory, fills them from a login XML reply, and saves
 * them both to the private "CloudUserState" preferences file and to PreferenceStore. init must run
 * first, because it sets the context the other methods use and reloads the fields from that file.
 * Saving happens only while the PreferenceStore flag "WEB_LOGIN" is true, which is also the
 * default when the flag is absent. With the flag false, isLoggedIn and logout work on
 * PreferenceStore's "userToken" directly. Push registration and unregistration format a resource
 * URL from the fields and pass it to UserFileStore.queryText on a new thread, ignoring the result.
 */
package com.renlalio.cloudlibrary.clouduser;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.YfApplication;
import com.renlalio.common.PreferenceStore;
import com.renlalio.common.XmlNode;

import java.net.URLEncoder;

public class CloudUser {
    private String userName = "";
    private String userToken = "";
    private String userBrand = "";
    private String userNm = "";
    private String shopName = "";//区分总店分店
    private String priv = "";//权限
    private String tel = "";
    /**
     * Push id and channel come only from setNotification; an empty id suppresses registration on
     * login and unregistration on logout.
     */
    private String notiUserId = "";
    private String notiUserChannel = "";
    /**
     * Set by init; the methods that read preferences, resources or files through it need init to
     * have run.
     */
    private Context context;

    /**
     * Writes all nine fields under the same keys to both stores; the key spellings "usernm" and
     * "notiUserID" differ from the field names and must stay in step with loadState. commit writes
     * synchronously on the calling thread. Returns true whether or not anything was written.
     */
    private boolean saveState(){
        if(PreferenceStore.getInstance().getBoolean("WEB_LOGIN", true)){ //用户登陆
            SharedPreferences xml = context.getSharedPreferences("CloudUserState", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = xml.edit();
            editor.putString("userName", userName);
            editor.putString("userToken", userToken);
            editor.putString("userBrand", userBrand);
            editor.putString("usernm", userNm);
            editor.putString("shopName", shopName);
            editor.putString("priv", priv);
            editor.putString("tel", tel);
            editor.putString("notiUserID", notiUserId);
            editor.putString("notiUserChannel", notiUserChannel);
            editor.commit();

            PreferenceStore preference = PreferenceStore.getInstance();
            preference.saveString("userName", userName);
            preference.saveString("userToken", userToken);
            preference.saveString("userBrand", userBrand);
            preference.saveString("usernm", userNm);
            preference.saveString("shopName", shopName);
            preference.saveString("priv", priv);
            preference.saveString("tel", tel);
            preference.saveString("notiUserID", notiUserId);
            preference.saveString("notiUserChannel", notiUserChannel);
        }
        return true;
    }

    /**
     * Restores every field from "CloudUserState" only, not from PreferenceStore; a missing key
     * yields "", so a first run starts logged out in WEB_LOGIN mode.
     */
    private boolean loadState(){
        SharedPreferences xml = context.getSharedPreferences("CloudUserState", Context.MODE_PRIVATE);
        userName = xml.getString("userName", "");
        userToken = xml.getString("userToken", "");
        userBrand = xml.getString("userBrand", "");
        userNm = xml.getString("usernm", "");
        shopName =  xml.getString("shopName", "");//区分总店分店
        priv = xml.getString("priv", "");//权限
        tel = xml.getString("tel", "");
        notiUserId = xml.getString("notiUserID", "");
        notiUserChannel = xml.getString("notiUserChannel", "");
        return true;
    }

    /**
     * Stores the context, creates the external user directory, then reloads the saved fields,
     * returning false if either step reports failure.
     */
    public boolean init(Context context){
        this.context = context;
        if(!UserFileStore.create(context, false).ensureDirectory()){
            return false;
        }
        if(!loadState()){
            return false;
        }
        return true;
    }


    /**
     * Runs the lookup on a fresh, untracked thread so the caller is not blocked; the returned text
     * is discarded.
     */
    private void sendInBackground(final String url){
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                UserFileStore.create(context, true).queryText(url);
            }
        });
        thread.start();
    }

    private void registerPush(){
        String url = context.getString(R.string.url_push_regist);
        String versionName = "1.0";
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        // Each value is URL-encoded as UTF-8, and the template receives ten arguments in this
        // order: nm, brand, user name, token, push id, channel, version (falling back to "1.0"),
        // manufacturer, model, badge switch. An encoding failure is printed and nothing is sent.
        try {
            String encodedNm = URLEncoder.encode(userNm, "utf-8");
            String encodedBrand = URLEncoder.encode(userBrand, "utf-8");
            String encodedName = URLEncoder.encode(userName, "utf-8");
            String encodedToken = URLEncoder.encode(userToken, "utf-8");
            String encodedNotiUserId = URLEncoder.encode(notiUserId, "utf-8");
            String encodedChannel = URLEncoder.encode(notiUserChannel, "utf-8");
            versionName = URLEncoder.encode(versionName, "utf-8");
            String manufacturer = URLEncoder.encode(Build.MANUFACTURER, "utf-8");
            String model = URLEncoder.encode(Build.MODEL, "utf-8");
            String badgeSwitch = URLEncoder.encode("0", "utf-8");
            if ("33".equals(badgeSwitch)) {
                badgeSwitch = URLEncoder.encode("1", "utf-8");
            }
            url = String.format(url, encodedNm, encodedBrand, encodedName, encodedToken, encodedNotiUserId, encodedChannel, versionName, manufacturer, model, badgeSwitch);
            sendInBackground(url);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Fills the unregister template with the user name and push id; logout calls this before
     * clearing notiUserId, because the id is needed here.
     */
    private void unregisterNotice(){
        String url = context.getString(R.string.web_notice_unregister_ip1);
        url = String.format(url, userName, notiUserId);
        sendInBackground(url);
    }

    /**
     * In WEB_LOGIN mode the answer comes from the in-memory token. Otherwise "userToken" is read
     * from PreferenceStore, where a value equal to the common_tourists string also sets the
     * application-wide tourist flag, and any non-empty value counts as logged in.
     */
    public boolean isLoggedIn(){
        if(PreferenceStore.getInstance().getBoolean("WEB_LOGIN", true)){//用户登陆
            return !TextUtils.isEmpty(userToken);
        }else{
            String value= PreferenceStore.getInstance().getStringFallback("userToken", "");
            if (!TextUtils.isEmpty(value) && value.compareTo(context.getString(R.string.common_tourists)) == 0) {
                YfApplication.touristMode = true;
            }
            return !TextUtils.isEmpty(value);
        }

    }

    /**
     * Requires body/cid, body/tk and body/brd. A missing nm, shopname, priv or tel node is kept
     * as "".
     */
    public boolean handleLoginXml(String body){
        XmlNode resp = UserFileStore.create(context, false).parseXml(body);
        if(resp == null){
            return false;
        }
        XmlNode nodeBody = resp.getChild("body");
        if(null == nodeBody){
            return false;
        }

        XmlNode nodeCid = nodeBody.getChild("cid");
        XmlNode nodeNm = nodeBody.getChild("nm");
        XmlNode nodeToken = nodeBody.getChild("tk");
        XmlNode nodeBrand = nodeBody.getChild("brd");
        XmlNode nodeShopName = nodeBody.getChild("shopname");
        XmlNode nodePriv = nodeBody.getChild("priv");
        XmlNode nodeTel = nodeBody.getChild("tel");

        // Fields are overwritten and saved only when all three required nodes exist; otherwise the
        // previous values stay.
        if(nodeCid != null && nodeToken != null && nodeBrand != null){
            userName = nodeCid.getAttribute(null);
            userToken = nodeToken.getAttribute(null);
            userBrand = nodeBrand.getAttribute(null);
            userNm = nodeNm == null ? "" : nodeNm.getAttribute(null);
            shopName = nodeShopName == null ? "" : nodeShopName.getAttribute(null);
            priv = nodePriv == null ? "" : nodePriv.getAttribute(null);
            tel = nodeTel == null ? "" : nodeTel.getAttribute(null);
            saveState();
        }else {
            return false;
        }

        // With WEB_LOGIN off, saveState wrote nothing, so this check reads whatever token
        // PreferenceStore already held, not the one just parsed.
        if(!isLoggedIn()){
            return false;
        }
        // If setNotification has not yet supplied a push id, registration happens later in that
        // call instead.
        if(!TextUtils.isEmpty(notiUserId)){
            registerPush();
        }
        return true;
    }

    /**
     * The push id may arrive before or after login. It is saved either way, and it is registered
     * here only when someone is already logged in.
     */
    public void setNotification(String userId, String channel){
        notiUserId = userId;
        notiUserChannel = channel;
        saveState();
        if (isLoggedIn()) {
            registerPush();
        }
    }

    /**
     * Unregisters while the push id is still set, then clears token, push id and channel but keeps
     * name, brand and the other profile fields.
     */
    public void logout(){
        if(!TextUtils.isEmpty(notiUserId)){
            unregisterNotice();
        }

        userToken = "";
        notiUserId = "";
        notiUserChannel = "";
        // With WEB_LOGIN off, only these three PreferenceStore keys are rewritten and the
        // "CloudUserState" file is left as it was. With it on, saveState rewrites every field in
        // both stores.
        if(!PreferenceStore.getInstance().getBoolean("WEB_LOGIN", true)){//用户登陆
            PreferenceStore preference = PreferenceStore.getInstance();
            preference.saveString("userToken", userToken);
            preference.saveString("notiUserID", notiUserId);
            preference.saveString("notiUserChannel", notiUserChannel);
        }else {
            saveState();
        }
    }
}
