/*
 * Stand-in for com.baidu.tts.auth.AuthInfo of the Baidu TTS SDK, which no registry serves: the
 * result of SpeechSynthesizer.auth.
 */
package com.baidu.tts.auth;

public class AuthInfo {

    private final boolean success;

    public AuthInfo(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
