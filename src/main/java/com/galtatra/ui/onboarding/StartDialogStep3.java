/*
 * Third and last onboarding dialog: a non-cancelable, untitled screen with a title, three bullets,
 * and continue and skip buttons in the bold font. Both buttons just dismiss it. The overridden
 * dismiss then decides, from the device language and the storage permission, whether the language
 * chooser opens next.
 */
package com.galtatra.ui.onboarding;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Build;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import com.galtatra.GaltatraFrameActivity;
import com.galtatra.R;
import com.galtatra.utils.LSFontUtil;
import com.galtatra.utils.PermissionManager;

import java.util.Locale;

public class StartDialogStep3 extends AppCompatDialog {
    private TextView titleTextView;
    private TextView bulletTextView1;
    private TextView bulletTextView2;
    private TextView bulletTextView3;
    /**
     * Bound as a TextView even though it is used as the continue button; only setTypeface and a
     * click listener are needed.
     */
    private TextView continueButton;
    private Button skipButton;

    public StartDialogStep3(Context context) {
        super(context);
        initView();
    }

    public StartDialogStep3(Context context, int theme) {
        super(context, theme);
        initView();
    }

    protected StartDialogStep3(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        initView();
    }

    private void initView() {
        // Unlike the first dialog, the transparent background is set before the title feature is
        // requested and the content view is set.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.start_dialog_step3);
        bindViews();
        this.setCancelable(false);
        Typeface tf = LSFontUtil.getFontFromRes(R.raw.comfortaa_bold);
        this.continueButton.setTypeface(tf);
        this.titleTextView.setTypeface(tf);
        this.bulletTextView1.setTypeface(tf);
        this.bulletTextView2.setTypeface(tf);
        this.bulletTextView3.setTypeface(tf);
        this.skipButton.setTypeface(tf);
        // Continue and skip do the same thing: both route through the overridden dismiss below.
        this.continueButton.setOnClickListener(view -> StartDialogStep3.this.dismiss());
        this.skipButton.setOnClickListener(view -> StartDialogStep3.this.dismiss());
    }

    private void bindViews() {
        this.titleTextView = findViewById(R.id.title_textview);
        this.bulletTextView1 = findViewById(R.id.bullet_text_1);
        this.bulletTextView2 = findViewById(R.id.bullet_text_2);
        this.bulletTextView3 = findViewById(R.id.bullet_text_3);
        this.continueButton = findViewById(R.id.continueButton);
        this.skipButton = findViewById(R.id.skipButton);
    }

    /**
     * When the device language is not "en", dismissing leads on to the language chooser. Below
     * API 30, if the external storage permission has not been granted, it requests that permission
     * instead, so the chooser does not open on this dismiss.
     */
    public void dismiss() {
        // The dialog is closed first, so the chooser or the permission prompt opens with this
        // dialog already gone.
        super.dismiss();
        if (!Locale.getDefault().getLanguage().equals("en")) {
            // From API 30 on, the permission check is skipped and the chooser always opens for a
            // non-English device.
            if (PermissionManager.checktExternalStoragePermission(getContext()) || Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                GaltatraFrameActivity.getActivity().showLanguageChooserDialog(false);
            } else {
                PermissionManager.requestExternalStoragePermission(GaltatraFrameActivity.getActivity());
            }
        }
    }
}
