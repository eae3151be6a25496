/*
 * Starts a background HandlerThread in the constructor. enqueue wraps each intent in a
 * DownloadTask and posts it, so tasks run one after another in post order on that thread. Each
 * task reads the intent's "filepak" Bundle, taking "remote" as the URL and "localroot" as the
 * directory. It runs a FileDownloader and turns each progress callback into a broadcast that
 * carries the updated Bundle.
 */
package com.renlalio.common;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.renlalio.cloudlibrary.businessutil.AppConfig;

/**
 * Runs downloads one at a time on a single background HandlerThread and reports each one as a
 * broadcast with the action "com.renlalio.WebDownloadManager", which only holders of the brand's
 * private permission get.
 */
public class WebDownloadManager {
	private volatile Looper		looper = null;
	private volatile DownloadHandler	handler = null;
	private Context context = null;

	public WebDownloadManager(Context context)
	{
		this.context = context;
		HandlerThread handlerThread = new HandlerThread("AutoupdateActivity.UpdateHandler", Process.THREAD_PRIORITY_BACKGROUND);
		handlerThread.start();  
		looper = handlerThread.getLooper();
		handler = new DownloadHandler(looper);
	}	
	
	/**
	 * Only defers to Handler, because work arrives as posted Runnables, which the Handler runs
	 * without calling handleMessage.
	 */
	private class DownloadHandler extends Handler {
		public DownloadHandler(Looper looper) {  
		    super(looper);
		}  
		
		@Override  
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	}
	
	private class DownloadTask implements Runnable, FileDownloader.DownloadListener {

		private Context context = null;
		private Intent intent = null;
		public DownloadTask(Context context, Intent intent)
		{
			this.context = context;
			this.intent = intent;
		}
		
		@Override
		public void run() {
			
			FileDownloader filedownloader = new FileDownloader(context, this);
			Bundle fileBundle = intent.getBundleExtra("filepak");
			String remote = fileBundle.getString("remote");
			try {
				filedownloader.download(remote);
			} catch (Exception e)
			{
				// On failure, reports -1 for both total and progress and puts the exception
				// message, "download error" from FileDownloader, in the file extra.
				onProgress(e.getMessage(), -1, -1);
			}
		}

		@Override
		public void onProgress(String file, long total, long progress) {
			
			Intent result = new Intent("com.renlalio.WebDownloadManager");
			Bundle fileBundle = intent.getBundleExtra("filepak");
			int flag = 0;
			result.putExtra("file", file);
			// For example, 250 of 1000 gives "25.00%", and the failure case -1/-1 gives "100.00%".
			result.putExtra("progress", String.format("%.2f%%", ((float)progress/total*100)));
			// flag is 1 with st 100 when done, and -1 with st 31 on failure. Otherwise it stays 0
			// and st is left unchanged.
			if (progress >= total) flag = 1;
			if (total < 0)
			{
				flag = -1;
				fileBundle.putInt("st", 31);
			}
			else if (progress >= total)
			{
				fileBundle.putInt("st", 100);

				// Stores the bare file name, which WebScriptObject later joins with its root
				// directory.
				fileBundle.putString("local", file);
			}
			result.putExtra("flag", flag);
			result.putExtra("filepak", fileBundle);
			context.sendBroadcast(result, AppConfig.getBrandPrivatePermission(context));
		}

		@Override
		public boolean shouldContinue() {
			// Never asks FileDownloader to stop early.
			return true;
		}

		@Override
		public String getLocalRoot() {
			return intent.getBundleExtra("filepak").getString("localroot");
		}
	}

	public void enqueue(Intent webDownload)
	{
		handler.post(new DownloadTask(context, webDownload));
	}
}
