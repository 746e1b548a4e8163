package com.ixvonix.lib;

/**
 * Where a ByteSource's bytes come from.
 */
public interface DataSource {
}
