package com.baidu.tts.h.b;

import android.content.Context;

import com.baidu.tts.aop.tts.TtsError;
import com.baidu.tts.f.g;

import java.lang.ref.WeakReference;
import java.util.Hashtable;

public class b implements com.baidu.tts.j.b {

    private static volatile b instance = null;

    // one a per context reference
    private Hashtable<WeakReference<Context>, a> contextCaches
            = new Hashtable<WeakReference<Context>, a>();

    private WeakReference<Context> contextRef;

    private Hashtable<String, Object> properties = new Hashtable<String, Object>();

    /**
     * Lazily creates the single shared instance; the volatile field and the second null check
     * inside the lock keep two threads from each building one.
     */
    public static b a() {
        if (instance == null) {
            synchronized (b.class) {
                if (instance == null) {
                    instance = new b();
                }
            }
        }
        return instance;
    }

    private b() {
        this.properties.put(g.CTP.a(), "10");
        this.properties.put(g.VERSION.a(), "V2.3.2");
    }

    @Override
    public void c() {
        // 无需实现
    }

    @Override
    public void d() {
        // 无需实现
    }

    @Override
    public TtsError b() {
        // 无需实现
        return null;
    }

    @Override
    public void e() {
        // 无需实现
    }

    @Override
    public void f() {
        if (this.contextCaches != null) {
            this.contextCaches.clear();
        }
        this.contextRef = null;
    }


    public a a(WeakReference<Context> context) {
        if (context == null) {
            return null;
        }
        // Keys are compared by identity, so a new WeakReference to the same Context gets its own
        // a entry.
        a unifiedContextCache = this.contextCaches.get(context);
        if (unifiedContextCache == null) {
            unifiedContextCache = new a(context);
            this.contextCaches.put(context, unifiedContextCache);
        }
        return unifiedContextCache;
    }

    public a g() {
        return a(this.contextRef);
    }

    /**
     * Call a(Context) first; until then contextRef is null and this throws.
     */
    public Context h() {
        return this.contextRef.get();
    }

    /**
     * Each call makes a new reference, so g() then uses a fresh a entry.
     */
    public void a(Context context) {
        this.contextRef = new WeakReference<Context>(context);
    }


    /**
     * Values that are not Strings come back as null.
     */
    public String a(String key) {
        try {
            return (String) this.properties.get(key);
        } catch (Exception e) {
            return null;
        }
    }

    public String i() {
        try {
            a cache = g();
            return cache == null ? null : cache.a();
        } catch (Exception e) {
            return null;
        }
    }

    public String j() {
        return a(g.VERSION.a());
    }
}
