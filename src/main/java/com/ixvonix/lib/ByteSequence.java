package com.ixvonix.lib;

/**
 * An immutable run of bytes.
 */
public class ByteSequence {
}
