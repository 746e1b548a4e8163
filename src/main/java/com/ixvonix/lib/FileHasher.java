/*
 * File helpers for the video features: MD5 hashing of files and strings, and a hash kept in a side
 * file beside each video. They also list and delete saved videos along with their media-store
 * rows, keep video thumbnails in a cache folder, and look up the launcher's shortcuts. Both file
 * lists go through newestFirst, which sorts by modification time. Thumbnails are named after their
 * video by getThumbName and written by saveThumb. The methods keep no state beyond the folders
 * StoragePaths names.
 */
package com.ixvonix.lib;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.content.Context;
import android.content.pm.PackageManager;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;

public class FileHasher {

    private static final String ALGORITHM = "MD5";

    /**
     * The MD5 of the file's bytes in lower-case hex: the key that tells one video from another.
     */
    public static String hashFile(File file) throws NoSuchAlgorithmException, IOException {
        // Streams the file in 8 KB chunks, so memory stays fixed whatever the file's size; the
        // finally closes the stream even when a read throws.
        MessageDigest digest = MessageDigest.getInstance(ALGORITHM);
        InputStream is = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = is.read(buffer)) != -1) {
                digest.update(buffer, 0, count);
            }
        } finally {
            is.close();
        }
        return AppUtils.toHex(digest.digest());
    }

    /**
     * The same hash as hashFile, so a local file's hash matches the uniqueKey it was uploaded with.
     */
    public static String computeHash(File file) throws NoSuchAlgorithmException, IOException {
        return hashFile(file);
    }

    public static String hashString(String text) throws NoSuchAlgorithmException {
        try {
            // Hashes the UTF-8 bytes. Every Java platform supports UTF-8, so the catch only turns
            // a checked exception that cannot occur into an unchecked one.
            return AppUtils.toHex(MessageDigest.getInstance(ALGORITHM).digest(text.getBytes("UTF-8")));
        } catch (UnsupportedEncodingException ex) {
            throw new IllegalStateException(ex);
        }
    }

    // the file behind a path, whether an app is installed, and the hash kept for a video

    /**
     * The file at the path; null for an empty path.
     */
    public static File toFile(String path) {
        // A null path also gives null.
        return path == null || path.isEmpty() ? null : new File(path);
    }

    /**
     * Asks the package manager for the package; NameNotFoundException means it is not installed.
     */
    public static boolean isInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The hash kept for the video at path by saveHash (in "path.md5" beside it); "" when none is kept.
     */
    public static String getHash(String path) {
        // Example: the hash for "/videos/a.mp4" is looked up in "/videos/a.mp4.md5".
        File file = new File(path + ".md5");
        if (!file.exists()) {
            return "";
        }
        try (InputStream in = new FileInputStream(file)) {
            // Reads the side file in one read into a buffer of its length. A -1 from read is
            // clamped to 0, so it gives "", and any IOException also gives "".
            byte[] data = new byte[(int) file.length()];
            int read = in.read(data);
            return new String(data, 0, Math.max(read, 0), "UTF-8");
        } catch (IOException e) {
            return "";
        }
    }

    public static void saveHash(String path, String hash) {
        // Overwrites any earlier side file. A write error is only printed, so a later getHash may
        // return "".
        try (OutputStream out = new FileOutputStream(path + ".md5")) {
            out.write(hash.getBytes("UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // the saved videos the gallery lists and deletes

    /**
     * The videos the user saved (the .mp4 files in the save folder), newest first.
     */
    public static File[] listGalleryFiles() {
        // listFiles returns null when the save folder is missing or unreadable, and newestFirst
        // passes that null on to the caller. Only regular files whose names end in ".mp4"
        // (case-sensitive) are kept.
        File[] files = new File(StoragePaths.getSaveDirectory()).listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isFile() && file.getName().endsWith(".mp4");
            }
        });
        return newestFirst(files);
    }

    private static File[] newestFirst(File[] files) {
        if (files != null) {
            // Sorts the array in place with the largest lastModified first: for a modified at 100
            // and b at 200, Long.compare(200, 100) is positive, so b comes first.
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    return Long.compare(b.lastModified(), a.lastModified());
                }
            });
        }
        return files;
    }

    /**
     * Deletes the file and its row in the media store, which the media scan made when it was saved.
     */
    public static void deleteMediaFile(ContentResolver resolver, File file) {
        Uri videos = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        // Matches media-store rows whose DATA column equals the file's absolute path, then deletes
        // each row by its id.
        Cursor cursor = resolver.query(videos, new String[]{MediaStore.Video.Media._ID},
                MediaStore.Video.Media.DATA + "=?", new String[]{file.getAbsolutePath()}, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                resolver.delete(ContentUris.withAppendedId(videos, cursor.getLong(0)), null, null);
            }
            cursor.close();
        }
        // The file is deleted whether or not a row was found, and also when the query returned
        // null.
        file.delete();
    }

    // the recordings' thumbnails (the camera screen's gallery button) and the home-screen shortcut

    /** The launcher's settings provider, read with READ_SETTINGS. */
    private static final String LAUNCHER_FAVORITES = "content://com.android.launcher.settings/favorites";

    private static File thumbDir() {
        // Created on each call if missing, under the cache folder.
        File dir = new File(StoragePaths.getCacheDirPath(), "thumbs");
        dir.mkdirs();
        return dir;
    }

    /**
     * The thumbnail's file name for the video at mediaPath (its name with .jpg); "" for no path.
     */
    public static String getThumbName(String mediaPath) {
        if (mediaPath == null || mediaPath.isEmpty()) {
            return "";
        }
        String name = new File(mediaPath).getName();
        int dot = name.lastIndexOf('.');
        // The last dot ends the base name, and a dot at index 0 does not count: "/v/clip.2.mp4"
        // gives "clip.2.jpg", and ".hidden" gives ".hidden.jpg".
        return (dot > 0 ? name.substring(0, dot) : name) + ".jpg";
    }

    /**
     * Writes a frame of the video as a JPEG under thumbName; nothing when no frame can be read.
     */
    public static void saveThumb(String mediaPath, String thumbName) {
        // MINI_KIND asks for a small frame; null comes back when the video cannot be read.
        Bitmap thumb = ThumbnailUtils.createVideoThumbnail(mediaPath, MediaStore.Images.Thumbnails.MINI_KIND);
        if (thumb == null) {
            return;
        }
        try (OutputStream out = new FileOutputStream(new File(thumbDir(), thumbName))) {
            // JPEG at quality 90, overwriting any thumbnail with the same name; write errors are
            // only printed.
            thumb.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The saved thumbnails, newest first.
     */
    public static File[] listSavedFiles() {
        // Null when the thumbnail folder cannot be listed, just as with listGalleryFiles.
        File[] files = thumbDir().listFiles();
        return newestFirst(files);
    }

    public static Bitmap loadBitmap(String path) {
        // BitmapFactory.decodeFile returns null for a file it cannot decode.
        return BitmapFactory.decodeFile(path);
    }

    /**
     * Whether the launcher already holds a shortcut with this title; false when it can't be asked.
     */
    public static boolean hasShortcut(Context context, String title) {
        // A RuntimeException from the query, such as a SecurityException without the permission,
        // gives false. A null cursor also gives false, and try-with-resources skips closing it.
        // moveToFirst is true when at least one row matches.
        try (Cursor cursor = context.getContentResolver().query(Uri.parse(LAUNCHER_FAVORITES),
                new String[]{"title"}, "title=?", new String[]{title}, null)) {
            return cursor != null && cursor.moveToFirst();
        } catch (RuntimeException e) {
            return false;
        }
    }
}
