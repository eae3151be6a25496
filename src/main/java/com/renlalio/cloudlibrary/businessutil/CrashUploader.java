/*
 * Uploads crash log files by posting each file's text, with the saved user name, to the configured
 * crash URL. uploadAll walks the array on the calling thread. It deletes files that are empty or
 * have fewer than three lines and hands the rest to uploadFile, which starts an asynchronous post.
 * The activeThreads counter links the two: uploadFile raises it, the reply's onFinish lowers it,
 * and uploadAll sleeps while it is above the limit. An optional UploadGate can end the walk early.
 */
package com.renlalio.cloudlibrary.businessutil;

import android.text.TextUtils;

import com.renlalio.cloudlibrary.PreferenceKeys;
import com.renlalio.common.async.AsyncHttpHelper;
import com.renlalio.common.async.JsonResponseHandler;
import com.renlalio.common.async.RequestParams;
import com.renlalio.common.utils.FileIoUtils;
import com.renlalio.common.utils.LogUtils;
import com.renlalio.common.PreferenceStore;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

public class CrashUploader {

	private File[] files;
	/** Counted up on the uploading thread and down on the main thread, where the replies arrive. */
	private final AtomicInteger activeThreads = new AtomicInteger();
	/**
	 * Uploads start while the count is at most 5, so up to six can be in flight: at 5 the check 5
	 * > 5 fails and a sixth starts, and at 6 the loop waits.
	 */
	private final int maxThreads = 5;
	private UploadGate uploadGate;

	public CrashUploader(File[] files) {
		this.files = files;
	}

	public synchronized void uploadAll() {
	    if (files != null && files.length > 0) {
	    	int i = 0;
	    	// i advances only after a file is handled, so after a wait the same index is tried
	    	// again.
	    	while ((!Thread.interrupted()) && (i < files.length)) {
	    		if(activeThreads.get() > maxThreads) {
	    			// wait for running uploads to finish, then retry the same file
	    			try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
	    		} else {
	    			String txt = FileIoUtils.readTextFile(files[i].getAbsolutePath());
	    			if(TextUtils.isEmpty(txt)) {
	    				files[i].delete();
	    			} else {
	    				String[] lines = txt.split("\n");
		    			if(lines.length > 2) {
		    				if(uploadGate == null || uploadGate.canUpload()) {
		    					String version = lines[0];
			    				String sys = lines[1];
			    				LogUtils.logDebug("UploadCrashBusiness", "i=" + i);
			    				LogUtils.logDebug("UploadCrashBusiness", "threadCount=" + activeThreads);
			    				uploadFile(files[i], version, sys, txt);
		    				} else {
		    					// A refusing gate ends the whole walk, leaving this file and all
		    					// later ones for another call.
		    					break;
		    				}
		    			} else {
		    				files[i].delete();
		    			}
	    			}
	    			i++;
	    		}
		   	}
	    }
	}

	private void uploadFile(final File file, String version, String sys, String log) {
		activeThreads.incrementAndGet();
		AsyncHttpHelper asyncHttpHelper = new AsyncHttpHelper();
		RequestParams params = new RequestParams();
		PreferenceStore pf = PreferenceStore.getInstance();
		params.put("u", pf.getStringOrDefault("userName", ""));
		params.put("ver", version);
		params.put("sys", sys);
		params.put("log", log);
		params.put("cb", "0");
		asyncHttpHelper.post(pf.getStringFallback(PreferenceKeys.urlUploadCrashs, ""), params,
				new JsonResponseHandler() {
					
					@Override
					public void onSuccess(String content) {
						super.onSuccess(content);
						if(content.contains("SUCCESS")) {
							// Only a path ending in "txt" is renamed, to the same name ending in
							// "txt_ud". A reply without SUCCESS leaves the file as it was, so a
							// later uploadAll sends it again.
							String targetFileStr = file.getAbsolutePath().replaceAll("txt$", "txt_ud");
				            File targetFile = new File(targetFileStr);
				            file.renameTo(targetFile);
						}
					}

					@Override
					public void onFinish() {
						super.onFinish();
						// Releases the slot that uploadFile took, which lets a waiting uploadAll
						// go on.
						activeThreads.decrementAndGet();
					}
				});
	}

	public void setUploadGate(UploadGate uploadGate) {
		this.uploadGate = uploadGate;
	}

	public interface UploadGate {

		boolean canUpload();

	}

}
