/*
 * Wraps android.util.Log with per-category gating. Each call first asks its DpsLogCategory whether
 * it is enabled and uses that category's tag, then builds the text from printf-style arguments
 * through createFormattedString. Debug and verbose calls test the category but emit nothing.
 * Error, info, warning and wtf calls go to Logcat, and toast also shows the text in a long Toast
 * built with the application context.
 */
package com.solvilia.dpstips.native_.debug.log;

import android.util.Log;
import android.widget.Toast;

import com.solvilia.dpstips.native_.MainApplication;

import java.util.Locale;

/**
 * Logging class.
 */
public final class DpsLog {
    private DpsLog() {
    }

    /**
     * Debug log (output is disabled)
     */
    public static void d(DpsLogCategory category, String msg, Object... items) {
        if (category.isEnabled()) {
        }
    }

    public static void d(DpsLogCategory category, Throwable throwable, String msg, Object... items) {
        if (category.isEnabled()) {
        }
    }

    /**
     * Error log
     */
    public static void e(DpsLogCategory category, String msg, Object... items) {
        if (category.isEnabled()) {
            Log.e(category.getTag(), createFormattedString(msg, items));
        }
    }

    public static void e(DpsLogCategory category, Throwable throwable) {
        if (category.isEnabled()) {
            // Logs only the throwable, with an empty message.
            Log.e(category.getTag(), "", throwable);
        }
    }

    /**
     * Error w/ throwable log
     */
    public static void e(DpsLogCategory category, Throwable throwable, String msg, Object... items) {
        if (category.isEnabled()) {
            Log.e(category.getTag(), createFormattedString(msg, items), throwable);
        }
    }

    /**
     * Info log
     */
    public static void i(DpsLogCategory category, String msg, Object... items) {
        if (category.isEnabled()) {
            Log.i(category.getTag(), createFormattedString(msg, items));
        }
    }

    public static void i(DpsLogCategory category, Throwable throwable, String msg, Object... items) {
        if (category.isEnabled()) {
            Log.i(category.getTag(), createFormattedString(msg, items), throwable);
        }
    }

    /**
     * Verbose log (output is disabled)
     */
    public static void v(DpsLogCategory category, String msg, Object... items) {
        if (category.isEnabled()) {
        }
    }

    public static void v(DpsLogCategory category, Throwable throwable, String msg, Object... items) {
        if (category.isEnabled()) {
        }
    }

    /**
     * Warning log
     */
    public static void w(DpsLogCategory category, String msg, Object... items) {
        if (category.isEnabled()) {
            Log.w(category.getTag(), createFormattedString(msg, items));
        }
    }

    public static void w(DpsLogCategory category, Throwable throwable) {
        if (category.isEnabled()) {
            Log.w(category.getTag(), throwable);
        }
    }

    public static void w(DpsLogCategory category, Throwable throwable, String msg, Object... items) {
        if (category.isEnabled()) {
            Log.w(category.getTag(), createFormattedString(msg, items), throwable);
        }
    }

    /**
     * WTF Log
     */
    public static void wtf(DpsLogCategory category, String msg, Object... items) {
        if (category.isEnabled()) {
            Log.wtf(category.getTag(), createFormattedString(msg, items));
        }
    }

    public static void wtf(DpsLogCategory category, Throwable throwable, String msg, Object... items) {
        if (category.isEnabled()) {
            Log.wtf(category.getTag(), createFormattedString(msg, items), throwable);
        }
    }

    /**
     * Logs the message as a warning and shows it in a Toast popup
     */
    public static void toast(DpsLogCategory category, String msg, Object... items) {
        // Unlike the other methods, toast checks for a null category instead of dereferencing it.
        if (category != null && category.isEnabled()) {
            String finalMsg = null;

            if (msg != null) {
                finalMsg = createFormattedString(msg, items);
            }

            // finalMsg is null only when msg was null, because formatting always returns a string.
            // A null msg therefore produces neither a log line nor a toast.
            if (finalMsg != null) {
                Log.w(category.getTag(), finalMsg);

                // We need an app context. Hence, the hack to grab the MainApplication
                Toast.makeText(MainApplication.getAppContext(), finalMsg, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Formats with Locale.US so output does not follow the device locale; for example, %.1f with
     * 1.5 gives 1.5 rather than 1,5.
     */
    private static String createFormattedString(String msg, Object... items) {
        String finalMessage;

        try {
            finalMessage = String.format(Locale.US, msg, items);
        } catch (Exception e) {
            finalMessage = e.toString();
        }

        return finalMessage;
    }
}
