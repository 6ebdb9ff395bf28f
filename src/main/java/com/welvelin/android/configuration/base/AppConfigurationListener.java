package com.welvelin.android.configuration.base;

/**
 * Listener interface to notify the callers about the result of AppConfig check
 *
 * @param <T> the type of the result
 */
public interface AppConfigurationListener<T> {

  /**
   * Called when check result is available
   *
   * @param t the result of the check
   */
  void onResultAvailable(T t);

}
