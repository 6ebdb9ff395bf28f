/*
 * First onboarding dialog: a non-cancelable, untitled screen with a transparent window background,
 * a congratulations text, three bullets and a continue button, all in the bold font. Each
 * constructor builds the same view through initView. Continue builds the second onboarding dialog
 * with the NoActionbarDialog style, dismisses this one and then shows the next step.
 */
package com.galtatra.ui.onboarding;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import com.galtatra.R;
import com.galtatra.utils.LSFontUtil;

public class StartDialog extends AppCompatDialog {
    private static final String TAG = "StartDialog";

    public StartDialog(Context context) {
        super(context);
        initView();
    }

    public StartDialog(Context context, int theme) {
        super(context, theme);
        initView();
    }

    protected StartDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        initView();
    }

    private void initView() {
        // Cancel is turned off, so the continue button is the only way this dialog goes away.
        setCancelable(false);
        // The no-title feature is requested before setContentView, which is the order Android
        // requires for window features.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.start_dialog);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        TextView congretulationsTextView = findViewById(R.id.congratulations_textview);
        TextView bullet1TextView = findViewById(R.id.bullet_text_1);
        TextView bullet2TextView = findViewById(R.id.bullet_text_2);
        TextView bullet3TextView = findViewById(R.id.bullet_text_3);
        TextView titleTextView = findViewById(R.id.title_textview);
        Button nextbutton = findViewById(R.id.continue_button);

        this.setCancelable(false);
        Typeface tf = LSFontUtil.getFontFromRes(R.raw.comfortaa_bold);
        congretulationsTextView.setTypeface(tf);
        bullet1TextView.setTypeface(tf);
        bullet2TextView.setTypeface(tf);
        bullet3TextView.setTypeface(tf);
        titleTextView.setTypeface(tf);
        nextbutton.setTypeface(tf);

        nextbutton.setOnClickListener(view -> {
            try {
                // The next step is built with this dialog's context before this one is dismissed.
                StartDialogStep2 step2 = new StartDialogStep2(getContext(), R.style.NoActionbarDialog);
                StartDialog.this.dismiss();
                step2.show();
            } catch (WindowManager.BadTokenException e) {
            }
        });
    }
}
