/*
 * Timing and size constants for GIF export, with each delay and step given in both microseconds
 * and milliseconds.
 */
package com.ixvonix.lib;

public class GifConfig {
  public static final int FRAME_DELAY_US = 33000;
  public static final int FRAME_DELAY_MS = 33;
  public static final int FRAME_STEP_US = 80000;
  public static final int FRAME_STEP_MS = 80; // ms
  public static final int GIF_WIDTH = 320;
  public static final int GIF_HEIGHT = 320;
}
