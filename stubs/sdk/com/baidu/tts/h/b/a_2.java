/*
 * Stand-in for an internal class of the Baidu TTS SDK (com.baidu.tts.h.b, obfuscated; the
 * decompiler named it a_2), which no registry serves: the cache kept for one application context;
 * a() gives the package name of that context, or null once the context is gone.
 */
package com.baidu.tts.h.b;

import android.content.Context;

import java.lang.ref.WeakReference;

public class a_2 {

    private final WeakReference<Context> context;

    public a_2(WeakReference<Context> context) {
        this.context = context;
    }

    public String a() {
        Context c = context.get();
        return c == null ? null : c.getPackageName();
    }
}
