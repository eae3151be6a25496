package com.renlalio.common.utils.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.sql.Time;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

/**
 * 类功能描述：Gson 序列化与反序列化 工具类
 */
public class GsonUtils {

	/**
	 * 将对象转为json
	 * @param instance 需要转换的对象
	 * @return json串，出错时为空串
	 */
	public static String toJson (Object instance) {
		// A new Gson is built on every call, and registerTypeAdapter matches exact types only, so
		// Time and java.sql.Date get their own entries, the same as fromJson reads them with.
		GsonBuilder builder = new GsonBuilder();
		builder.registerTypeAdapter(Timestamp.class, 
				new TimestampAdapter());
		builder.registerTypeAdapter(Date.class, new DateAdapter());
		builder.registerTypeAdapter(java.sql.Date.class, new DateAdapter());
		builder.registerTypeAdapter(Time.class, new TimeAdapter());
		
		Gson gson = builder.create();
		try {
			return gson.toJson(instance);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * 将json串转为instance
	 * @param jsonStr json串
	 * @param clazz 需要转换的类型
	 * @return 转换后的对象，json串为空或出错时为null
	 */
	public static <T> T fromJson (String jsonStr, Class<T> clazz) {
		// Only null or zero-length input returns null without parsing; whitespace-only text still
		// goes to Gson.
		if (jsonStr == null || jsonStr.length() == 0) {
			return null;
		}
		
		GsonBuilder builder = new GsonBuilder();
		// gson 日期类型
		builder.registerTypeAdapter(Date.class, new DateAdapter());
		builder.registerTypeAdapter(java.sql.Date.class, new DateAdapter());
		builder.registerTypeAdapter(Timestamp.class, new TimestampAdapter());
		builder.registerTypeAdapter(Time.class, new TimeAdapter());
		
		Gson gson = builder.create();
		try {
			return gson.fromJson(jsonStr, clazz);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static <T> T fromJsonWithToken (String jsonStr, TypeToken<T> typeToken) {
		if (jsonStr == null || jsonStr.length() == 0) {
			return null;
		}
		
		GsonBuilder builder = new GsonBuilder();
		// gson 日期类型
		builder.setDateFormat(DateFormat.LONG);
		builder.registerTypeAdapter(Date.class, new DateAdapter());
		builder.registerTypeAdapter(java.sql.Date.class, new DateAdapter());
		builder.registerTypeAdapter(Timestamp.class, new TimestampAdapter());
		builder.registerTypeAdapter(Time.class, new TimeAdapter());
		
		Gson gson = builder.create();
		try {
			return gson.fromJson(jsonStr, typeToken.getType());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	
	public static void main(String[] args) throws ParseException {
		// Keys with no matching field (t, row, ish) are ignored, and the date has milliseconds
		// because the field is a Timestamp.
		SampleBean bo = fromJson("{t:'t',row:2,value:3,ish:'1',date:'2015-07-08 22:22:22.222'}" ,
				SampleBean.class);
		
		System.out.println(bo.getDate());
	}
}
