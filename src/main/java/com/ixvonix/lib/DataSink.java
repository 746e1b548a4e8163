package com.ixvonix.lib;

import java.io.Flushable;

/**
 * Where a ByteSink's bytes go.
 */
public interface DataSink extends Flushable {
}
