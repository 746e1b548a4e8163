/*
 * Static wrappers over android.util.Log and Toast; d and debug both log at debug level, e and
 * error both at error level. log accepts either a tag string or any object, whose class name
 * becomes the tag.
 */
package com.ixvonix.lib;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

/**
 * The app's one log helper. {@link #log(Object, String)} takes a tag or the object that logs.
 */
public class Logger {

    public static void log(Object source, String msg) {
        // A String source is the tag itself; any other object gives its class's simple name, so a
        // null source throws NullPointerException.
        Log.d(source instanceof String ? (String) source : source.getClass().getSimpleName(), msg);
    }

    public static void toast(Context context, String msg) {
        // LENGTH_SHORT toast.
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void verbose(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
