/*
 * Converts java.sql.Time to and from "HH:mm:ss" JSON strings for Gson. The raw-typed serialize and
 * deserialize methods hand off to the typed helpers. A null Time is written as an empty string,
 * and an empty string reads back as null, so the two directions round-trip. JSON that is not a
 * primitive, or text that does not match the pattern, raises JsonParseException.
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
import java.sql.Time;
import java.text.ParseException;
import java.util.Date;

public class TimeAdapter implements JsonDeserializer, JsonSerializer {

	@Override
	public Object deserialize(JsonElement element, Type calenderType,
			JsonDeserializationContext context) throws JsonParseException {
		return deserializeTime(element, calenderType, context);
	}

	@Override
	public JsonElement serialize(Object src, Type srcType,
			JsonSerializationContext context) {
		// The cast assumes the adapter is registered only for Time; any other type reaching here
		// throws ClassCastException.
		return serializeTime((Time) src, srcType, context);
	}
	
	public JsonElement serializeTime(Time time, Type sourceType, 
			JsonSerializationContext context) {
		if (null == time) {
			return new JsonPrimitive("");
		}
		
		// The pattern has no date or millisecond fields, so 10:05:30.250 is written as "10:05:30".
		String timeString = DateUtils.formatDate(new Date(time.getTime()), "HH:mm:ss");

		return new JsonPrimitive(timeString);
	}
	
	public Time deserializeTime(JsonElement json, Type sourceType, 
			JsonDeserializationContext context) throws JsonParseException {
		if (! (json instanceof JsonPrimitive)) {
			throw new JsonParseException("The date should be a string value");
		}
		if ("".equals(json.getAsString())) {
			return null;
		}
	
		Time time;
		try {
			// Only the time of day is parsed, so the date part of the resulting Time is not
			// carried over from any serialized value.
			Date date = DateUtils.parseDate(json.getAsString(), "HH:mm:ss");
			time = new Time(date.getTime());
		} catch (ParseException e) {
			throw new JsonParseException(e);
		}

		return time;
	}
}
