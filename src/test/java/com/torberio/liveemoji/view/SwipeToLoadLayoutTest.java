/*
 * Checks SwipeToLoadLayout's gestures by feeding it synthetic touch sequences. A RecyclerView with
 * the swipe_target id is added by hand, and refreshes and load-mores are counted through the two
 * listeners. Order matters: a long pull down refreshes once, further pulls do nothing while
 * refreshing, and load-more fires only after setRefreshing(false).
 */
package com.torberio.liveemoji.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;

import com.ixvonix.lib.OnLoadMoreListener;
import com.ixvonix.lib.OnRefreshListener;
import com.torberio.liveemoji.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SwipeToLoadLayoutTest {

    private int refreshes, loads;

    private void pull(SwipeToLoadLayout layout, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        // Four events 20 ms apart at x 100: down at fromY, a move a tenth of the way, a move to
        // toY, and up there; for 100 to 500 the ys are 100, 140, 500, 500.
        float[] ys = {fromY, fromY + (toY - fromY) / 10, toY, toY};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < ys.length; i++) {
            MotionEvent ev = MotionEvent.obtain(t, t + i * 20, actions[i], 100, ys[i], 0);
            layout.dispatchTouchEvent(ev);
            ev.recycle();
        }
    }

    @Test
    public void pullDownRefreshesAndPullUpLoadsMore() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SwipeToLoadLayout layout = new SwipeToLoadLayout(activity, null);
        RecyclerView list = new RecyclerView(activity);
        list.setId(R.id.swipe_target);
        list.setLayoutManager(new LinearLayoutManager(activity));
        layout.addView(list);
        layout.onFinishInflate(); // as the layout inflater does once the children are in
        activity.setContentView(layout);
        // Lets the layout measure and lay out its child before any touches arrive.
        shadowOf(Looper.getMainLooper()).idle();
        layout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshes++;
            }
        });
        layout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                loads++;
            }
        });

        // A 30 px pull down is too short to refresh; the 400 px pull that follows refreshes once.
        pull(layout, 100, 130);
        assertEquals(0, refreshes);
        pull(layout, 100, 500);
        assertEquals(1, refreshes);
        // While refreshing, pulls start nothing.
        pull(layout, 100, 500);
        pull(layout, 500, 100);
        assertEquals(1, refreshes);
        assertEquals(0, loads);

        layout.setRefreshing(false);
        // Once refreshing is cleared, a 400 px pull up loads more once and does not refresh.
        pull(layout, 500, 100);
        assertEquals(1, loads);
        assertEquals(1, refreshes);
    }
}
