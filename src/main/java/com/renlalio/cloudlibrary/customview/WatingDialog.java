/*
 * Builds its content in code: a horizontal row holding an indeterminate ProgressBar and a padded
 * line of text. The text starts as the common_please_wait string, and setTipText replaces it.
 */
package com.renlalio.cloudlibrary.customview;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renlalio.cloudlibrary.R;

/**
 * A spinner with a line of text, shown while work runs.
 */
public class WatingDialog extends Dialog {

    private final TextView tipText;

    public WatingDialog(Context context) {
        super(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        // 16 dp in pixels, used around the row and again between the spinner and the text.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(new ProgressBar(context));
        tipText = new TextView(context);
        tipText.setPadding(padding, 0, 0, 0);
        tipText.setText(R.string.common_please_wait);
        layout.addView(tipText);
        setContentView(layout);
    }

    public void setTipText(String tip) {
        tipText.setText(tip);
    }
}
