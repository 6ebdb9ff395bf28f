/*
 * Builds a NotificationChannel from an id, name and importance; the constructor requires API 26.
 */
package com.galtatra.ui;

import android.app.NotificationChannel;

public final class NotificationChannelFactory {
    public static NotificationChannel create(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
