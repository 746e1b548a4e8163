package com.ixvonix.lib;

import android.app.Activity;
import android.content.Context;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.regex.Pattern;

public class FileDisplayUtils {

    private static final String TAG = "Fragment";

    /**
     * 隐藏构造函数
     */
    private FileDisplayUtils() {

    }

    /**
     * @param directory The directory whose content should be listed
     * @param glob      The glob describing the files to be list
     * @return A list of file names (as strings) from <tt>directory</tt> that
     * match <tt>glob</tt>, or null if the directory does not exist.
     */
    public static String[] listMatchingFiles(File directory, final String glob) {

        // Compiled once and reused for every name in the directory.
        final Pattern pattern = Pattern.compile(globToRegex(glob));


        String[] files = directory.list(new FilenameFilter() {

            @Override
            public boolean accept(File file, String filename) {

                // matches() needs the whole name to fit, so "*.png" rejects "a.png.bak".
                return pattern.matcher(filename).matches();
            }
        });
        // File.list returns null when the path is not a directory or cannot be read; that null is
        // passed on unsorted.
        if (files != null) {
            // Plain string order, so "img10" comes before "img9".
            Arrays.sort(files);
        }
        return files;
    }

    /**
     * Convert glob pattern into regex pattern.
     *
     * @param glob The glob pattern.
     * @return The regex pattern corresponding to <tt>glob</tt>
     */
    private static String globToRegex(String glob) {

        // Only '*', '?' and '.' are translated; other characters such as '+', '(' or '[' keep
        // their regex meaning. Example: "img_*.png" becomes "img_.*\.png".
        StringBuilder strBuilder = new StringBuilder(glob.length());
        char[] chars = glob.toCharArray();
        for (char c : chars) {
            switch (c) {
                case '*':
                    strBuilder.append(".*");
                    break;
                case '?':
                    strBuilder.append('.');
                    break;
                case '.':
                    strBuilder.append("\\.");
                    break;
                default:
                    strBuilder.append(c);
            }
        }
        return strBuilder.toString();
    }

    /**
     * 得到显示器的刷新率,并据此返回应该的刷新间隔(ns)
     */
    public static long getRefreshIntervalNanos(Activity activity) {
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        double refreshRate = display.getRefreshRate();
        // At 60.0 Hz: 1e9 / 60 = 16666666.67, rounded to 16666667 ns. A rate of 0 gives Infinity,
        // which Math.round turns into Long.MAX_VALUE.
        long nsPerFrame = Math.round(1000000000 / refreshRate);
        Logger.log(TAG, "refresh rate is " + refreshRate + " fps --> " + nsPerFrame + " ns");
        return nsPerFrame;
    }
}
