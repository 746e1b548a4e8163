/*
 * Copies streams to files through one helper, copy, which makes the target's folder and leaves the
 * source stream open, so unzip can keep reading entries from the same ZipInputStream. prepare
 * walks the asset tree under ASSET_PACKS and mirrors it into the packs folder, overwriting files
 * on every call. delete removes a tree depth first.
 */
package com.ixvonix.lib;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * File helpers: copy, recursive delete, and the install of effect packs into the packs folder
 * (StoragePaths.getBaseDir()). A pack holds one folder per effect, named as the effect names it.
 */
public class FileUtils {

    /**
     * The built-in packs in the app's assets, one folder per effect.
     */
    private static final String ASSET_PACKS = "emojis";

    /**
     * Copies the file src to dst; false if it cannot be read or written.
     */
    public static boolean copyFile(String src, String dst) {
        // copy creates dst's folder and overwrites dst; the try closes the input stream.
        try (InputStream in = new FileInputStream(src)) {
            copy(in, new File(dst));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Unpacks the zip file into destDir; false if the archive cannot be read or written out.
     */
    public static boolean unzip(String zipPath, String destDir) {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zipPath))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                // Each entry's name is a path relative to destDir. Directory entries only create
                // folders, and file entries get their folders from copy.
                File file = new File(destDir, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    // Reads only this entry's bytes; the stream stays open so getNextEntry can
                    // move to the next one.
                    copy(in, file);
                }
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Deletes a file, or a folder with everything in it.
     */
    public static void delete(File file) {
        // Children go first because File.delete fails on a non-empty folder. A plain file lists as
        // null and is deleted directly. Failures are ignored.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /**
     * Copies the built-in packs from the assets into the packs folder.
     */
    public static void prepare(Context context) throws IOException {
        copyAssets(context.getAssets(), ASSET_PACKS, new File(StoragePaths.getBaseDir()));
    }

    private static void copyAssets(AssetManager assets, String path, File dest) throws IOException {
        String[] children = assets.list(path);
        // AssetManager.list gives no children for a file, so a path with none is opened and copied
        // as a single file; otherwise each child recurses. Example: "emojis/cat/mask.png" lands at
        // "cat/mask.png" in the packs folder.
        if (children == null || children.length == 0) {
            try (InputStream in = assets.open(path)) {
                copy(in, dest);
            }
            return;
        }
        for (String child : children) {
            copyAssets(assets, path + "/" + child, new File(dest, child));
        }
    }

    /**
     * Writes the stream to the file, creating its folder; the stream stays open.
     */
    private static void copy(InputStream in, File dst) throws IOException {
        // dst must have a parent folder; mkdirs does nothing when it already exists.
        dst.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(dst)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }
}
