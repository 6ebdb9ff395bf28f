package com.welvelin.android.configuration.base;

import android.content.Context;

import java.io.File;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

/**
 * The one {@link OkHttpClient} of the configuration kit, with an HTTP cache in the app's cache
 * folder.
 */
public class AppConfigurationHttpClient {

  /**
   * 1024 * 1024 = 1 MiB of responses kept in the disk cache.
   */
  private static final long CACHE_SIZE = 1024 * 1024;

  private static OkHttpClient httpClient;

  /**
   * Synchronized, so two threads cannot build two clients over the same cache folder. The first
   * caller's context picks the folder; later contexts are ignored.
   */
  public static synchronized OkHttpClient getHttpClient(final Context context) {
    if (httpClient == null) {
      httpClient = new OkHttpClient.Builder()
          .cache(new Cache(new File(context.getCacheDir(), "appconfig"), CACHE_SIZE))
          .build();
    }
    return httpClient;
  }
}
