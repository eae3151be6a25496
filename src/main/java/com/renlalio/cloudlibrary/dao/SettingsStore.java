/*
 * Keeps string-to-string settings in JSON object files, either the magazine settings file for a
 * Context or a named app JSON file. Each public method resolves a path through StoragePaths and
 * hands it to path-level helpers. Reads turn a missing or unparsed file into an empty map. Merges
 * read the whole file, change the map and write it all back, and overwrites replace the file with
 * a single entry.
 */
package com.renlalio.cloudlibrary.dao;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.renlalio.common.utils.FileIoUtils;
import com.renlalio.common.utils.json.GsonUtils;

import java.util.HashMap;
import java.util.Map;

public class SettingsStore {
	/**
	 * The file is reread on every call, so getSetting parses the whole file for each lookup.
	 */
	public static Map<String, String> loadSettings(Context context) {
		String filePath = StoragePaths.getMagazineJsonPath(context);
		return readSettingsFile(filePath);
	}

	/**
	 * 设置跟杂志相关的设置，重写配置文件，只保留这一条设置
	 * @param name 
	 * @param value
	 * @param context
	 */
	public static void overwriteSetting(String name, String value, Context context) {
		String filePath = StoragePaths.getMagazineJsonPath(context);
		// writeEntry drops every other key that was in the file.
		writeEntry(filePath, name, value);
	}

	/**
	 * 向杂志配置文件写入一条设置。
	 * @param name 
	 * @param value
	 * @param context
	 */
	public static void putSetting(String name, String value, Context context) {
		String filePath = StoragePaths.getMagazineJsonPath(context);
		mergeEntry(filePath, name, value);
	}

	/**
	 * 设置跟杂志相关的设置。跟原来字段重复的，覆盖原来的配置，并追加新的配置。
	 * @param newSettings 
	 * @param context
	 */
	public static void mergeSettings(Map<String, String> newSettings, Context context) {
		String filePath = StoragePaths.getMagazineJsonPath(context);
		// Keys in newSettings replace keys with the same name, and the other keys are kept.
		mergeMapIntoFile(filePath, newSettings);
	}

	public static String getSetting(String name, Context context) {
		return loadSettings(context).get(name);
	}
	
	/**
	 * 检查杂志是否下载完成
	 * @param context
	 * @return
	 */
	public static boolean isDownloadComplete(Context context){
		Map<String, String> map = loadSettings(context);
		return hasMatchingSizes(map);
	}
	/**
	 * 检查杂志下载的文件大小是否完整
	 * @param map
	 * @return
	 */
	public static boolean hasMatchingSizes(Map<String, String> map) {
		String filesize = map.get("filesize");
		String downloadsize = map.get("downloadsize");
		
		if (filesize == null || downloadsize == null)
			return false;
		
		try {
			long size = Long.parseLong(filesize);
			long downloaded = Long.parseLong(downloadsize);
			
			// Both sizes must parse and be equal, but not both zero: 500/500 gives true, 0/0
			// false, 500/499 false and "abc" false.
			return !(size == 0 && downloaded == 0) && size == downloaded;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * 加载json配置文件。
	 * @param jsonName
	 * @return
	 */
	public static Map<String, String> loadSettingsFile(String jsonName) {
		// Works like loadSettings, but the path comes from jsonName instead of a Context.
		String filePath = StoragePaths.getAppJsonPath(jsonName);
		return readSettingsFile(filePath);
	}

	public static void overwriteSettingFile(String name, String value, String jsonName){
		String filePath = StoragePaths.getAppJsonPath(jsonName);
		writeEntry(filePath, name, value);
	}

	/**
	 * 存储到块应用通用的配置文件里。
	 */
	public static void putSettingFile(String name, String value, String jsonName){
		String filePath = StoragePaths.getAppJsonPath(jsonName);
		mergeEntry(filePath, name, value);
	}

	public static void mergeSettingsFile(Map<String, String> newSettings, String jsonName){
		String filePath = StoragePaths.getAppJsonPath(jsonName);
		mergeMapIntoFile(filePath, newSettings);
	}

	public static String getSettingFile(String name, String jsonName) {
		return loadSettingsFile(jsonName).get(name);
	}

	/**
	 * 读取json配置文件，当导致异常时返回一个空map
	 * @param jsonPath 
	 * @return 配置文件的内容， 当导致异常时返回一个空map
	 */
	public static Map<String, String> readSettingsFile(String jsonPath){
		String jsonString = FileIoUtils.readTextFile(jsonPath);
		// Handle complete file corruption
		if (jsonString != null) {
			// A null parse result also falls back to the empty map below.
			Map<String, String> settings = GsonUtils.fromJsonWithToken(
					jsonString, new TypeToken<Map<String, String>>() {
					});
			if (settings != null)
				return settings;
		}
		// Avoid null pointer
		return new HashMap<String, String>();
		
	}

	/**
	 * 到jsonPath文件写入一条设置。
	 */
	public static void mergeEntry(String jsonPath, String key, String value) {
		// A missing or unreadable file starts as an empty map, so the written file then holds just
		// this entry.
		Map<String, String> settings = readSettingsFile(jsonPath);

		// An existing value for the same key is replaced.
		settings.put(key, value);

		String text = GsonUtils.toJson(settings);
		FileIoUtils.writeTextFile(text, jsonPath);
	}

	/**
	 * 重写jsonPath文件
	 * @param jsonPath
	 * @param key
	 * @param value
	 */
	public static void writeEntry(String jsonPath, String key, String value) {
		Map<String, String> settings = new HashMap<String, String>();
		settings.put(key, value);

		String text = GsonUtils.toJson(settings);
		FileIoUtils.writeTextFile(text, jsonPath);
	}

	public static void mergeMapIntoFile(String jsonPath, Map<String, String> newSettings){
		Map<String, String> settings = readSettingsFile(jsonPath);

		// A null newSettings throws NullPointerException before anything is written.
		settings.putAll(newSettings);

		String text = GsonUtils.toJson(settings);
		FileIoUtils.writeTextFile(text, jsonPath);
	}

	/**
	 * 读取jsonPath对应key的值
	 * @param jsonPath
	 * @param key
	 * @return
	 */
	public static String getEntry(String jsonPath, String key) {
		Map<String, String> settings = readSettingsFile(jsonPath);

		// The result is null both when the key is absent and when the file is missing or cannot be
		// read.
		return settings.get(key);
	}
}
