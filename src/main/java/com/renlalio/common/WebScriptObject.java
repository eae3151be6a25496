/*
 * Serves a WebView page as a JavaScript bridge for WebActivity and tracks downloads in filePaks_,
 * a Bundle of per-file Bundles keyed by file name. downloadFile records an entry with st 0 and
 * asks the activity to start the download. The activity reports back through taskStatus, which
 * replaces the entry and, at st 100, calls the page function named by "jscb" with the name and
 * "ok". getLocalFile and downloadFile return a path only for an entry at st 100 whose file passes
 * isFileLongerThan(local, 0), and return "" otherwise.
 */
package com.renlalio.common;

import android.os.Bundle;
import android.webkit.JavascriptInterface;

public class WebScriptObject {
	private Bundle filePaks_;
	private WebActivity activity_;
	private String fileRootDir_;
	public WebScriptObject(WebActivity activity)
	{
		activity_ = activity;
		
		try {
			// Uses "/tmp" when getExternalFilesDir throws, for example when it returns null.
			fileRootDir_ = activity_.getExternalFilesDir(null).getAbsolutePath();
		} catch (Exception e)
		{
			fileRootDir_ = "/tmp";
		}
		
		filePaks_ = new Bundle();
	}
	
	@JavascriptInterface
	public String saveFile(String name, String data, String type)
	{
		return "";
	}
	
	@JavascriptInterface
	public String getLocalFile(String remote)
	{
		return findLocalFile(remote);
	}
	
	@JavascriptInterface
	public String downloadFile(String remote, String file, String downloadID)
	{		
		if (CommonUtils.isEmpty(remote))
			return "";
		
		// Without a name, the remote URL itself becomes the key.
		if (CommonUtils.isEmpty(file))
			file = remote;
		
		String local = findLocalFile(file);
		if (!CommonUtils.isEmpty(local))
			return local;
		
		Bundle fileItem = new Bundle();
		fileItem.putString("name", file);
		fileItem.putString("remote", remote);
		fileItem.putString("local", "");
		fileItem.putString("localroot", fileRootDir_);
		fileItem.putInt("st", 0);
		fileItem.putString("jscb", downloadID);
		filePaks_.putParcelable(file, fileItem);
		startDownload(fileItem);
		return file;
	}
	
	public void taskStatus(Bundle status)
	{
		// The Bundle must carry "name", and it replaces the stored entry whole instead of merging
		// with it.
		filePaks_.putParcelable(status.getString("name"), status);
		int st = status.getInt("st");
		if (st == 100)
		{
			String name = status.getString("name");
			String downloadID = status.getString("jscb");
			activity_.callJsWithTwoArgs(downloadID, name, "ok");
		}
	}
	
	private void startDownload(Bundle fileItem)
	{
		activity_.startDownload(fileItem);
	}
	
	private String findLocalFile(String name)
	{
		if (!filePaks_.containsKey(name))
			return "";
		
		Bundle fileItem = filePaks_.getParcelable(name);
		
		int st = fileItem.getInt("st");
		if (st != 100)
			return "";
		
		String local = fileItem.getString("local");
		local = CommonUtils.joinPath(fileRootDir_, local);
		if (!CommonUtils.isFileLongerThan(local, 0))
			return "";
		return local;
	}
	
	@JavascriptInterface
	@SuppressWarnings("unused")
	public void getHtmlContent(String html) {
		activity_.onUrlReady(html);
	}

	@JavascriptInterface
	public int resetData(String data)
	{
		return 0;
	}

}
