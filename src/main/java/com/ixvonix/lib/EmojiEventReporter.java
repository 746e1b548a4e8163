/*
 * Sends an analytics event whose label is a JSON string describing the device, the app version and
 * locale, and one emoji name; logEmojiEvent builds that object fresh on each call and passes its
 * text to AnalyticsTracker.sendEvent.
 */
package com.ixvonix.lib;

import android.content.Context;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

public class EmojiEventReporter {

    private static JSONObject buildDeviceInfo(Context context, String emojiName) {
        JSONObject deviceInfo = new JSONObject();
        try {
            deviceInfo.put("device", Build.DEVICE);
            deviceInfo.put("version_code", AppUtils.getVersionCode(context));
            deviceInfo.put("version_name", AppUtils.getVersionName(context));
            deviceInfo.put("os_version", Build.VERSION.SDK_INT);
            deviceInfo.put("language", AppUtils.getLocaleString());
            deviceInfo.put("model", Build.MODEL);
            deviceInfo.put("cpu_abi", Build.CPU_ABI);
            deviceInfo.put("cpu_abi2", Build.CPU_ABI2);
            deviceInfo.put("emoji_name", emojiName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return deviceInfo;
    }

    public static void logEmojiEvent(Context context, String category, String event, String emojiName) {
        AnalyticsTracker.sendEvent(category, event, buildDeviceInfo(context, emojiName).toString());
    }
}
