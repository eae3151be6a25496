/*
 * An Android view contract with two overloads: one takes a string resource id, the other the
 * message text itself.
 */
package com.renlalio.cloudlibrary.drawing;

import android.view.View;

/**
 * Shows a ValidationException's message at the view that failed.
 */
public interface InputValidator {
	void showMessage(View view, int messageId);

	void showMessage(View view, String message);
}
