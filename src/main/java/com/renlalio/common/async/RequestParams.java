/*
 * Keeps fields in insertion order and renders them as a URL query string or an OkHttp form body,
 * both in the chosen charset. The two renderers are package-private, for AsyncHttpHelper.
 */
package com.renlalio.common.async;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.FormBody;

/**
 * The fields of a request, sent in the query of a GET or as the form of a POST. Names and values
 * are encoded with the charset (UTF-8 unless set).
 */
public class RequestParams {

    /**
     * LinkedHashMap keeps put order. Putting an existing key again replaces its value but keeps
     * its first position.
     */
    private final Map<String, String> params = new LinkedHashMap<String, String>();
    private String charset = "UTF-8";

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public void put(String key, String value) {
        params.put(key, value);
    }

    /** "a=1&b=2", each part encoded with the charset. */
    String toQuery() {
        StringBuilder query = new StringBuilder();
        try {
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (query.length() > 0) {
                    query.append('&');
                }
                // String.valueOf turns a null value into the text "null" instead of failing.
                query.append(URLEncoder.encode(param.getKey(), charset)).append('=')
                        .append(URLEncoder.encode(String.valueOf(param.getValue()), charset));
            }
        } catch (UnsupportedEncodingException e) {
            // An unknown charset name only fails when the query is built, not when setCharset is
            // called.
            throw new IllegalArgumentException(e);
        }
        return query.toString();
    }

    FormBody toFormBody() {
        // Charset.forName likewise throws for an unknown name, here when the form is built.
        FormBody.Builder form = new FormBody.Builder(Charset.forName(charset));
        for (Map.Entry<String, String> param : params.entrySet()) {
            form.add(param.getKey(), String.valueOf(param.getValue()));
        }
        return form.build();
    }
}
