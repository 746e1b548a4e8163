/*
 * A no-argument callback, onRefresh, invoked to request reloaded content.
 */
package com.ixvonix.lib;

public interface OnRefreshListener {
    void onRefresh();
}
