// Stand-in for the Crashlytics native crash-reporting kit: does nothing.
package com.crashlytics.android.ndk;

public class CrashlyticsNdk {
}
