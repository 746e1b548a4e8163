/*
 * Wraps Firebase Analytics logging behind static helpers that each build a Bundle and log it under
 * an event name. logEvent takes any event name, logSimpleEvent attaches no parameters, logEditDone
 * always uses the edit_done name, and logOperation, logAd and logError all route through
 * logCategorizedEvent, which uses their category constant as the event name. No state is kept
 * between calls; the Firebase instance is fetched from the application context on every call. The
 * string constants are the event names, category names and parameter keys that callers pass in or
 * read back.
 */
package com.ixvonix.lib;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * 基于Firebase Analytics的事件统计
 */
public class EventLogger {

    public static final String WORKS_ORIGIN = "works_origin";

    public static final String ANIMATE_TEXT = "animate_text";
    //文字动画名称
    public static final String TEXT_ANIMATION_NAME = "text_animation_name";
    //错误信息
    public static final String ERROR_MSG = "error_msg";

    public static final String SHARE_VIDEO = "share_video";

    public static final String SAVE_VIDEO = "save_video";

    public static final String HAS_EDIT_VIDEO = "has_edit_video";

    public static final String LOGGED_IN = "logged_in";

    public static final String OPERATION = "operation";
    public static final String ADS = "ads";
    public static final String ERRORS = "errors";

    public static final String SELECT_EMOJI = "select_emoji";
    public static final String BEGIN_RECORD = "begin_record";
    public static final String GALLERY_OPEN = "gallery_open";
    public static final String GALLERY_SELECT = "gallery_select";
    public static final String OPEN_MAIN = "open_main";

    /**
     * 启动界面结束
     */
    public static final String SPLASH_FINISH = "splash_finish";

    //文字动画变化
    public static final String SWITCH_TEXT_ANIMATION = "switch_text_animation";
    public static final String EDIT_DONE = "edit_done";

    public static final String FROM_KIKA = "from_kika";

    public static final String VIDEO_PROCESS_ERROR = "video_process_error";

    public static final String EDIT_VIDEO = "edit_video";

    public static final String ENTER_COMMUNITY = "enter_community";

    public static final String UPLOAD_WORKS = "upload_works";

    //播放非本地作品
    public static final String PLAY_ONLINE_WORKS = "play_online_works";
    public static final String VIDEO_UPLOAD_ERROR = "video_upload_error";

    //进入表情商店
    public static final String ENTER_EMOJI_SHOP = "enter_emoji_shop";
    public static final String ONLINE_EMOJI_CLICK = "online_emoji_click";
    /**
     * Bundle key that logEvent and the categorized loggers always fill from their id argument.
     */
    public static final String EMOJI_ID = "emoji_id";

    public static final String SHARE_CHANNEL = "share_channel";

    public static final String NEED_SPLASH_AD = "need_splash_ad";

    public static final String AD_DISPLAYED = "ad_displayed";


    /**
     * 记录事件, 附带表情id和全部的Extra
     *
     * @param context
     * @param extra
     * @param event
     * @param id
     */
    public static void logEvent(Context context, Map<String, String> extra, String event, String id) {
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context.getApplicationContext());
        Bundle params = new Bundle();
        params.putString(EMOJI_ID, id);
        // A null extra map is allowed and leaves only the id in the bundle.
        if (null != extra) {
            Set<String> keys = extra.keySet();
            for (String key : keys) {
                // Extra entries are put after the id, so an extra key equal to emoji_id replaces
                // it; for example id 7 with extra {emoji_id=x} logs emoji_id=x.
                params.putString(key, extra.get(key));
            }
        }
        // If no Firebase instance is returned the event is dropped without any error.
        if (firebaseAnalytics != null) {
            firebaseAnalytics.logEvent(event, params);
        }

    }

    /**
     * Logs the event with an empty Bundle, so no parameters at all are attached.
     */
    public static void logSimpleEvent(Context context, String event) {

        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context.getApplicationContext());
        Bundle params = new Bundle();
        if (firebaseAnalytics != null) {
            firebaseAnalytics.logEvent(event, params);
        }

    }

    /**
     * Logs under the fixed edit_done name with only the entries of extra as parameters.
     */
    public static void logEditDone(Context context, LinkedHashMap<String, String> extra, String emojiId) {
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context.getApplicationContext());
        Bundle params = new Bundle();
        if (null != extra) {
            for (String key : extra.keySet()) {
                params.putString(key, extra.get(key));
            }
        }
        if (firebaseAnalytics != null) {
            firebaseAnalytics.logEvent(EDIT_DONE, params);
        }
    }

    /**
     * Only a LinkedHashMap is accepted here, unlike logEvent, which takes any Map.
     */
    public static void logOperation(Context context, LinkedHashMap<String, String> extra, String emojiId) {
        logCategorizedEvent(context, extra, OPERATION, emojiId, null);
    }

    public static void logAd(Context context, LinkedHashMap<String, String> extra, String emojiId) {
        logCategorizedEvent(context, extra, ADS, emojiId, null);
    }

    /**
     * Overload for operation events that carry nothing but the id.
     */
    public static void logOperation(Context context, String emojiId) {
        logCategorizedEvent(context, null, OPERATION, emojiId, null);
    }

    /**
     * Logs under the errors category; errorMsg is added under error_msg unless it is null.
     */
    public static void logError(Context context, LinkedHashMap<String, String> extra, String emojiId, String errorMsg) {
        logCategorizedEvent(context, extra, ERRORS, emojiId, errorMsg);
    }

    /**
     * Shared path for the categorized loggers: the event is logged under its category, with the
     * id, the error message when there is one, and each entry of extra as string parameters.
     */
    private static void logCategorizedEvent(Context context, @Nullable LinkedHashMap<String, String> extra, String category, String emojiId, @Nullable String errorMsg) {
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context.getApplicationContext());
        Bundle params = new Bundle();
        // The id and error message go in before extra, so a matching key in extra wins; for
        // example extra {error_msg=timeout} replaces the errorMsg argument.
        params.putString(EMOJI_ID, emojiId);
        if (null != errorMsg) {
            params.putString(ERROR_MSG, errorMsg);
        }
        if (null != extra) {
            for (String key : extra.keySet()) {
                params.putString(key, extra.get(key));
            }
        }
        if (firebaseAnalytics != null) {
            firebaseAnalytics.logEvent(category, params);
        }
    }

}
