/*
 * A no-argument callback, onLoadMore, invoked to request further items.
 */
package com.ixvonix.lib;

public interface OnLoadMoreListener {
    void onLoadMore();
}
