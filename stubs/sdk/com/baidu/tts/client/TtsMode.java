/*
 * Stand-in for com.baidu.tts.client.TtsMode of the Baidu TTS SDK, which no registry serves: the
 * engine mode (MIX: online with the offline models as fallback).
 */
package com.baidu.tts.client;

public enum TtsMode {
    /**
     * Only MIX is defined here, unlike the SDK, which also has ONLINE.
     */
    MIX
}
