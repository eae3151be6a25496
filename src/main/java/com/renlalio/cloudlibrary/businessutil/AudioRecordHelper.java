/*
 * Records voice clips as AMR files and plays clips back, showing progress through a RecordDialog
 * and toasts. startRecording starts a MediaRecorder and shows the dialog, and a RecordLevelThread
 * reads the amplitude every 200 ms and posts a level to a main-looper Handler that updates the
 * dialog. When the dialog reports that recording is done, the recorder is released. The clip is
 * then kept and its path forwarded to the caller's Handler, or it is deleted if it was too short.
 * togglePlayback, startPlayback and stopPlayback share one MediaPlayer and track the path and icon
 * that are playing.
 */
package com.renlalio.cloudlibrary.businessutil;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.renlalio.cloudlibrary.R;
import com.renlalio.common.PreferenceStore;
import com.renlalio.cloudlibrary.customview.RecordDialog;

import java.io.File;

public final class AudioRecordHelper {

    private Context context;

    private MediaRecorder recorder;
    private String outputPath;
    private long startTime;

    private String playingPath;
    private View playingView;
    private MediaPlayer player;

    /**
     * The check is a strict greater-than, so a clip of exactly 5000 ms counts as too short.
     */
    private final int minRecordMillis = 5000;
    private RecordDialog recordDialog;
    private RecordLevelThread levelThread;

    private final int msgTooShort = 1;
    /**
     * Public because the same what code is forwarded to the caller's Handler, with the saved file
     * path in obj.
     */
    public static final int MSG_RECORD_SAVED = 2;
    private final int msgLevel = 3;
    private final int msgStartFail = 4;

    private Handler uiHandler;
    private Handler listenerHandler;
    private boolean recording;

    public AudioRecordHelper(Context context, Handler handler){
        // Bound to the main looper so toasts and dialog updates run on the UI thread, even when
        // RecordLevelThread posts the message.
        uiHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case msgTooShort:
                        Toast.makeText(context, context.getString(R.string.common_record_to_short), Toast.LENGTH_SHORT).show();
                        break;
                    case MSG_RECORD_SAVED:
                        Toast.makeText(context, context.getString(R.string.common_record_has_save), Toast.LENGTH_SHORT).show();
                        if (listenerHandler != null) {
                            // outputPath is read when the message is handled, so it names the file
                            // from the latest startRecording call.
                            listenerHandler.obtainMessage(MSG_RECORD_SAVED, outputPath).sendToTarget();
                        }
                        break;
                    case msgLevel:
                        // obj is the Integer level boxed by RecordLevelThread.
                        recordDialog.setVolumeLevel((int) msg.obj);
                        break;
                    case msgStartFail:
                        Toast.makeText(context, context.getString(R.string.common_record_start_fail), Toast.LENGTH_SHORT).show();
                        break;
                }
                return true;
            }
        });
        this.context = context;
        this.listenerHandler = handler;
    }

    public void startRecording(String dir) {
        String userName = PreferenceStore.getInstance().getStringOrDefault("userName", "");
        StatService.onEvent(context, "record", userName, 1);
        StatService.onEventStart(context, "record", userName);
        File tDir = new File(dir);
        if (!tDir.exists()) {
            tDir.mkdirs();
        }

        String fileName = BusinessHelper.generateAudioFileName();
        File audioFile = new File(tDir, fileName);
        // Kept in a field because the finish listener and the MSG_RECORD_SAVED handler both need
        // this path later.
        outputPath = audioFile.getAbsolutePath();
        try {
            if (playingView != null) {
                ((ImageView) playingView).setImageResource(R.drawable.audio);
            }

            //先停止播放
            stopPlayback();

            // A new recorder is made for each recording after any playback has been stopped,
            // because stopRecording releases and discards the old one.
            recorder = new MediaRecorder();
            // MediaRecorder needs this order: source, then output format, encoder and file, then
            // prepare and start.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(outputPath);

            recorder.prepare();
            recorder.start();//开始录制

            // The clock starts only after start() succeeds, and it is the base for the
            // minimum-length check.
            startTime = System.currentTimeMillis();
            recording = true;
            recordDialog = new RecordDialog(context);
            recordDialog.setOnRecordFinishListener(new RecordDialog.RecordDialogListener() {
                @Override
                public void onRecordFinish() {
                    // Ignores a finish after the recorder is gone, for example after the catch
                    // block below has already stopped it.
                    if (null == recorder) {
                        return;
                    }

                    stopRecording();// 停止录制
                    // For example, a clip finished after 6200 ms is kept and announced, while one
                    // finished after 4800 ms gets the too-short toast and its file is deleted.
                    if (System.currentTimeMillis() - startTime > minRecordMillis) {
                        uiHandler.sendEmptyMessage(MSG_RECORD_SAVED);
                    } else {
                        uiHandler.sendEmptyMessage(msgTooShort);
                        new File(outputPath).delete();// 删除当前录制的文件
                    }
                }
            });
            recordDialog.show();
            // The thread starts after recording is true, so its first poll can already return a
            // level.
            levelThread = new RecordLevelThread();
            levelThread.start();
        } catch (Exception e) {
            // Any failure while setting up or starting releases the partly built recorder and
            // shows the record-permission message.
            stopRecording();
            Toast.makeText(context, context.getString(R.string.permission_record_neveraskagain), Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Tapping the clip that is playing stops it; tapping another clip switches to that clip. The
     * previous icon is reset either way.
     */
    public void togglePlayback(String playingPath, ImageView playingView) {
        if (this.playingPath != null) {
            if (this.playingView != null) {
                ((ImageView) this.playingView).setImageResource(R.drawable.audio);
            }
            if (this.playingPath.equals(playingPath)) {
                // The player is stopped but not released, and startPlayback reuses it through
                // reset().
                player.stop();
                this.playingPath = null;
            } else {
                startPlayback(playingPath, playingView);
            }
        } else {
            startPlayback(playingPath, playingView);
        }
    }

    private void startPlayback(String playingPath, ImageView playingView) {
        try {
            // The player is created lazily and reused; stopPlayback sets it to null, so the next
            // play makes a new one.
            if (player == null) {
                player = new MediaPlayer();
            }
            // reset() returns the player to the idle state, which setDataSource requires.
            player.reset();
            player.setDataSource(playingPath);
            player.prepare();
            this.playingPath = playingPath;
            this.playingView = playingView;
            playingView.setImageResource(R.drawable.playstop);
            player.start();
            // When a clip ends on its own, the icon is restored and the player is released.
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    playingView.setImageResource(R.drawable.audio);
                    stopPlayback();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            // The error toast goes through uiHandler.
            uiHandler.sendEmptyMessage(msgStartFail);
        }
    }

    /**
     * Stops and releases the player and clears the playing path and view, so the next toggle
     * counts as a fresh start.
     */
    public void stopPlayback() {
        if (player != null) {
            if (player.isPlaying()) {
                player.stop();
            }
            player.release();
            player = null;
        }
        playingView = null;
        playingPath = null;
    }


    /**
     * stop() can throw IllegalStateException, for example when nothing was recorded. The exception
     * is caught so that release and cleanup still run.
     */
    private void stopRecording() {
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            recorder.release();
            recorder = null;
            // Cleared before the thread is told to quit, so any poll still running gets level 0
            // and posts nothing.
            recording = false;
            if (levelThread != null) {
                levelThread.quit();
            }
        }
    }

    /**
     * Turns the peak amplitude since the last call into a small level: 10·log10(peak)/7, using
     * integer truncation. For example, a peak of 1000 gives 30, so level 4; a peak of 32767 gives
     * about 45, so level 6.
     */
    private int getMaxAmplitudeLevel() {
        int level = 0;
        if (recorder != null && recording) {
            int maxValue = 0;
            try {
                maxValue = recorder.getMaxAmplitude();
            } catch (Exception e) {
            }
            // A zero peak is skipped because log(0) is negative infinity.
            if (maxValue != 0) {
                level = (int) (10 * Math.log(maxValue) / Math.log(10));
                level = level / 7;
            }
        }
        return level;
    }

    private class RecordLevelThread extends Thread {

        /**
         * volatile so the running = false set from the main thread is seen by this thread.
         */
        private volatile boolean running = true;

        public void quit() {
            this.running = false;
        }

        @Override
        public void run() {
            while (running) {
                try {
                    Thread.sleep(200); // 每隔200毫秒去刷新一次界面
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Checks again after the sleep so no level is posted once quit has been called.
                if (!running){
                    break;
                }
                int level = getMaxAmplitudeLevel();
                // Zero levels are not posted, so the dialog keeps showing its last level.
                if (level > 0) {
                    uiHandler.obtainMessage(msgLevel, level).sendToTarget();
                }
            }

        }
    }
}
