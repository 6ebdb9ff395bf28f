/*
 * Presents a full-screen dialog listing languages in a two-column grid and carries out the user's
 * choice: switching the learning language, starting an asset download, or deleting downloaded
 * assets after confirmation. All setup lives in initLayout, which every constructor and refresh
 * call. A refresh rebuilds the content view and adapter from scratch, so the list reflects deleted
 * files. The constructor's context is cast to Activity, and for downloads to BaseActivity, so it
 * must be such an activity.
 */
package com.galtatra.ui.languagechooser;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galtatra.GaltaTraActivity;
import com.galtatra.GaltaTraApplication;
import com.galtatra.GaltatraFrameActivity;
import com.galtatra.R;
import com.galtatra.ui.BaseActivity;
import com.galtatra.utils.AlertUtil;
import com.galtatra.utils.FileUtil;
import com.galtatra.utils.Logger;
import com.galtatra.utils.NetworkUtil;

@SuppressWarnings("ConstantConditions")
public class LanguageChooserDialog extends AppCompatDialog {
    /**
     * Read by isInGaltatra and replaced on every refresh.
     */
    private Context context;

    private static final String TAG = "LanguageChooserDialog";

    public LanguageChooserDialog(Context context) {
        super(context);
        initLayout(context);
    }

    public LanguageChooserDialog(Context context, int theme) {
        super(context, theme);
        initLayout(context);
    }

    protected LanguageChooserDialog(Context context, boolean cancelable,
                                    OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        initLayout(context);
    }


    private void initLayout(Context context) {
        this.context = context;
        setContentView(R.layout.dialog_language_chooser);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        // The close button only dismisses the dialog and leaves the language unchanged.
        findViewById(R.id.closeButton).setOnClickListener(v -> dismiss());

        RecyclerView rv = findViewById(R.id.local_languages_rv);
        final LanguageItemAdapter adapter = new LanguageItemAdapter((Activity)context, new AdapterClickListener() {
            @Override
            public void changeLanguageClicked(Language lang) {
                // Picking the language already being learned does nothing, and the dialog stays
                // open.
                if (!GaltaTraApplication.localeManager.getLearningLanguage().equals(lang)){
                    Logger.log(TAG, "Change learning language to: " + lang.getLangCode());
                    GaltaTraApplication.localeManager.setLearningLanguage(lang);
                    dismiss();

                    // After the new language is stored, it finishes GaltaTraActivity when the
                    // dialog was opened from there, and otherwise restarts the frame activity with
                    // false.
                    if (isInGaltatra())
                        GaltaTraActivity.getActivity().finish();
                    else
                        GaltatraFrameActivity.getActivity().restart(false);
                }
            }

            @Override
            public void downloadLanguageClicked(Language lang) {
                // Without a network the user sees an error and no download starts.
                if (!NetworkUtil.isNetworkAvailable(context)) {
                    AlertUtil.showError(context.getString(R.string.nointernet_title), context.getString(R.string.nointernet_assets), context);
                } else {
                    ((BaseActivity) context).startAssetDownload(lang.getAssetCode());
                }
            }

            @Override
            public void deleteLanguageClicked(Language lang) {
                AlertUtil.showQuestion(context, context.getString(R.string.warning), context.getString(R.string.delete_language_asset),
                    (dialog, which) -> {
                        FileUtil.deleteLanguage(context, lang.getAssetCode());
                        // Rebuilds the list in this same dialog once the files for that asset code
                        // are removed.
                        refresh(context);
                    },
                    (dialog, which) -> dialog.dismiss());
            }
        });
        rv.setAdapter(adapter);
        // Two columns, with the span lookup below letting the adapter's separator take a whole
        // row. For example, with the separator at position 3, item 2 sits alone, the separator
        // moves to the next row and item 4 starts the row after it.
        GridLayoutManager layoutManager = new GridLayoutManager(context, 2);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (position == adapter.getSeparatorPosition()) {
                    return 2;
                } else {
                    return 1;
                }
            }
        });
        rv.setLayoutManager(layoutManager);

        setCancelable(true);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    public void refresh(Context context) {
        initLayout(context);
    }

    private BroadcastReceiver screenLockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.log("screenLockReceiver", "screen locked");
            dismiss();
        }
    };

    private boolean isInGaltatra() {
        return (context instanceof GaltaTraActivity);
    }
}
