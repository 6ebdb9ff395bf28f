package com.welvelin.android.configuration.appconfig;

import com.welvelin.android.configuration.base.AppConfigurationReason;

import java.util.Map;

/**
 * The result of an AppConfig check: its reason, the backend's message and the parameters by
 * section ("system", "app").
 */
public class AppConfigResult {

  private final AppConfigurationReason reason;
  private final String message;
  private final Map<String, Map<String, Object>> parameters;

  /**
   * Package-private, so only the appconfig package creates results. The map is kept as passed in,
   * not copied.
   */
  AppConfigResult(final AppConfigurationReason reason, final String message, final Map<String, Map<String, Object>> parameters) {
    this.reason = reason;
    this.message = message;
    this.parameters = parameters;
  }

  public AppConfigurationReason getReason() {
    return reason;
  }

  public String getMessage() {
    return message;
  }

  public Map<String, Map<String, Object>> getParameters() {
    // Returns the stored map itself, so a caller's changes to it are visible to every other
    // holder.
    return parameters;
  }
}
