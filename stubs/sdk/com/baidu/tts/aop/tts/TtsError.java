/*
 * Stand-in for com.baidu.tts.aop.tts.TtsError of the Baidu TTS SDK, which no registry serves: the
 * error a lifecycle step reports (com.baidu.tts.h.b.b names the type only).
 */
package com.baidu.tts.aop.tts;

public class TtsError {
}
