/*
 * Holds boolean switches in a one-slot static array; an index other than 0 throws
 * ArrayIndexOutOfBoundsException.
 */
package com.ixvonix.lib;

/**
 * Switches of the ad code, by index (0: logging).
 */
public class SettingsManager {

    private static final boolean[] flags = new boolean[1];

    public static void setFlag(boolean value, int index) {
        flags[index] = value;
    }
}
