/*
 * Converts java.sql.Timestamp to and from "yyyy-MM-dd HH:mm:ss.SSS" JSON strings for Gson. The
 * raw-typed serialize and deserialize entry points delegate to the typed helpers. A null Timestamp
 * is written as an empty string, and an empty string reads back as null. Non-primitive JSON, or
 * text the pattern cannot parse, becomes a JsonParseException.
 */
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
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.Date;

public class TimestampAdapter implements JsonDeserializer, JsonSerializer {

	@Override
	public Object deserialize(JsonElement element, Type calenderType,
			JsonDeserializationContext context) throws JsonParseException {
		return deserializeTimestamp(element, calenderType, context);
	}

	@Override
	public JsonElement serialize(Object src, Type srcType,
			JsonSerializationContext context) {
		// The cast assumes registration for Timestamp only; any other type reaching here throws
		// ClassCastException.
		return serializeTimestamp((Timestamp) src, srcType, context);
	}
	
	public JsonElement serializeTimestamp(Timestamp timestamp, Type sourceType, 
			JsonSerializationContext context) {
		if (null == timestamp) {
			return new JsonPrimitive("");
		}
		
		// getTime() yields whole milliseconds, so any nanoseconds below a millisecond are dropped;
		// 22:22:22.222333 is written as "2015-07-08 22:22:22.222".
		String timestampString = DateUtils.formatDate(
				new Date(timestamp.getTime()), "yyyy-MM-dd HH:mm:ss.SSS");

		return new JsonPrimitive(timestampString);
	}
	
	public Timestamp deserializeTimestamp(JsonElement json, Type sourceType, 
			JsonDeserializationContext context) throws JsonParseException {
		if (! (json instanceof JsonPrimitive)) {
			throw new JsonParseException("The date should be a string value");
		}
		
		if ("".equals(json.getAsString())) {

			return null;
		}
	
		Timestamp timestamp;
		try {
			// The same pattern serializeTimestamp writes is used here, so a written value reads
			// back with millisecond precision.
			Date date = DateUtils.parseDate(json.getAsString(), "yyyy-MM-dd HH:mm:ss.SSS");
			timestamp = new Timestamp(date.getTime());
		} catch (ParseException e) {
			throw new JsonParseException(e);
		}

		return timestamp;
	}
}
