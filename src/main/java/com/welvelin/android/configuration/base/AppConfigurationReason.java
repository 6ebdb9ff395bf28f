package com.welvelin.android.configuration.base;

/**
 * The AppConfig result reason
 */
public enum AppConfigurationReason {

  /**
   * If process finished with unrecoverable state
   */
  ERROR,

  /**
   * If no action is needed
   */
  NO_UPDATE,

  /**
   * Backend responded with empty result
   */
  NO_CONTENT,

  /**
   * If there was an update on the parameters
   */
  UPDATE

}
