// Replacement for the clean-window library's settings: its one setting, kept in SharedPreferences.
package com.obtetix.lib.cw;

import android.content.Context;
import android.content.SharedPreferences;

public class CWConfig {

    public static final String KEY_SHOW_CLEAN_WINDOW = "show_clean_window";

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("clean_window", Context.MODE_PRIVATE);
    }

    public static boolean getShowCleanWindow(Context context, boolean defValue) {
        return getPreferences(context).getBoolean(KEY_SHOW_CLEAN_WINDOW, defValue);
    }
}
