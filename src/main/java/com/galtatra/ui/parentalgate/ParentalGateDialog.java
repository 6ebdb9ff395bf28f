/*
 * Shows a title-less gate dialog that opens a target dialog only after the user presses the
 * buttons with ids button3, button6 and button9, in any order. Each correct press marks its button
 * selected and records its number in a set. Once the set holds three numbers, the listener's
 * onSuccess runs. Any of the other five numbered buttons calls onFailed at once. The close button
 * calls onCanceled, or dismisses the gate itself when no listener is set. The static helper wires
 * a listener so that success dismisses the gate and then shows the given dialog.
 */
package com.galtatra.ui.parentalgate;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AppCompatDialog;

import com.galtatra.R;

import java.util.HashSet;
import java.util.Set;

public class ParentalGateDialog extends AppCompatDialog {

	private ParentalDialogListener parentalDialogListener;
	/**
	 * Numbers of the correct buttons pressed so far. Because it is a set, pressing the same
	 * correct button again does not count twice. Nothing here removes entries, so a wrong press
	 * does not undo earlier correct ones.
	 */
	private Set<Integer> selectedButtons = new HashSet<Integer>();

	public ParentalGateDialog(Context parent) {
		super(parent);
		initLayout();
	}

	public ParentalGateDialog(Context context, int theme) {
		super(context, theme);
		initLayout();
	}

	protected ParentalGateDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		initLayout();
	}

	/**
	 * Shared by all three constructors. The no-title feature must be requested before
	 * setContentView, and the buttons looked up below exist only once the layout is set.
	 */
	private void initLayout() {

		supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_parentalgate);
		
		// One listener serves all five wrong buttons; with no listener set, a wrong press does
		// nothing.
		final View.OnClickListener wrongButtonPressedListener = new View.OnClickListener() {

			public void onClick(View v) {
				if (parentalDialogListener != null)
				{
					parentalDialogListener.onFailed();
				}
			}
		};

		findViewById(R.id.button2).setOnClickListener(wrongButtonPressedListener);
		findViewById(R.id.button4).setOnClickListener(wrongButtonPressedListener);
		findViewById(R.id.button5).setOnClickListener(wrongButtonPressedListener);
		findViewById(R.id.button7).setOnClickListener(wrongButtonPressedListener);
		findViewById(R.id.button8).setOnClickListener(wrongButtonPressedListener);

		findViewById(R.id.button3).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				v.setSelected(true);
				selectedButtons.add(3);
				dismissIfOk();
			}
		});
		
		findViewById(R.id.button6).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				v.setSelected(true);
				selectedButtons.add(6);
				dismissIfOk();
				
			}
		});
		
		findViewById(R.id.button9).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				v.setSelected(true);
				selectedButtons.add(9);
				dismissIfOk();
			}
		});
		
		findViewById(R.id.closeButton).setOnClickListener(
			new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					if (parentalDialogListener != null)
					{
						parentalDialogListener.onCanceled();
					}
					else
					{
						dismiss();
					}
				}
			}
		);
	}

	/**
	 * Fires onSuccess once the set reaches three entries, which needs 3, 6 and 9 all pressed; for
	 * example, pressing 3, 3, 6 leaves the size at 2. The gate does not dismiss itself here, so
	 * closing is left to the listener, and any further correct press calls onSuccess again.
	 */
	private void dismissIfOk() {
		if (selectedButtons.size() == 3)
		{
			if (parentalDialogListener != null)
			{
				parentalDialogListener.onSuccess();
			}
		}
	}

	public void setParentalDialogListener(ParentalDialogListener parentalDialogListener) {
		this.parentalDialogListener = parentalDialogListener;
	}

	/**
	 * Creates a gate on the given context, shows it, and shows the dialog only after the gate is
	 * passed; with a null dialog, success just closes the gate.
	 */
	public static void showDialogWithParentalGate(Context context, Dialog dialog) {
		final ParentalGateDialog parentalGateDialog = new ParentalGateDialog(context);
		parentalGateDialog.setParentalDialogListener(
				new ParentalDialogListener() 
				{
					@Override
					public void onSuccess() 
					{
						if (parentalGateDialog != null)
						{
							// Errors from dismissing are swallowed so that the target dialog is
							// still shown after them.
							try
							{
								parentalGateDialog.dismiss();
							}
							catch (RuntimeException ignore)
							{
								// ignore exception
							}
						}
						if (dialog != null)
						{
							dialog.show();
						}
					}

					@Override
					public void onFailed() 
						{
						if (dialog != null)
						{
							try
							{
								parentalGateDialog.dismiss();
							}
							catch (RuntimeException ignore)
							{
								// ignore exception
							}
						}
						}

					@Override
					public void onCanceled() 
					{
						if (dialog != null)
						{
							try
							{
								parentalGateDialog.dismiss();
							}
							catch (RuntimeException ignore)
							{
								// ignore exception
							}
						}
					}
				}
		);
		parentalGateDialog.show();		
	};

}
