/*
 * Wraps one shared text-to-speech engine on the application context. init creates the single
 * instance once, and its constructor builds the engine. The engine later calls onInit, which sets
 * ready only if the Chinese locale is usable. getInstance returns null until init runs and again
 * after release.
 */
package com.renlalio.cloudlibrary.businessutil;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import com.renlalio.cloudlibrary.YfApplication;

import java.util.Locale;

public class TtsHelper implements TextToSpeech.OnInitListener {

    /**
     * Static, so release clears the engine for all callers; speak and stop do nothing while it is
     * null.
     */
    private static TextToSpeech tts;
    private boolean ready = false;
	private static TtsHelper instance = null;
	private Context appContext;

	private TtsHelper(Context context) {
        this.appContext = context;
		initTts();
	}
	
	private void initTts(){
		tts = new TextToSpeech(this.appContext, this);
		tts.setPitch(1.0f);
		tts.setSpeechRate(1.0f);
	}

	@Override
	public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            // ready stays false when init fails or the locale lacks data or support, so callers
            // check isReady before speaking.
            int result = tts.setLanguage(Locale.CHINA);
            if (result == TextToSpeech.LANG_MISSING_DATA
                    || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                ready = false;
            } else {
                ready = true;
            }
        } else {
            ready = false;
        }
    }
	
	public static void init(){
        if (instance == null) {
            synchronized (TtsHelper.class) {
                if (instance == null) {
                    instance = new TtsHelper(YfApplication.getInstance());
                }
            }
        }
	}

	public static TtsHelper getInstance() {
		return instance;
	}

    public boolean isReady() {
        return ready;
    }

	public void speak(String text){
        if (tts != null){
			// QUEUE_FLUSH drops any speech still queued or playing and speaks only this text.
			tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
        }
    }

	public void stop() {
		if (tts != null) {
			tts.stop();
		}
	}

	public void release() {
		if (tts != null) {
			tts.stop();
			tts.shutdown();
			tts = null;
			instance = null;
		}
	}

}
