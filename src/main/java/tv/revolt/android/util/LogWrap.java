/*
 * Every public method checks the static sLoggable switch first and then forwards to
 * android.util.Log. The methods without a tag pass the current stack to getCaller, and getTag
 * trims the class name of the frame it finds to its simple name. join builds the message from its
 * parts with single spaces.
 */
package tv.revolt.android.util;

import android.content.Intent;
import android.util.Log;

/**
 * Static wrapper of {@link Log} with one global on/off switch. Calls without a tag use the simple
 * name of the calling class as tag.
 */
public class LogWrap {

    private static boolean sLoggable = true;

    public static void setLoggable(boolean loggable) {
        sLoggable = loggable;
    }

    /**
     * Logs the calling method's name, followed by the given messages.
     */
    public static void l(String... msg) {
        if (sLoggable) {
            StackTraceElement caller = getCaller();
            Log.d(getTag(caller), join(caller.getMethodName() + "()", msg));
        }
    }

    public static void d(String tag, String... msg) {
        if (sLoggable) {
            Log.d(tag, join(null, msg));
        }
    }

    public static void w(String msg) {
        if (sLoggable) {
            Log.w(getTag(getCaller()), msg);
        }
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (sLoggable) {
            Log.d(getTag(getCaller()), "onActivityResult request " + requestCode + " result " + resultCode + " data " + data);
        }
    }

    /**
     * The first frame below LogWrap's own; the frames above it differ between VMs.
     */
    private static StackTraceElement getCaller() {
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        boolean inLogWrap = false;
        for (StackTraceElement element : stack) {
            boolean isLogWrap = LogWrap.class.getName().equals(element.getClassName());
            // Returns the first frame after a run of LogWrap frames. That skips getCaller and the
            // public method that called it, whatever VM frames come before them.
            if (inLogWrap && !isLogWrap) {
                return element;
            }
            inLogWrap |= isLogWrap;
        }
        // Reached only when no outside frame follows a LogWrap frame; the bottom frame of the
        // stack is then used.
        return stack[stack.length - 1];
    }

    private static String getTag(StackTraceElement caller) {
        String className = caller.getClassName();
        return className.substring(className.lastIndexOf('.') + 1);
    }

    private static String join(String first, String... msg) {
        StringBuilder builder = new StringBuilder(first == null ? "" : first);
        for (String part : msg) {
            // Puts one space between parts but none before the first when first is null. For
            // example, join(null, "a", "b") gives "a b" and join("f()", "a") gives "f() a".
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(part);
        }
        return builder.toString();
    }
}
