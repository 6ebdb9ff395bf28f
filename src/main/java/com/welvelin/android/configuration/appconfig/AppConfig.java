package com.welvelin.android.configuration.appconfig;

import android.content.Context;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.welvelin.android.configuration.base.AppConfigurationHttpClient;
import com.welvelin.android.configuration.base.AppConfigurationListener;
import com.welvelin.android.configuration.base.AppConfigurationReason;
import com.welvelin.android.utility.AppUtils;
import com.welvelin.android.utility.logger.Logger;
import com.welvelin.android.utility.logger.Logger.LogType;

import java.util.concurrent.ExecutionException;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Main access point to initiate the AppConfig usage.
 */
public class AppConfig {

  /**
   * AppConfig Backend host url.
   */
  private static final String APP_CONFIG_BACKEND_URL = "https://appservices.configbackend.example/appconfig/api/config/v2/appId/%s/appVersion/%s/releaseType/%s";

  /**
   * The singleton instance
   */
  private static AppConfig instance;

  /**
   * Empty default constructor
   */
  private AppConfig() {

  }

  /**
   * Gets the singleton instance of the class
   *
   * @return the {@link AppConfig}
   */
  public static AppConfig getInstance() {
    // Lazy creation without synchronization; two threads calling this at once can each build a
    // separate instance, which is harmless only because the class holds no state.
    if (instance == null) {
      instance = new AppConfig();
    }
    return instance;
  }

  /**
   * Starts a check to AppConfig Backend.
   *
   * @param context the {@link Context}
   * @param appId the appId in AppConfig Backend
   * @param releaseType the release type in AppConfig backend
   * @param appConfigResultListener the {@link AppConfigurationListener} which will be notified after the execution completed
   */
  public void check(final Context context, final String appId, final String releaseType, final AppConfigurationListener<AppConfigResult> appConfigResultListener) {
    // Returns at once; the listener is called later on the main thread from onPostExecute, and a
    // null listener means the result is only logged as omitted.
    new AppConfigCheckTask(appId, releaseType, appConfigResultListener).execute(context);
  }

  /**
   * Performs a synchronous check to AppConfig Backend.
   *
   * @param context the {@link Context}
   * @param appId the appId in AppConfig Backend
   * @param releaseType the release type in AppConfig backend
   * @return the {@link AppConfigResult}
   * @throws InterruptedException facing exception during execution
   */
  public AppConfigResult check(final Context context, final String appId, final String releaseType) throws InterruptedException {
    AppConfigResult result = null;

    try {
      // get() blocks the calling thread until the background task finishes, so this overload must
      // not run on the main thread or the task's completion step can never be delivered.
      result = new AppConfigCheckTask(appId, releaseType, null).execute(context).get();
    } catch (final InterruptedException e) {
      Logger.log(LogType.ERROR, "Failed to execute AppConfig check.", e);
      // Rethrown so the caller still sees the interrupt; an ExecutionException is swallowed
      // instead and the method returns null.
      throw e;
    } catch (final ExecutionException e) {
      Logger.log(LogType.ERROR, "Failed to execute AppConfig check.", e);
    }

    // Null only when the task itself failed; backend and network errors arrive as an ERROR result
    // instead.
    return result;
  }

  /**
   * Execute check request to AppConfig backend
   *
   * @param context the {@link Context}
   * @param appId the appId in AppConfig Backend
   * @param releaseType the release type in AppConfig backend
   * @return the {@link AppConfigResult} of check request
   */
  AppConfigResult getAppConfigResult(final Context context, final String appId, final String releaseType) {
    AppConfigResult result = null;

    try {
      final String appConfigUrl = getAppConfigUrl(context, appId, releaseType);
      final Request request = getAppConfigRequest(appConfigUrl);
      final Response response = FirebasePerfOkHttpClient.execute(AppConfigurationHttpClient.getHttpClient(context).newCall(request));
      result = AppConfigHelper.getInstance().parseAppConfigResponse(context, response);
    } catch (final Exception e) {
      Logger.log(LogType.ERROR, "Failed to get AppConfig result", e);
      result = new AppConfigResult(AppConfigurationReason.ERROR, e.getMessage(), AppConfigHelper.getInstance().loadParameters(context));
    }

    return result;
  }

  /**
   * The app version comes from the installed package, so each release asks the backend for its own
   * configuration.
   */
  private String getAppConfigUrl(final Context context, final String appId, final String releaseType) {
    String appVersion = AppUtils.getApplicationVersion(context);
    // The values are inserted unescaped in the order appId, appVersion, releaseType; a slash in
    // any of them changes the path.
    return String.format(APP_CONFIG_BACKEND_URL, appId, appVersion, releaseType);
  }

  private Request getAppConfigRequest(final String url) {
    return new Request.Builder().url(url).build();
  }
}
