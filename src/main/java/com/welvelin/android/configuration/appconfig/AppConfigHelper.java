package com.welvelin.android.configuration.appconfig;

import android.content.Context;

import com.welvelin.android.configuration.base.AppConfigurationReason;
import com.welvelin.android.utility.FileUtils;
import com.welvelin.android.utility.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Response;

/**
 * Helper class to process AppConfig response.
 */
class AppConfigHelper {

  /**
   * AppConfig message header constant. If this message is set in the response header, it will be added to returned {@link AppConfigResult}
   * as info or error reason
   */
  private static final String HEADER_APP_CONFIG_MESSAGE = "appconfig-message";

  /**
   * The saved parameter file name
   */
  private static final String PARAMETER_FILE_NAME = "appconfigparameters";
  /**
   * The singleton instance of the {@link AppConfigHelper}
   */
  private static AppConfigHelper configHelper;

  /**
   * Private default constructor
   */
  private AppConfigHelper() {

  }

  /**
   * Gets the singleton instance of the class
   *
   * @return the {@link AppConfigHelper}
   */
  static AppConfigHelper getInstance() {
    if (configHelper == null) {
      configHelper = new AppConfigHelper();
    }
    return configHelper;
  }

  /**
   * Parses the provided {@link Response}
   *
   * @param context the {@link Context}
   * @param response the {@link Response} of a AppConfig backend check
   * @return the {@link AppConfigResult} according to the result code from response
   * @throws IOException if reading the response body fails
   */
  AppConfigResult parseAppConfigResponse(final Context context, final Response response) throws IOException {
    final int code = getResponseCode(response);
    // Null when the header is absent; the message then stays null in the result for the known
    // response codes.
    final String message = response.header(HEADER_APP_CONFIG_MESSAGE) != null ? response.header(HEADER_APP_CONFIG_MESSAGE) : null;

    switch (code) {
      case HttpURLConnection.HTTP_OK:

        // The body stream is read to a string and parsed; only on success is the new map saved and
        // returned as UPDATE.
        final InputStream in = response.body() != null ? response.body().byteStream() : null;

        if (in != null) {
          final String jsonString = IOUtils.convertInputStreamToString(in);
          final Map<String, Map<String, Object>> parameters = AppConfigJsonHelper.getInstance().parseJson(jsonString);
          if (parameters != null) {
            // Saved before returning so later NO_UPDATE, NO_CONTENT and ERROR results can fall back
            // to these parameters.
            FileUtils.saveObjectToFile(context, PARAMETER_FILE_NAME, parameters);
            return new AppConfigResult(AppConfigurationReason.UPDATE, message, parameters);
          }
        }
        // Reached for a 200 with no body or with one that doesn't parse, ending in the generic
        // ERROR result below.
        break;

      case HttpURLConnection.HTTP_NOT_MODIFIED:
        return new AppConfigResult(AppConfigurationReason.NO_UPDATE, message, loadParameters(context));

      case HttpURLConnection.HTTP_NO_CONTENT:
        return new AppConfigResult(AppConfigurationReason.NO_CONTENT, message, loadParameters(context));

      case HttpURLConnection.HTTP_BAD_REQUEST:
      case HttpURLConnection.HTTP_NOT_FOUND:
        return new AppConfigResult(AppConfigurationReason.ERROR, message, loadParameters(context));

      default:
        return new AppConfigResult(AppConfigurationReason.ERROR, "Unknown response code. Response code: " + code + ", message: " + response.message(), loadParameters(context));
    }

    return new AppConfigResult(AppConfigurationReason.ERROR, "Unknown problem. Response code: " + code + ", message: " + response.message(), loadParameters(context));
  }

  private int getResponseCode(final Response response) {
    final int code;

    // The network code is preferred, so a conditional request answered 304 by the server reports
    // NOT_MODIFIED even though the overall response is a cached 200.
    if (response.networkResponse() != null) {
      code = response.networkResponse().code();
    } else if (response.cacheResponse() != null && response.cacheResponse().code() == HttpURLConnection.HTTP_OK) {
      // A response served purely from a valid 200 cache entry is treated as not modified, since no
      // new data came from the backend.
      code = HttpURLConnection.HTTP_NOT_MODIFIED;
    } else {
      code = response.code();
    }
    return code;
  }

  /**
   * Loads the saved parameters for AppConfig
   *
   * @param context the {@link Context}
   * @return a {@link Map} of the current parameters
   */
  Map<String, Map<String, Object>> loadParameters(final Context context) {
    // The file is expected to hold the map written by parseAppConfigResponse.
    final Map<String, Map<String, Object>> parameters = FileUtils.readObjectFromFile(context, PARAMETER_FILE_NAME);

    // A missing or unreadable file gives an empty map, never null.
    return parameters == null ? new HashMap<String, Map<String, Object>>() : parameters;
  }

}
