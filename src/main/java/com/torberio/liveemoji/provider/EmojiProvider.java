/*
 * Exposes a content URI that other code can observe for changes. markEmojiNew sends a change
 * notification on it to every ContentObserver registered for that URI.
 */
package com.torberio.liveemoji.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class EmojiProvider extends ContentProvider {

    /**
     * The authority must match the provider's entry in the manifest for the resolver to route to
     * this class.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.torberio.liveemoji.provider");

    /**
     * Tells observers of CONTENT_URI that something new was saved.
     */
    public static void markEmojiNew(Context context) {
        // Passing null as the observer leaves no observer out of the notification.
        context.getContentResolver().notifyChange(CONTENT_URI, null);
    }

    @Override
    public boolean onCreate() {
        // Returning true reports that the provider loaded.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
