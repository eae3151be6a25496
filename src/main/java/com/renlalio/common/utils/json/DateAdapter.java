package com.renlalio.common.utils.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.renlalio.common.utils.DateUtils;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.util.Date;

/**
 * 类功能描述：Date数据类型转换
 */
public class DateAdapter implements JsonDeserializer, JsonSerializer{

	/**
	 * These are raw interfaces, so the registered type decides what arrives; serialize casts to
	 * Date, and deserialize gives a java.sql.Date when that is the type asked for.
	 */
	@Override
	public Object deserialize(JsonElement element, 
			Type calenderType, JsonDeserializationContext context)
			throws JsonParseException {

		Date date = deserializeDate(element, calenderType, context);
		return date != null && calenderType == java.sql.Date.class ? new java.sql.Date(date.getTime()) : date;
	}

	@Override
	public JsonElement serialize(Object src, Type srcType,
			JsonSerializationContext context) {
		
		return serializeDate((Date) src, srcType, context);
	}
	
	/**
	 * 将日期串化
	 * @param date 日期
	 * @param sourceType 源对象 type
	 * @param context 串化上下文
	 * @return 日期串，date为null时为空串
	 */
	public JsonElement serializeDate(Date date, Type sourceType, 
			JsonSerializationContext context) {
		// Null is written as "" and "" reads back as null, so the two methods mirror each other.
		if (null == date) {
			return new JsonPrimitive("");
		}
		
		String dateString = DateUtils.formatDate(date, "yyyy-MM-dd HH:mm:ss");
		return new JsonPrimitive(dateString);
	}
	
	/**
	 * 验证json日期串，并返回一个Date
	 * @param json json日期串
	 * @param sourceType 源类型
	 * @param context json 上下文
	 * @return 返回一个验证后的Date的对象
	 * @throws JsonParseException 日期无效
	 */
	public Date deserializeDate(JsonElement json, Type sourceType, 
			JsonDeserializationContext context) throws JsonParseException {
		// Objects, arrays and JsonNull are rejected; numbers and booleans pass this check and are
		// parsed as text.
		if (! (json instanceof JsonPrimitive)) {
			throw new JsonParseException("The date should be a string value");
		}
		
		if ("".equals(json.getAsString())) {
			return null;
		}
		Date date;
		try {
			// Second precision only, for example "2015-07-08 22:22:22".
			date = DateUtils.parseDate(json.getAsString(), "yyyy-MM-dd HH:mm:ss");
		} catch (ParseException e) {
			throw new JsonParseException(e);
		}
		return date;
	}
}
