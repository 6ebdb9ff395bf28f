/*
 * Second onboarding dialog, which collects the user's email either typed into a field or read from
 * a Facebook login, then moves on to the third step. On creation it registers itself with the
 * frame activity through setFacebookCallback and removes itself again in dismiss. onActivityResult
 * hands the login result to the CallbackManager, which delivers it to the callback that
 * loginWithFacebook registered. Skip, a valid typed email, a successful Facebook read, a failed
 * email parse and a Facebook error each lead to step three. A Facebook cancel or a failed profile
 * request leaves this dialog open.
 */
package com.galtatra.ui.onboarding;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.galtatra.GaltaTraApplication;
import com.galtatra.GaltatraFrameActivity;
import com.galtatra.R;
import com.galtatra.utils.AlertUtil;
import com.galtatra.utils.LSFontUtil;
import com.galtatra.utils.LSUserHandlerUtil;
import com.galtatra.utils.Logger;

import java.util.Arrays;

import org.json.JSONException;

public class StartDialogStep2 extends AppCompatDialog {
    private static final String TAG = "StartDialogStep2";
    private TextView mainTextView;
    private TextView descriptionTextView;
    private Button continueButton;
    private Button skipButton;
    private EditText emailTv;
    private TextView smallTextView;
    private Button loginButton;
    /**
     * Created in initView and used both when registering the login callback and when forwarding
     * activity results.
     */
    private CallbackManager callbackManager;

    public StartDialogStep2(Context context) {
        super(context);
        initView();
    }

    public StartDialogStep2(Context context, int theme) {
        super(context, theme);
        initView();
    }

    protected StartDialogStep2(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        initView();
    }

    private void initView() {
        // Registration comes first so that a login started from this dialog can return its result
        // through onActivityResult.
        GaltatraFrameActivity.getActivity().setFacebookCallback(this);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.start_dialog_step2);
        bindViews();
        this.setCancelable(false);
        Typeface tf = LSFontUtil.getFontFromRes(R.raw.comfortaa_bold);
        mainTextView.setTypeface(tf);
        descriptionTextView.setTypeface(tf);
        continueButton.setTypeface(tf);
        emailTv.setTypeface(tf);
        skipButton.setTypeface(tf);
        smallTextView.setTypeface(tf);
        loginButton.setTypeface(tf);

        continueButton.setOnClickListener(view -> {
            // A failed validation marks the field with the error border; the text watcher below
            // clears it on the next edit.
            if (LSUserHandlerUtil.validate(emailTv.getText().toString())) {
                LSUserHandlerUtil.saveUserEmail(emailTv.getText().toString());
                goToStep3();
            } else {
                emailTv.setBackgroundResource(R.drawable.error_border);
            }
        });

        String onboardingMoreThanText = getContext().getString(R.string.onboarding_morethan);
        Spannable spannable = new SpannableString(onboardingMoreThanText);
        // Only the first "85%" is coloured, and only if the localized string contains it. The end
        // is percentStart + 3, the length of "85%".
        int percentStart = onboardingMoreThanText.indexOf("85%");
        if (percentStart >= 0) {
            spannable.setSpan(new ForegroundColorSpan(descriptionTextView.getContext().getResources().getColor(R.color.openingLayoutPercentColor)), percentStart, percentStart + 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        descriptionTextView.setText(spannable);

        emailTv.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit replaces the error border with the normal background colour, so the
                // error shows only until the user types again.
                StartDialogStep2.this.emailTv.setBackgroundColor(GaltatraFrameActivity.getActivity().getResources().getColor(R.color.openingLayoutEditTextBG));
            }
        });
        // Skip shows step three only if the frame activity is still running, so no dialog is
        // attached to an activity that is finishing.
        skipButton.setOnClickListener(view -> {
            StartDialogStep2.this.dismiss();
            if (!GaltatraFrameActivity.getActivity().isFinishing()) {
                new StartDialogStep3(GaltatraFrameActivity.getActivity(), R.style.NoActionbarDialog).show();
            }
        });
        this.callbackManager = CallbackManager.Factory.create();
        loginButton.setOnClickListener(view -> StartDialogStep2.this.loginWithFacebook());
    }

    private void bindViews() {
        this.mainTextView = findViewById(R.id.mainTextView);
        this.descriptionTextView = findViewById(R.id.descriptionTextView);
        this.continueButton = findViewById(R.id.continueButton);
        this.skipButton = findViewById(R.id.skipButton);
        this.emailTv = findViewById(R.id.emailTextView);
        this.smallTextView = findViewById(R.id.smallTextView);
        this.loginButton = findViewById(R.id.fb_login_button);
    }

    /**
     * Builds step three on the frame activity before dismissing this dialog; if showing it throws
     * BadTokenException, the exception is caught and nothing more is done.
     */
    private void goToStep3() {
        try {
            StartDialogStep3 step3 = new StartDialogStep3(GaltatraFrameActivity.getActivity(), R.style.NoActionbarDialog);
            StartDialogStep2.this.dismiss();
            step3.show();
        } catch (WindowManager.BadTokenException e) {
        }
    }

    /**
     * Clears the activity's reference to this dialog before closing it, so later activity results
     * are not routed here.
     */
    public void dismiss() {
        GaltatraFrameActivity.getActivity().setFacebookCallback(null);
        super.dismiss();
    }

    /**
     * Only a dialog still registered through setFacebookCallback can receive results here.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        this.callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Starts a read-permission login for the profile and email, then registers the callback on
     * this dialog's CallbackManager that handles the result.
     */
    private void loginWithFacebook() {
        LoginManager.getInstance().logInWithReadPermissions(GaltatraFrameActivity.getActivity(), Arrays.asList("public_profile", "email"));
        LoginManager.getInstance().registerCallback(this.callbackManager, new FacebookCallback<LoginResult>() {
            public void onSuccess(LoginResult loginResult) {
                GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), (object, response) -> {
                    // A failed profile request returns before the try block, so its finally block
                    // does not run: the session stays logged in and the dialog stays open.
                    if (response.getError() != null) {
                        Logger.error("StartDialogStep2", "FB me request error: " + response.getError().getErrorMessage());
                        AlertUtil.showError(GaltaTraApplication.getContext().getResources().getString(R.string.error), GaltaTraApplication.getContext().getResources().getString(R.string.onboarding_facebookloginfailed), GaltaTraApplication.getContext());
                        return;
                    }
                    try {
                        Logger.log("StartDialogStep2", "email response: " + response.toString());
                        // Throws JSONException when the response has no email field, for example
                        // when the user refused the email permission.
                        LSUserHandlerUtil.saveUserEmail(object.getString("email"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // The error alert is posted to the UI thread and skipped if the activity
                        // is finishing.
                        if (!GaltatraFrameActivity.getActivity().isFinishing()) {
                            GaltatraFrameActivity.getActivity().runOnUiThread(() -> AlertUtil.showError(GaltaTraApplication.getContext().getResources().getString(R.string.error), GaltatraFrameActivity.getActivity().getResources().getString(R.string.onboarding_facebookloginfailed), GaltatraFrameActivity.getActivity()));
                        }
                    } finally {
                        // Runs after a saved email and after a parse error alike, so step three
                        // follows both outcomes and the Facebook session is always ended here.
                        LoginManager.getInstance().logOut();
                        StartDialogStep2.this.goToStep3();
                    }
                });
                Bundle parameters = new Bundle();
                // The email field has to be requested explicitly for the graph response to contain
                // it.
                parameters.putString("fields", "id,name,email");
                request.setParameters(parameters);
                request.executeAsync();
            }

            // A cancelled login only logs, leaving the user on this dialog to try again, type an
            // email or skip.
            public void onCancel() {
                Logger.log("StartDialogStep2", "FB On cancel");
            }

            public void onError(FacebookException exception) {
                Logger.error("StartDialogStep2", exception.toString());
                // A login error is logged and onboarding moves on to step three without an email.
                StartDialogStep2.this.goToStep3();
            }
        });
    }
}
