/*
 * An AlertDialog whose only preset is a positive button labelled from resources; with its null
 * listener, a click simply dismisses the dialog.
 */
package com.renlalio.cloudlibrary.drawing;

import android.app.AlertDialog;
import android.content.Context;

import com.renlalio.cloudlibrary.R;

/**
 * A tip of the drawing screen: title, message and one button that closes it.
 */
public class TooltipDialog extends AlertDialog {

	public TooltipDialog(Context context) {
		super(context);
		setButton(BUTTON_POSITIVE, context.getString(R.string.draw_tooltip_ok), (OnClickListener) null);
	}
}
