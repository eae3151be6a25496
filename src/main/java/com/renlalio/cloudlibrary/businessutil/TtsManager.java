/*
 * Wraps Baidu's SpeechSynthesizer as one shared instance that reads text aloud in mixed mode.
 * createInstance builds it once from the application object. getInstance returns null before that
 * and again after release, which stops and frees the engine and clears the shared reference so
 * that a later createInstance starts afresh. On construction, either model file that cannot be
 * read triggers a copy from the assets tts folder into YFtts under the app's files directory, and
 * the synthesizer is pointed at those copies before initTts. speak and stop do nothing once the
 * engine is released.
 */
package com.renlalio.cloudlibrary.businessutil;

import android.content.Context;

import com.baidu.tts.client.SpeechSynthesizer;
import com.baidu.tts.client.TtsMode;
import com.renlalio.cloudlibrary.YfApplication;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class TtsManager {

    private SpeechSynthesizer synthesizer;
    /**
     * Set from YfApplication.getInstance() through createInstance, and used to locate the files
     * directory and the assets.
     */
    private Context context;

    /**
     * Shared instance; only createInstance sets it and only release clears it.
     */
    private static TtsManager instance;
    /**
     * 以下文件放在assets目录的tts文件夹下
     */
    private static final String textFileName = "bd_etts_text.dat";
    private static final String femaleSpeechFileName = "bd_etts_femal_speech.dat";

    private static final String licenseFileName = "baidu_tts_license";

    private TtsManager(Context context) {
        this.context = context;
        initialize();
    }

    private void initialize() {
        // The copy runs before the model paths are set, since the synthesizer is given paths
        // inside the directory the copy fills.
        if (!hasModelFiles()) {
            copyModelFiles(context);
        }
        String ttsDir = getTtsDirectory(context);
        synthesizer = SpeechSynthesizer.getInstance();
        synthesizer.setContext(context);
        synthesizer.setParam(SpeechSynthesizer.PARAM_TTS_TEXT_MODEL_FILE, ttsDir + File.separator + textFileName);
        synthesizer.setParam(SpeechSynthesizer.PARAM_TTS_SPEECH_MODEL_FILE, ttsDir + File.separator + femaleSpeechFileName);
        synthesizer.initTts(TtsMode.MIX);
    }

    public boolean isAuthorized(){
        // Asks the engine for mixed-mode authorization and answers true only when the result
        // reports success.
        if(!synthesizer.auth(TtsMode.MIX).isSuccess())

            return false;
        return true;
    }

    /**
     * 停止并释放语音合成
     */
    public void release() {
        if(synthesizer != null){
            // Stop comes before release; clearing instance as well lets createInstance build a
            // fresh manager.
            synthesizer.stop();
            synthesizer.release();
            synthesizer = null;
            instance = null;
        }
    }

    public void speak(String text){
        if(synthesizer != null)
            synthesizer.speak(text);
    }

    public void stop(){
        if(synthesizer != null)
            synthesizer.stop();
    }

    /**
     * 检查license文件是否存在
     *
     * @return
     */
    private boolean hasLicense() {
        String licensePath = context.getFilesDir().getAbsolutePath() + "/" + licenseFileName;
        File f = new File(licensePath);
        return f.exists();
    }

    /**
     * 检查所有的model文件是否都在，是否可读
     *
     * @return
     */
    private boolean hasModelFiles() {
        String ttsDir = getTtsDirectory(context);

        String[] fileNames = {
                ttsDir + File.separator + textFileName,
                ttsDir + File.separator + femaleSpeechFileName
        };
        // A file that is missing or unreadable counts as absent, which makes initialize copy both
        // files.
        for (String path : fileNames) {
            File f = new File(path);
            if (!f.canRead()) {
                return false;
            }
        }
        return true;
    }

    public static void copyModelFiles(Context context) {
        String ttsDir = getTtsDirectory(context);
        File f = new File(ttsDir);
        if ( !f.exists() ) {
            ensureDirectory(ttsDir); // 创建得到这个目录
        }
        String modelPath = "tts" + File.separator;
        // isCover false means a file that already exists at the destination is left as it is,
        // whatever its content.
        copyAsset(context, false, modelPath + femaleSpeechFileName, ttsDir + "/" + femaleSpeechFileName);
        copyAsset(context, false, modelPath + textFileName, ttsDir + "/" + textFileName);
    }

    /**
     * 判断，如果目录不存在的话，创建这个目录
     *
     * @param path
     */
    private static void ensureDirectory(String path) {
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    private static String getTtsDirectory(Context context) {
        return  context.getFilesDir().getAbsolutePath() + File.separator + "YFtts";
    }

    /**
     * 将assets目录下面的资源文件复制到目标路径
     */
    private static void copyAsset(Context context, boolean isCover, String source, String dest) {
        FileOutputStream fos = null;
        InputStream is = null;
        try {
            File file = new File(dest);
            if (isCover || (!isCover && !file.exists())) {
                is = context.getResources().getAssets().open(source);
                fos = new FileOutputStream(dest);
                byte[] buffer = new byte[1024];
                int size = 0;
                // Copies in 1024-byte chunks until read returns -1; a read of 0 writes nothing and
                // loops again.
                while ((size = is.read(buffer, 0, 1024)) >= 0) {
                    fos.write(buffer, 0, size);
                }
            }
        } catch (FileNotFoundException e) {
            // Failures are only printed; the method returns normally and initialize goes on using
            // the destination paths.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void createInstance(){
        // Double-checked locking on the class makes concurrent first calls build only one manager;
        // later calls keep the existing one.
        if(instance == null){
            synchronized (TtsManager.class){
                if(instance == null)
                    instance = new TtsManager(YfApplication.getInstance());
            }
        }
    }

    public static TtsManager getInstance() {
        return instance;
    }

}
