/*
 * Converts an XML string with a pull parser into nested JSONObject, JSONArray and string values.
 * xmlToJson finds the root start tag, and readElement recurses once per nested element, folding
 * each child into its parent through accumulate. Every leaf value stays a string; numbers are
 * never converted.
 */
package com.renlalio.common.utils;

import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;

/**
 * XML to JSON: the root element becomes the one key of the result; an element's attributes and
 * child elements become keys of its object, a repeated child becomes a JSONArray, and an element
 * with neither holds its text as a string. Text beside child elements is kept under "content".
 */
public class XmlUtils {

    /** The JSON form of xml, or null when xml does not parse. */
    public static JSONObject xmlToJson(String xml) {
        if (xml == null) {
            return null;
        }
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
            // Declaration, comment and whitespace events before the root are skipped; input with
            // no element reaches END_DOCUMENT and gives null.
            while (parser.next() != XmlPullParser.START_TAG) {
                if (parser.getEventType() == XmlPullParser.END_DOCUMENT) {
                    return null;
                }
            }
            JSONObject result = new JSONObject();
            result.put(parser.getName(), readElement(parser));
            return result;
        } catch (Exception e) {
            LogUtils.logDebug("xmlToJson", e.getMessage());
            return null;
        }
    }

    /** Reads the element the parser stands on, up to and including its end tag. */
    private static Object readElement(XmlPullParser parser) throws Exception {
        JSONObject object = new JSONObject();
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            // Attributes go in first, so a child element with an attribute's name joins it in an
            // array: <a id="1"><id>2</id></a> gives {"id":["1","2"]}.
            object.put(parser.getAttributeName(i), parser.getAttributeValue(i));
        }
        StringBuilder text = new StringBuilder();
        int event;
        while ((event = parser.next()) != XmlPullParser.END_TAG) {
            if (event == XmlPullParser.START_TAG) {
                String name = parser.getName();
                accumulate(object, name, readElement(parser));
            } else if (event == XmlPullParser.TEXT) {
                // next() reports text and CDATA as TEXT with entities resolved; the pieces are
                // joined with no separator, so <a>hi<b>1</b>there</a> gives
                // {"b":"1","content":"hithere"}.
                text.append(parser.getText());
            }
        }
        if (object.length() == 0) {
            // An element with no attributes and no children becomes its trimmed text, so <x/>
            // becomes an empty string.
            return text.toString().trim();
        }
        if (text.toString().trim().length() > 0) {
            // This put replaces a child element that was itself named content.
            object.put("content", text.toString().trim());
        }
        return object;
    }

    private static void accumulate(JSONObject object, String name, Object value) throws JSONException {
        Object current = object.opt(name);
        if (current == null) {
            object.put(name, value);
        } else if (current instanceof JSONArray) {
            ((JSONArray) current).put(value);
        } else {
            // The second occurrence turns the single value into an array and later ones are
            // appended, so three <i> children give {"i":["1","2","3"]}.
            object.put(name, new JSONArray().put(current).put(value));
        }
    }
}
