package com.renlalio.cloudlibrary.drawing;

import android.view.View;

/**
 * Thrown when validation fails; carries the failing view and the message to show.
 */
public class ValidationException extends Exception{

	/**
	 * Unique ID to serialize this class.
	 */
	private static final long serialVersionUID = 1L;

	private InputValidator validator = null;
	private View view = null;
	private int messageId = 0;
	private String message = null;

	/**
	 * Creates the exception specifying the view that makes the validation fail
	 * and the ID of the message that will be shown
	 * 
	 * @param view the view that makes the validation fail.
	 * @param messageId the message string ID in the resources.
	 */
	public ValidationException(InputValidator validator, View view, int messageId){
		// validator is needed by showError, whichever constructor is used.
		this.validator = validator;
		this.view = view;
		this.messageId = messageId;
	}

	/**
	 * Creates the exception specifying the message that will be shown
	 * 
	 * @param view the view that makes the validation fail.
	 * @param message the message string.
	 */
	public ValidationException(InputValidator validator, View view, String message){
		this.validator = validator;
		this.view = view;
		this.message = message;
	}

	/**
	 * Shows the error message to the user.
	 */
	public void showError(){
		// A messageId of 0 means the string constructor was used, since Android resource IDs are
		// never 0.
		if(messageId != 0)
			validator.showMessage(view, messageId);
		else
			validator.showMessage(view, message);
	}
	

}
