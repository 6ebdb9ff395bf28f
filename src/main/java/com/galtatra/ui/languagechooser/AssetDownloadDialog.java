/*
 * Shows a full-screen dialog that the user cannot cancel, with a percentage label and a progress
 * bar for an asset download, and keeps the screen on. A caller can hand over progress at any time
 * through setDownloadProgress. Before the view exists the value is only stored and then shown when
 * onViewCreated runs. Afterwards the refresh is posted to run on the label's UI thread.
 */
package com.galtatra.ui.languagechooser;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.galtatra.R;
import com.galtatra.utils.Logger;
import com.galtatra.utils.filedownloader.DownloadProgress;

import java.util.Locale;

public class AssetDownloadDialog extends DialogFragment  {

	private TextView currentProgressHolder;
	private ProgressBar currentProgressBar;
	private DownloadProgress downloadProgress;
	private Activity activity;

	public AssetDownloadDialog() {
	}

	public AssetDownloadDialog(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setStyle(STYLE_NORMAL, R.style.FullScreenDialog);
		setCancelable(false);
		// The keep-screen-on flag goes on the host activity's window, not on the dialog's.
		requireActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.dialog_asset_download, container, false);
	}

	private BroadcastReceiver screenLockReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Logger.error("screenLockReceiver", "screen locked");
			// Runs on the UI thread through the stored activity, and dismissing with state loss
			// allowed lets the dismissal go through even after the activity has saved its state.
			activity.runOnUiThread(() -> AssetDownloadDialog.this.dismissAllowingStateLoss());
		}
	};

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		currentProgressHolder = view.findViewById(R.id.current_progress_holder);
		currentProgressBar = view.findViewById(R.id.progress);
		currentProgressBar.getProgressDrawable().setColorFilter(ContextCompat.getColor(view.getContext(), R.color.download_progesss_color), PorterDuff.Mode.SRC_IN);

		updateProgress();
	}

	private void updateProgress() {
		// Skips the update until onViewCreated has found both views; a missing progress object
		// shows 0.
		if(currentProgressHolder == null ||  currentProgressBar == null) return;
		int progress = 0;
		if(downloadProgress !=null) {
			progress = downloadProgress.getProgress();
		}
		// A progress of 42 reads "42 %", since the doubled percent sign prints one literal percent
		// sign.
		currentProgressHolder.setText(String.format(Locale.getDefault(), "%d %%", progress));
		currentProgressBar.setProgress(progress);
	}

	public void setDownloadProgress(DownloadProgress progress) {
		this.downloadProgress = progress;
		if(currentProgressHolder ==null) return;
		currentProgressHolder.post(this::updateProgress);
	}
}
