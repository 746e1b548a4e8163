/*
 * Checks the hot works list screen against a local server. publish uploads works as one author and
 * then signs out, and shown advances the main looper and counts the list's rows. The tests wait on
 * that count with await. One test pages through the list, refreshes it and checks the intents a
 * tap and the gallery button start. The other points the API host at a stopped server to show the
 * error panel, then restores the host and retries.
 */
package com.torberio.liveemoji.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.ixvonix.lib.ApiConfig;
import com.ixvonix.lib.DeviceInfo;
import com.ixvonix.lib.RegisterResponse;
import com.ixvonix.lib.ServerTestBase;
import com.ixvonix.lib.SocialRegisterRequest;
import com.ixvonix.lib.UploadWorksResponse;
import com.ixvonix.lib.UploadWorksRequest;
import com.torberio.liveemoji.R;
import com.torberio.liveemoji.server.LocalServer;
import com.torberio.liveemoji.view.SwipeToLoadLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SquareListActivityTest extends ServerTestBase {

    /** Uploads count works by one author, as the player's upload does; returns the last one. */
    private UploadWorksResponse publish(int count) throws IOException {
        RegisterResponse author = (RegisterResponse) call(new SocialRegisterRequest(5, "open-s", "Sue", null));
        DeviceInfo.setUid(author.uid);
        UploadWorksResponse work = null;
        for (int i = 0; i < count; i++) {
            File video = new File(app.getCacheDir(), "work" + i + ".mp4");
            FileOutputStream out = new FileOutputStream(video);
            // write(int) writes one byte, so each video holds just its index and every upload is a
            // different file.
            out.write(i);
            out.close();
            // Each work gets its own image path, such as image/work3.jpeg for index 3, which later
            // identifies the work shown first.
            work = (UploadWorksResponse) call(new UploadWorksRequest(video.getPath(), "image/work" + i + ".jpeg", null, null));
        }
        // The uid is cleared so the list screen opens signed out.
        DeviceInfo.setUid(null);
        return work;
    }

    private int shown(SquareListActivity square) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        RecyclerView list = (RecyclerView) square.findViewById(R.id.swipe_target);
        // Returns 0 while no adapter has been set yet.
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    @Test
    public void hotWorksLoadByPageAndATapPlaysTheWork() throws IOException {
        // One work more than a page, so the first load fills a page and loading more adds exactly
        // one row.
        UploadWorksResponse newest = publish(LocalServer.PAGE_SIZE + 1);
        SquareListActivity square = Robolectric.buildActivity(SquareListActivity.class).setup().get();
        SwipeToLoadLayout swipe = (SwipeToLoadLayout) square.findViewById(R.id.swipeToLoadLayout);
        await(() -> shown(square) == LocalServer.PAGE_SIZE);

        // Loading more appends the remaining work, giving PAGE_SIZE + 1 rows.
        swipe.setLoadingMore(true);
        await(() -> shown(square) == LocalServer.PAGE_SIZE + 1);
        swipe.setLoadingMore(true);
        // Loading more with nothing left leaves the list with no vertical offset.
        assertEquals(0, swipe.findViewById(R.id.swipe_target).getTranslationY(), 0);
        swipe.setRefreshing(true);
        // Refreshing reloads only the first page, back to PAGE_SIZE rows.
        await(() -> shown(square) == LocalServer.PAGE_SIZE);

        RecyclerView list = (RecyclerView) square.findViewById(R.id.swipe_target);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.iv_square_perview).performClick();
        Intent play = shadowOf(square).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        // Row 0 is the newest work, the last one published.
        assertEquals(newest.url, play.getDataString());
        assertEquals(2, play.getIntExtra("activity_launch_type", 0));
        assertEquals("Sue", play.getStringExtra("nick_name"));
        assertEquals("", play.getStringExtra("avatar_url"));
        // The newest work has index PAGE_SIZE, and its image is image/work10.jpeg under the CDN
        // base, which matches a page size of 10.
        assertEquals(server.getCdnBaseUrl() + "image/work10.jpeg", play.getStringExtra("img_url"));

        square.findViewById(R.id.iv_actionbar_right1).performClick();
        // The right action bar button opens the gallery.
        assertEquals(GalleryActivity.class.getName(), shadowOf(square).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aNetworkErrorShowsTheErrorPanelAndRetryLoads() throws Exception {
        publish(1);
        // Starting and then stopping a server yields a base URL with nothing serving, so every
        // request fails.
        LocalServer gone = new LocalServer();
        gone.start();
        gone.stop();
        ApiConfig.setHost(gone.getBaseUrl());
        SquareListActivity square = Robolectric.buildActivity(SquareListActivity.class).setup().get();
        View errorPanel = square.findViewById(R.id.network_error);
        await(() -> errorPanel.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, square.findViewById(R.id.swipe_target).getVisibility());
        // The error panel's animation runs while the panel is shown.
        assertTrue(((AnimationDrawable) square.findViewById(R.id.iv_network_error).getBackground()).isRunning());

        ApiConfig.setHost(server.getBaseUrl());
        // With the host restored, retry loads the list again and hides the panel.
        square.findViewById(R.id.btn_retry).performClick();
        await(() -> shown(square) == 1);
        assertEquals(View.GONE, errorPanel.getVisibility());
        assertEquals(View.VISIBLE, square.findViewById(R.id.swipe_target).getVisibility());
    }
}
