/*
 * Stand-in for an internal class of the Baidu TTS SDK (com.baidu.tts, obfuscated name h.b.a),
 * which no registry serves: the cache kept for one application context; a() gives the package
 * name of that context, or null once the context is gone.
 */
package com.baidu.tts.h.b;

import android.content.Context;

import java.lang.ref.WeakReference;

public class a {

    private final WeakReference<Context> context;

    public a(WeakReference<Context> context) {
        this.context = context;
    }

    public String a() {
        Context c = context.get();
        return c == null ? null : c.getPackageName();
    }
}
