/*
 * Builds a one-line, readable summary of device memory from ActivityManager.MemoryInfo, with sizes
 * formatted for display and the used share as a whole percentage. It returns a fixed message when
 * the activity service is unavailable.
 */
package com.galtatra.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.text.format.Formatter;

import com.galtatra.GaltaTraApplication;

public class MemoryUtil {
    public static String getMemoryLogString() {
        Context context = GaltaTraApplication.getContext();

        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            activityManager.getMemoryInfo(mi);

            long totalMemory = mi.totalMem;
            long availableMemory = mi.availMem;
            long usedMemory = totalMemory - availableMemory;

            // Multiplying by 100 before the integer division keeps whole-percent precision: 3 GB
            // used of 4 GB gives 75, and fractions are truncated, not rounded.
            long percentUsed = 100 * usedMemory / totalMemory;

            return "total: " + Formatter.formatFileSize(context, totalMemory) +
                    " free: " + Formatter.formatFileSize(context, availableMemory) +
                    " used: " + Formatter.formatFileSize(context, usedMemory) + "( " + percentUsed + " % )";
        } else {
            return "No memory info";
        }
    }
}
