/*
 * Shows modal alert dialogs from any Context: a one-button error notice, and an OK/Cancel question
 * whose button handlers the caller supplies. Any exception while building or showing a dialog is
 * caught and only logged, so the caller gets no signal that the dialog failed to appear.
 */
package com.galtatra.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.galtatra.R;

public class AlertUtil {
    public static void showError(String title, String message, Context context) {
        try {
            new AlertDialog.Builder(context).setTitle(title)
                    .setMessage(message)
                    .setNegativeButton("Ok", (dialog, which) -> dialog.dismiss())
                    .show();
        } catch (Exception e) {
            Log.e("AlertUtil", "Couldn't show alert dialog");
        }
    }

    /**
     * The caller's listeners run on OK and Cancel. Cancel takes its label from the string
     * resources, while OK is fixed text.
     */
    public static void showQuestion(Context context, String title, String message, DialogInterface.OnClickListener onPositiveClickListener, DialogInterface.OnClickListener onNegativeClickListener) {
        try {
            new AlertDialog.Builder(context).setTitle(title)
                    .setMessage(message)
                    .setPositiveButton("OK", onPositiveClickListener)
                    .setNegativeButton(context.getText(R.string.cancel), onNegativeClickListener).show();
        } catch (Exception e) {
            Log.e("AlertUtil", "Couldn't show alert dialog");
        }
    }
}
