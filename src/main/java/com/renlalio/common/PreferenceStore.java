/*
 * Wraps the app's default SharedPreferences in one static instance. init sets that instance, and
 * each later init replaces it; getInstance returns null until init has run. Every write opens an
 * editor and commits it synchronously, and the typed puts also log the key and value at debug
 * level. putObject stores an object as Java serialization encoded in Base64, and getObject decodes
 * it.
 */
package com.renlalio.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.Map;

public class PreferenceStore {
	private SharedPreferences prefs;
	private static PreferenceStore instance;
	
	private String tag = PreferenceStore.class.getSimpleName();

	private PreferenceStore( Context context ) {
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * Must run before any caller uses getInstance.
	 */
	public static PreferenceStore init( Context context ) {
		instance = new PreferenceStore(context);
		return instance;
	}
	
	public static PreferenceStore getInstance() {
		return instance;
	}
	
  
	public String getString(String key) {
		// A missing key yields "", not null.
		return prefs.getString(key, "");
	}
	
	
	/**
   * Get all of data
   * @return Map
   */
	public Map<String, ?> getAll() {
		return prefs.getAll();
	}
  
	//you can input multiple value in a batch
	public void putStrings(String... keyVals) {
		Editor editor = prefs.edit();
		// Arguments alternate key and value, because the loop advances i twice per pass, so
		// ("a","1","b","2") stores a=1 and b=2. An odd count throws ArrayIndexOutOfBoundsException
		// before commit, so nothing from the batch is saved.
		for (int i = 0; i < keyVals.length; i++) {
		 editor.putString(keyVals[i++], keyVals[i]);
		}
		editor.commit();	
	    
	}

	public void putString( String key, String val ) {
		Editor editor = prefs.edit();
		editor.putString(key, val);
		editor.commit();
		Log.d( tag, "key:"+key+",value:"+val);
	}
	
	/**
	 * Does the same as putString.
	 */
	public void saveString( String key, String val ) {
		Editor editor = prefs.edit();
		editor.putString(key, val);
		editor.commit();
		Log.d( tag, "key:"+key+",value:"+val);
	  }
	
	public void putInt( String key, int val ) {
		Editor editor = prefs.edit();
		editor.putInt(key, val);
		editor.commit();
		Log.d( tag, "key:"+key+",value:"+val);
	}
	
	public void putLong( String key, long val ) {
		Editor editor = prefs.edit();
		editor.putLong(key, val);
		editor.commit();
		Log.d( tag, "key:"+key+",value:"+val);
	}

	public void putFloat( String key, float val ) {
		Editor editor = prefs.edit();
		editor.putFloat(key, val);
		editor.commit();
		Log.d( tag, "key:"+key+",value:"+val);
	}

	public void putBoolean( String key, boolean val ) {
		Editor editor = prefs.edit();
		editor.putBoolean(key, val);
		editor.commit();
		Log.d( tag, "key:"+key+",value:"+val);
	}
	
	public String getStringOrDefault( String key, String defaultValue ) {
		return prefs.getString(key, defaultValue);
	}

	/**
	 * Does the same as getStringOrDefault.
	 */
	public String getStringFallback(String key, String defaultValue) {
		return prefs.getString(key, defaultValue);
	}
	
	public int getInt( String key, int defaultValue ) {
		return prefs.getInt( key, defaultValue );
	}

	public long getLong( String key, long defaultValue ) {
		return prefs.getLong( key, defaultValue );
	}
	
	/**
	 * The long default is converted to float when passed.
	 */
	public float getFloat( String key, long defaultValue ) {
		return prefs.getFloat( key, defaultValue );
	}

	public boolean getBoolean( String key, boolean defValue) {
		return prefs.getBoolean( key, defValue );
	}

	public void remove( String key ) {
		Editor editor = prefs.edit();
		editor.remove(key);
		editor.commit();
	}
	
	public String getResourceString(Context context, int resourceId) {
		return context.getResources().getString( resourceId );
	}
	
	/**
	 * obj must be Serializable. Otherwise writeObject throws NotSerializableException, which is an
	 * IOException, so it is printed and nothing is stored.
	 */
	public void putObject(String key, Object obj) {
		ByteArrayOutputStream baos = null;
		ObjectOutputStream oos = null;
		try {
			// Serialize the object and store it as a Base64 string
			baos = new ByteArrayOutputStream();
			oos = new ObjectOutputStream(baos);

			oos.writeObject(obj);

			// getObject decodes with the same flag.
			String ba = new String(Base64.encode(baos.toByteArray(), Base64.DEFAULT));

			Editor editor = prefs.edit();
			editor.putString(key, ba);
			editor.commit();

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				baos.close();
				if (null != oos)
					oos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}
	
	/**
	 * Returns null when the key is absent or the data cannot be decoded or deserialized. The cast
	 * is unchecked, so a stored object of another type fails with ClassCastException where the
	 * caller uses it as T.
	 */
	@SuppressWarnings("unchecked")
	public <T> T getObject(String key, Class<T> clazz) {
		T userItem = null;
		if (prefs.contains(key)) {

			String entry = prefs.getString(key, null);
			byte[] entryBytes = Base64.decode(entry, Base64.DEFAULT);
			ByteArrayInputStream bais = new ByteArrayInputStream(entryBytes);
			ObjectInputStream ois = null;
			try {
				ois = new ObjectInputStream(bais);
				userItem = (T) ois.readObject();
			} catch (StreamCorruptedException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} finally {
				try {
					bais.close();
					if (null != ois)
						ois.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}
		return userItem;
	}
}
