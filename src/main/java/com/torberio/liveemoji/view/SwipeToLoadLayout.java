/*
 * Watches vertical drags over the child R.id.swipe_target. Past the touch slop it takes the
 * gesture when the child can't scroll further that way and a listener for that direction is set.
 * While the finger moves, the child follows at half the drag. A release that has moved the child
 * at least triggerDistance starts the matching state, holds the child there and calls the
 * listener. Further pulls are ignored until the caller ends that state.
 */
package com.torberio.liveemoji.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.ixvonix.lib.OnLoadMoreListener;
import com.ixvonix.lib.OnRefreshListener;
import com.torberio.liveemoji.R;

/**
 * Holds the scrolling child R.id.swipe_target. Pulled down at its top it refreshes, pulled up at
 * its bottom it loads more; the child stays moved aside until setRefreshing(false) or
 * setLoadingMore(false).
 */
public class SwipeToLoadLayout extends FrameLayout {

    private final int touchSlop;
    /**
     * 64 dp in pixels: at density 2 this is 128 px, and since the child moves half the drag, the
     * finger must travel 256 px.
     */
    private final float triggerDistance;
    /**
     * Null when no child has the id; setRefreshing and setLoadingMore need it present.
     */
    private View target;
    private OnRefreshListener refreshListener;
    private OnLoadMoreListener loadMoreListener;
    private boolean refreshing, loadingMore;
    /**
     * Set on ACTION_DOWN both here and in onTouchEvent; every drag distance is measured from it.
     */
    private float downY;

    public SwipeToLoadLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        triggerDistance = 64 * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        target = findViewById(R.id.swipe_target);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        loadMoreListener = listener;
    }

    public void setRefreshing(boolean refreshing) {
        // Repeating the current state does nothing, so the listener is not called twice.
        if (this.refreshing == refreshing) return;
        this.refreshing = refreshing;
        target.setTranslationY(refreshing ? triggerDistance : 0);
        if (refreshing && refreshListener != null) refreshListener.onRefresh();
    }

    public void setLoadingMore(boolean loadingMore) {
        if (this.loadingMore == loadingMore) return;
        this.loadingMore = loadingMore;
        target.setTranslationY(loadingMore ? -triggerDistance : 0);
        if (loadingMore && loadMoreListener != null) loadMoreListener.onLoadMore();
    }

    /** A pull by dy (down positive) moves the list only at the end it pulls from, and only when idle. */
    private boolean canPull(float dy) {
        if (refreshing || loadingMore || target == null) return false;
        // dy > 0 is a downward pull; canScrollVertically(-1) false means the child is at its top.
        if (dy > 0) return refreshListener != null && !target.canScrollVertically(-1);
        return dy < 0 && loadMoreListener != null && !target.canScrollVertically(1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            float dy = ev.getY() - downY;
            // Once this returns true, the rest of the gesture goes to onTouchEvent instead of the
            // child.
            return Math.abs(dy) > touchSlop && canPull(dy);
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
        } else if (!refreshing && !loadingMore && target != null) {
            float dy = ev.getY() - downY;
            boolean pulling = canPull(dy);
            boolean released = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL;
            // On up or cancel the child snaps back to 0, unless the state set below moves it to
            // plus or minus triggerDistance.
            target.setTranslationY(pulling && !released ? dy / 2 : 0);
            // Only ACTION_UP triggers, never cancel. Example at density 2: dy 300 gives 150, which
            // is at least 128, so it refreshes; dy -200 gives 100 and just snaps back.
            if (action == MotionEvent.ACTION_UP && pulling && Math.abs(dy) / 2 >= triggerDistance) {
                if (dy > 0) setRefreshing(true);
                else setLoadingMore(true);
            }
        }
        // Always true so that, once the layout has the gesture, it keeps receiving it.
        return true;
    }
}
