/*
 * Stand-in for Adobe Pass's log helper: forwards to android.util.Log.
 */
package com.adobe.adobepass.accessenabler.utils;

public class Log {

    public static void i(String tag, String message) {
        android.util.Log.i(tag, message);
    }
}
