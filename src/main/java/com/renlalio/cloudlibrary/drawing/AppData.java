/*
 * Implements StorageBridge with only parseCatalog and reset doing anything; every other method
 * throws an UnsupportedOperationException naming itself, so a call to one fails at once.
 * parseCatalog opens the asset named by the content plus ".xml", builds a SpinnerDataSource from
 * the stream and closes the stream afterwards.
 */
package com.renlalio.cloudlibrary.drawing;

import android.app.Activity;
import android.content.Context;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * The app data store behind GlobalConfig: catalogs come from the XML assets ("data_furs" is
 * data_furs.xml). The other entries of the interface have no caller in this app and are not
 * kept here.
 */
public class AppData implements StorageBridge {

	/**
	 * Used only by parseCatalog, for its asset manager; getContext does not return it.
	 */
	private Context context;

	public AppData(Context ctx) throws Exception {
		context = ctx;
	}

	public Catalog parseCatalog(CharSequence content) throws Exception {
		// A missing asset makes open throw, and the exception reaches the caller through the
		// throws clause.
		InputStream is = context.getAssets().open(content + ".xml");
		try {
			// The stream is closed in finally as soon as the constructor returns, normally or by
			// throwing, so the returned Catalog cannot read from it later.
			return new SpinnerDataSource(is);
		} finally {
			is.close();
		}
	}

	public Context getContext() {
		throw new UnsupportedOperationException("getContext");
	}

	public String getDirectory() {
		throw new UnsupportedOperationException("getDirectory");
	}

	public int getVersion() {
		throw new UnsupportedOperationException("getVersion");
	}

	public void showDialog(Activity activity, String content) {
		throw new UnsupportedOperationException("showDialog");
	}

	/**
	 * Left empty, so besides parseCatalog this is the only entry that can be called without an
	 * exception.
	 */
	public void reset() {
	}

	public String readEntry(int index, String name) throws Exception {
		throw new UnsupportedOperationException("readEntry");
	}

	public InputStream openNamedStream(String name, String key, String asset) throws Exception {
		throw new UnsupportedOperationException("openNamedStream");
	}

	public OutputStream openNamedOutput(String name, String asset) throws Exception {
		throw new UnsupportedOperationException("openNamedOutput");
	}

	public OutputStream openOutput(int index, String name) throws Exception {
		throw new UnsupportedOperationException("openOutput");
	}

	public String readNamedEntry(String name1, String name2) throws Exception {
		throw new UnsupportedOperationException("readNamedEntry");
	}

	public String readNamedFlag(String name, boolean flag) throws Exception {
		throw new UnsupportedOperationException("readNamedFlag");
	}

	public String getNameById(int i) {
		throw new UnsupportedOperationException("getNameById");
	}

	public String readFlag(int i, boolean flag) throws Exception {
		throw new UnsupportedOperationException("readFlag");
	}

	public InputStream openStream(int entityId, String optionName, String filePath) throws Exception {
		throw new UnsupportedOperationException("openStream");
	}

	public String getPathById(int i) {
		throw new UnsupportedOperationException("getPathById");
	}
}
