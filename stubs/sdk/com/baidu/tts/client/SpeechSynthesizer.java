/*
 * Stand-in for com.baidu.tts.client.SpeechSynthesizer of the Baidu TTS SDK, which no registry
 * serves. No speech engine runs here: initTts checks that the offline model files named by
 * setParam can be read, speak logs the text after a successful initTts instead of playing it, and
 * auth refuses, since no Baidu licence can be had here.
 */
package com.baidu.tts.client;

import android.content.Context;
import android.util.Log;

import com.baidu.tts.auth.AuthInfo;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class SpeechSynthesizer {

    public static final String PARAM_TTS_TEXT_MODEL_FILE = "tts_text_model_file";
    public static final String PARAM_TTS_SPEECH_MODEL_FILE = "tts_speech_model_file";

    /** Return code of a call that the engine could not carry out. */
    private static final int ERROR = -1;

    private static SpeechSynthesizer instance;

    private Context context;
    private final Map<String, String> params = new HashMap<>();
    private boolean initialized;

    public static synchronized SpeechSynthesizer getInstance() {
        if (instance == null) {
            instance = new SpeechSynthesizer();
        }
        return instance;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public int setParam(String key, String value) {
        params.put(key, value);
        return 0;
    }

    /**
     * mode is not read here, unlike the SDK, which picks its online or offline engine by it.
     */
    public int initTts(TtsMode mode) {
        if (context == null) {
            return ERROR;
        }
        for (String key : new String[]{PARAM_TTS_TEXT_MODEL_FILE, PARAM_TTS_SPEECH_MODEL_FILE}) {
            String path = params.get(key);
            if (path == null || !new File(path).canRead()) {
                return ERROR;
            }
        }
        initialized = true;
        return 0;
    }

    public AuthInfo auth(TtsMode mode) {
        return new AuthInfo(false);
    }

    public int speak(String text) {
        if (!initialized) {
            return ERROR;
        }
        Log.i("SpeechSynthesizer", text);
        return 0;
    }

    /**
     * Does nothing and reports success, unlike the SDK's stop, which halts the synthesis and
     * playback under way.
     */
    public int stop() {
        return 0;
    }

    public void release() {
        initialized = false;
        synchronized (SpeechSynthesizer.class) {
            instance = null;
        }
    }
}
