package com.galtatra.ui.parentalgate;

public interface ParentalDialogListener {

	/**
	 * Called once three distinct correct buttons have been selected; the dialog does not dismiss
	 * itself.
	 */
	public void onSuccess();
	/** when one of the wrong buttons is pressed*/
	public void onFailed();
	/** when Cancel button is pressed*/
	public void onCanceled();
	
}
