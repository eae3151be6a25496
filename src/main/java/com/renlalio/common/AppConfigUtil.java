package com.renlalio.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;

import java.io.InputStream;

public class AppConfigUtil {
	
    /**
     * Reads the "android/current" node of the XML that url serves as a Bundle, or null if it is
     * missing or cannot be read.
     */
    static public Bundle loadCurrentBundle(Context context, String url)
    {
    	try {
    		InputStream is = context.getAssets().open("dc.xml");
    		XmlNode xmlDocument = XmlDocuments.parse(is);
    		// postThisNode false, parseReply true, usePost false. Any exception here or in
    		// parsing leads to the null return.
    		XmlNode reply = xmlDocument.selectNode(url, false, true, false);
    		if (reply != null)
			{
    			XmlNode current = reply.getChild("android/current");
    			if (current != null) return current.toBundle();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
    }
    /**
     * Compares versionName number by number, so "1.10" ranks above "1.9" and a missing part counts
     * as 0. Returns false when the package info cannot be found or a part is not a number.
     */
    static public boolean isVersionAtLeast(Context context, String strVersion)
    {
    	try 
    	{
	        PackageManager pm = context.getPackageManager();
	        PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
	        String[] mVersion = pi.versionName.split("\\.");
	        String[] version = strVersion.split("\\.");
	        for (int i = 0; i < Math.max(mVersion.length, version.length); i++) {
	        	int mine = i < mVersion.length ? Integer.parseInt(mVersion[i]) : 0;
	        	int theirs = i < version.length ? Integer.parseInt(version[i]) : 0;
	        	if (mine != theirs)
	        		return mine > theirs;
	        }
	        return true;
    	} catch (NameNotFoundException | NumberFormatException e) {
			e.printStackTrace();
		}
    	
    	return false;
    }
}
