package com.welvelin.android.configuration.appconfig;

import android.content.Context;
import android.os.AsyncTask;

import com.welvelin.android.configuration.base.AppConfigurationListener;
import com.welvelin.android.utility.logger.Logger;
import com.welvelin.android.utility.logger.Logger.LogType;

/**
 * {@link AsyncTask} that executes AppConfig check
 */
class AppConfigCheckTask extends AsyncTask<Context, Void, AppConfigResult> {

  /**
   * the appId in AppConfig Backend
   */
  private String appId;
  /**
   * the release type in AppConfig backend
   */
  private String releaseType;
  /**
   * {@link AppConfigurationListener} that was provided for getting notification on the result of check.
   */
  private AppConfigurationListener<AppConfigResult> appConfigResultListener;

  /**
   * Default {@link AppConfigCheckTask} constructor
   *
   * @param appId the appId in AppConfig Backend
   * @param releaseType the releaseType in AppConfig Backend
   * @param appConfigResultListener the {@link AppConfigurationListener} that will be notified on the result of the check.
   */
  AppConfigCheckTask(final String appId, final String releaseType, final AppConfigurationListener<AppConfigResult> appConfigResultListener) {
    this.appId = appId;
    this.releaseType = releaseType;
    this.appConfigResultListener = appConfigResultListener;
  }

  @Override
  protected AppConfigResult doInBackground(final Context... params) {
    // Only the first Context passed to execute is used; execute must be given at least one.
    return AppConfig.getInstance().getAppConfigResult(params[0], appId, releaseType);
  }

  @Override
  protected void onPostExecute(final AppConfigResult result) {
    super.onPostExecute(result);

    // The synchronous check passes a null listener and reads the result through get(), so this
    // branch is expected there.
    if (appConfigResultListener == null) {
      Logger.log(LogType.ERROR, "AppConfigurationListener is not provided for AppVersion Check, result will be omitted!");
    } else {
      appConfigResultListener.onResultAvailable(result);
    }
  }
}
