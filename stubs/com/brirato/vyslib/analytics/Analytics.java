// Stand-in for the maker's library (vyslib): analytics events written to the Android log.
package com.brirato.vyslib.analytics;

import android.content.Context;
import android.util.Log;

public class Analytics {

    public class Tracker {
        public void setProperty(String name, String value) {
            log(Log.INFO, "Analytics", "property", name, value);
        }
    }

    public final Tracker tracker = new Tracker();
    private final boolean enabled;

    public Analytics(Context context, boolean enabled) {
        this.enabled = enabled;
    }

    public void logEvent(String tag, String name, Object value) { log(Log.INFO, tag, "event", name, value); }
    public void logEventDetail(String tag, String name, String detail) { log(Log.INFO, tag, "event", name, detail); }
    public void logInfo(String tag, String name, String value) { log(Log.INFO, tag, "info", name, value); }
    public void logChoice(String tag, String name, String value) { log(Log.INFO, tag, "choice", name, value); }
    public void logDetail(String tag, String name, String detail) { log(Log.INFO, tag, "detail", name, detail); }
    public void logValue(String name, String value) { log(Log.INFO, "Analytics", "value", name, value); }
    public void logError(String tag, String name, Object value) { log(Log.ERROR, tag, "error", name, value); }
    public void logErrorCode(String tag, String name, int code) { log(Log.ERROR, tag, "error", name, code); }
    public void logErrorDetail(String tag, String name, String detail) { log(Log.ERROR, tag, "error", name, detail); }

    private void log(int priority, String tag, String kind, String name, Object value) {
        if (enabled)
            Log.println(priority, tag, kind + " " + name + ": " + value);
    }
}
