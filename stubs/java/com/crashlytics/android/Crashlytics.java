package com.crashlytics.android;

import android.content.Context;

/** Stand-in for Crashlytics: start accepts the call and does nothing. */
public class Crashlytics {

    public static void start(Context context) {
    }
}
