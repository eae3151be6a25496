/*
 * Builds a vertical column in code holding a title, a horizontal bar, a detail line and a cancel
 * button. Callers report each step through updateProgress, which refreshes all three and shows the
 * dialog the first time. The cancel button does nothing until setOnCancelClickListener gives it a
 * listener, and closing the dialog is left to that listener or the caller.
 */
package com.renlalio.cloudlibrary.customview;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renlalio.cloudlibrary.R;

/**
 * A progress bar (0 to 100) with a title, a detail line and a cancel button; not cancelable
 * otherwise. updateProgress shows it.
 */
public class YfProgressDialog extends Dialog {

    private final TextView titleText;
    private final ProgressBar progressBar;
    private final TextView detailText;
    private final Button cancelButton;

    public YfProgressDialog(Context context) {
        super(context);
        // The back key and outside touches do not close the dialog, so the cancel button's
        // listener is its own way out.
        setCancelable(false);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        titleText = new TextView(context);
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        detailText = new TextView(context);
        cancelButton = new Button(context);
        cancelButton.setText(R.string.common_cancel);
        layout.addView(titleText);
        layout.addView(progressBar);
        layout.addView(detailText);
        layout.addView(cancelButton);
        setContentView(layout);
    }

    public void updateProgress(String title, double progress, String detail) {
        titleText.setText(title);
        // The fraction is cut off, not rounded, so 42.9 shows as 42.
        progressBar.setProgress((int) progress);
        detailText.setText(detail);
        // show runs only while hidden, so repeated updates refresh the texts without showing the
        // dialog again.
        if (!isShowing()) {
            show();
        }
    }

    public void setOnCancelClickListener(View.OnClickListener listener) {
        cancelButton.setOnClickListener(listener);
    }
}
