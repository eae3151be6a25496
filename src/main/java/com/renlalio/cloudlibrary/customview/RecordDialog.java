/*
 * Wraps the dialog_record layout and moves the record_level bar through setVolumeLevel. The finish
 * button only dismisses, so the single dismiss listener is where the recording listener gets
 * called, whatever closed the dialog.
 */
package com.renlalio.cloudlibrary.customview;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

import com.renlalio.cloudlibrary.R;

/**
 * Shown while a voice note records: the input level (1 to 6) and a finish button. Finishing,
 * cancelling and any other dismissal end the recording through the listener.
 */
public class RecordDialog extends Dialog {

    public interface RecordDialogListener {
        void onRecordFinish();
    }

    private RecordDialogListener listener;
    private final ProgressBar levelBar;

    public RecordDialog(Context context) {
        super(context);
        setContentView(R.layout.dialog_record);
        levelBar = findViewById(R.id.record_level);
        findViewById(R.id.btn_record_finish).setOnClickListener(v -> dismiss());
        // The field is read when the dialog is dismissed, so a listener set after the dialog is
        // shown is still called.
        setOnDismissListener(dialog -> {
            if (listener != null) {
                listener.onRecordFinish();
            }
        });
    }

    public void setOnRecordFinishListener(RecordDialogListener listener) {
        this.listener = listener;
    }

    public void setVolumeLevel(int level) {
        levelBar.setProgress(level);
    }
}
