/*
 * Unlike real comScore, setLabel and setAppContext store nothing here.
 */
package com.comscore.analytics;

import android.content.Context;

import java.util.HashMap;

/** Stand-in for comScore analytics: accepts the calls and sends nothing. */
public class comScore {

    public static void setAppContext(Context context) {
    }

    public static void setLabel(String name, String value) {
    }

    public static void view(HashMap<String, String> labels) {
    }

    public static void onEnterForeground() {
    }

    public static void onExitForeground() {
    }

    public static void onUxActive() {
    }

    public static void onUxInactive() {
    }
}
