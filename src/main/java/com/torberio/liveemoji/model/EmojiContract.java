/*
 * Names the emoji_shell table and its columns for EmojiDbHelper's create, update, insert and
 * delete statements. _ID comes from BaseColumns.
 */
package com.torberio.liveemoji.model;

import android.provider.BaseColumns;

/**
 * The emoji_shell table: one row per installed effect pack.
 */
public class EmojiContract implements BaseColumns {

    public static final String TABLE_NAME = "emoji_shell";
    public static final String EMOJI_ID = "emoji_id";
    public static final String SUPPORT_VERSION_CODE = "support_version_code";
    public static final String SUPPORT_VERSION_NAME = "support_version_name";
    public static final String RESOURCE_KEY = "resource_key";
    public static final String PREVIEW_URL = "preview_url";
    /**
     * Holds the status codes listed on EmojiShellInfo.
     */
    public static final String STATUS = "status";
    /**
     * Stored as the integer 1 or 0 by EmojiDbHelper.insert.
     */
    public static final String IS_NEW = "is_new";

    /**
     * Column order that EffectRegistry.queryShellInfos reads by position.
     */
    public static final String[] projection = {EMOJI_ID, SUPPORT_VERSION_CODE, SUPPORT_VERSION_NAME,
            RESOURCE_KEY, PREVIEW_URL, STATUS, IS_NEW};
}
