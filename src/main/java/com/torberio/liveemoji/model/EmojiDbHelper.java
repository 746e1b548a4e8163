/*
 * Opens emoji.db at version 1 and creates the emoji_shell table on first use. Static insert and
 * delete write through a database handed in by the caller and close it afterwards. Each call
 * therefore needs a fresh writable database, and that handle can't be used again after the call.
 */
package com.torberio.liveemoji.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class EmojiDbHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "emoji.db";
    /**
     * onUpgrade does nothing, so raising this number leaves the existing table unchanged.
     */
    private static final int DATABASE_VERSION = 1;

    public EmojiDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // emoji_id is UNIQUE, so a plain second insert of the same id would be rejected; insert
        // below updates first for that reason.
        db.execSQL("CREATE TABLE " + EmojiContract.TABLE_NAME + " ("
                + EmojiContract._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + EmojiContract.EMOJI_ID + " INTEGER UNIQUE, "
                + EmojiContract.SUPPORT_VERSION_CODE + " INTEGER, "
                + EmojiContract.SUPPORT_VERSION_NAME + " TEXT, "
                + EmojiContract.RESOURCE_KEY + " TEXT, "
                + EmojiContract.PREVIEW_URL + " TEXT, "
                + EmojiContract.STATUS + " INTEGER, "
                + EmojiContract.IS_NEW + " INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Stores the pack; a row with the same emoji id is replaced in place, so it keeps its place in
     * the list.
     */
    public static void insert(SQLiteDatabase db, EmojiShellInfo info) {
        ContentValues values = new ContentValues();
        values.put(EmojiContract.EMOJI_ID, info.getmEmojiId());
        values.put(EmojiContract.SUPPORT_VERSION_CODE, info.getmSupportVersionCode());
        values.put(EmojiContract.SUPPORT_VERSION_NAME, info.getmSupportVersionName());
        values.put(EmojiContract.RESOURCE_KEY, info.getmResourceKey());
        values.put(EmojiContract.PREVIEW_URL, info.getmPreviewUrl());
        values.put(EmojiContract.STATUS, info.getmStatus());
        // SQLite has no boolean column type, so the flag is stored as 1 or 0.
        values.put(EmojiContract.IS_NEW, info.ismIsNew() ? 1 : 0);
        // update returns how many rows it changed. Example: with a row for id 7 it returns 1 and
        // nothing is inserted, so that row's _ID stays. With no such row it returns 0 and the
        // insert adds one.
        if (db.update(EmojiContract.TABLE_NAME, values, EmojiContract.EMOJI_ID + " = ?",
                new String[]{String.valueOf(info.getmEmojiId())}) == 0) {
            db.insert(EmojiContract.TABLE_NAME, null, values);
        }
        // Closes the caller's database after the write.
        db.close();
    }

    public static void delete(SQLiteDatabase db, int emojiId) {
        // An id with no row deletes nothing and raises no error.
        db.delete(EmojiContract.TABLE_NAME, EmojiContract.EMOJI_ID + " = ?", new String[]{String.valueOf(emojiId)});
        db.close();
    }
}
