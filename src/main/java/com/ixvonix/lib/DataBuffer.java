package com.ixvonix.lib;

/**
 * The bytes a ByteSink or ByteSource holds.
 */
public class DataBuffer {
}
