// Replacement for the clean-window library's settings writer (see CWConfig).
package com.obtetix.lib.cw.manager;

import android.content.Context;

import com.obtetix.lib.cw.CWConfig;

public class CWSettingsManager {

    public static void updateCleanWindowSetting(Context context, boolean show) {
        CWConfig.getPreferences(context).edit().putBoolean(CWConfig.KEY_SHOW_CLEAN_WINDOW, show).apply();
    }
}
