package com.ixvonix.lib;

/**
 * The byte sequences ByteSource.select chooses among.
 */
public class SelectOptions {
}
