/*
 * Stand-in for an internal enum of the Baidu TTS SDK (com.baidu.tts, obfuscated name f.g), which no
 * registry serves: property names, each giving its key through a().
 */
package com.baidu.tts.f;

public enum g {
    CTP("ctp"),
    VERSION("version");

    private final String key;

    g(String key) {
        this.key = key;
    }

    public String a() {
        return key;
    }
}
