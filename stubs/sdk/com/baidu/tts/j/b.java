/*
 * Stand-in for an internal interface of the Baidu TTS SDK (com.baidu.tts, obfuscated name j.b),
 * which no registry serves: the lifecycle steps that com.baidu.tts.h.b.b implements.
 */
package com.baidu.tts.j;

import com.baidu.tts.aop.tts.TtsError;

public interface b {

    void c();

    void d();

    TtsError b();

    void e();

    void f();
}
