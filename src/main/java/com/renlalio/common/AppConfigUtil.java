package com.renlalio.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;

import java.io.InputStream;

public class AppConfigUtil {
	
    /**
     * Reads the "android/current" node of the given platform from assets/dc.xml as a Bundle,
     * or null if it is missing or cannot be read.
     */
    static public Bundle loadCurrentBundle(Context context, String platform)
    {
    	try {
    		InputStream is = context.getAssets().open("dc.xml");
    		XmlNode xmlDocument = XmlDocuments.parse(is);
    		// allowEmpty false, autoCreate true, absolutePath false. Any exception here or in
    		// parsing leads to the null return.
    		XmlNode platformDc = xmlDocument.selectNode(platform, false, true, false);
    		if (platformDc != null)
			{
    			XmlNode current = platformDc.getChild("android/current");
    			if (current != null) return current.toBundle();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
    }
    /**
     * Compares versionName as plain strings, so "1.10" ranks below "1.9". Returns false when the
     * package info cannot be found.
     */
    static public boolean isVersionAtLeast(Context context, String strVersion)
    {
    	try 
    	{
	        PackageManager pm = context.getPackageManager();
	        PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
	        String mVersion = pi.versionName;
	        if (mVersion.compareTo(strVersion) >= 0)
	        	return true;
    	} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
    	
    	return false;
    }
}
