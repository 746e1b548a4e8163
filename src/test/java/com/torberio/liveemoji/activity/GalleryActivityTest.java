/*
 * Checks the gallery screen against videos written to the save directory and a local server. save
 * writes a file whose content is its own name and sets its modified time. grid advances the main
 * looper before returning the list, and cell fetches a view from a laid-out row. One test uploads
 * the older video and checks the order, the upload badge and the intents a tap starts. The other
 * checks that a long press asks first and that only a confirmed delete removes the file and its
 * row.
 */
package com.torberio.liveemoji.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import com.ixvonix.lib.DeviceInfo;
import com.ixvonix.lib.RegisterResponse;
import com.ixvonix.lib.ServerTestBase;
import com.ixvonix.lib.SocialRegisterRequest;
import com.ixvonix.lib.StoragePaths;
import com.ixvonix.lib.UploadWorksRequest;
import com.torberio.liveemoji.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest extends ServerTestBase {

    private static File save(String name, long modified) throws IOException {
        File file = new File(StoragePaths.getSaveDirectory(), name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(name.getBytes());
        out.close();
        // Modified times decide the order: 2000000000 ms is newer than 1000000000 ms, so the
        // second video comes first.
        file.setLastModified(modified);
        return file;
    }

    private static RecyclerView grid(GalleryActivity gallery) {
        // Lets posted loading and layout work run for 100 ms of clock time before the list is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return (RecyclerView) gallery.findViewById(R.id.recycler_gallery);
    }

    private static ImageView cell(RecyclerView grid, int position, int id) {
        // Looks up by adapter position, so the row must already be laid out.
        return (ImageView) grid.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    @Test
    public void savedVideosShowNewestFirstTheUploadedOneBadgedAndATapPlaysIt() throws Exception {
        File older = save("VID_20240101_100000.mp4", 1000000000L);
        File newer = save("VID_20240102_100000.mp4", 2000000000L);
        // This is the newest file, but it is not a video, so the grid must still hold only two
        // items.
        save("notes.txt", 3000000000L);
        RegisterResponse user = (RegisterResponse) call(new SocialRegisterRequest(5, "open-g", "Gil", null));
        DeviceInfo.setUid(user.uid);
        // Uploading the older video as a registered user makes the gallery mark that video as
        // uploaded.
        assertEquals(0, call(new UploadWorksRequest(older.getPath(), null, null, null)).code);

        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        // The badge appears later, so the test waits for row 1, the older video, to get its
        // drawable.
        await(() -> cell(grid(gallery), 1, R.id.iv_upload_status).getDrawable() != null);
        RecyclerView grid = grid(gallery);
        assertEquals(2, grid.getAdapter().getItemCount());
        // Row 0 is the newer video, which was never uploaded, so it has no badge.
        assertNull(cell(grid, 0, R.id.iv_upload_status).getDrawable());

        cell(grid, 0, R.id.iv_video_preview).performClick();
        Intent play = shadowOf(gallery).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("file://" + newer.getPath(), play.getDataString());
        // The gallery sends launch type 1; the upload flag is added only for an uploaded video.
        assertEquals(1, play.getIntExtra("activity_launch_type", 0));
        assertFalse(play.hasExtra("video_upload_status"));
        cell(grid, 1, R.id.iv_video_preview).performClick();
        play = shadowOf(gallery).getNextStartedActivity();
        assertEquals("file://" + older.getPath(), play.getDataString());
        assertTrue(play.getBooleanExtra("video_upload_status", false));
    }

    @Test
    public void aLongPressAsksBeforeDeletingTheVideo() throws Exception {
        File older = save("VID_20240101_100000.mp4", 1000000000L);
        File newer = save("VID_20240102_100000.mp4", 2000000000L);
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();

        cell(grid(gallery), 0, R.id.iv_video_preview).performLongClick();
        // The negative choice keeps the file and both rows.
        Windows.popupView(gallery, R.id.tv_negative).performClick();
        assertTrue(newer.exists());
        assertEquals(2, grid(gallery).getAdapter().getItemCount());

        cell(grid(gallery), 0, R.id.iv_video_preview).performLongClick();
        // The positive choice deletes only the newer file.
        Windows.popupView(gallery, R.id.tv_positive).performClick();
        assertFalse(newer.exists());
        assertTrue(older.exists());
        RecyclerView grid = grid(gallery);
        assertEquals(1, grid.getAdapter().getItemCount());
        // After the deletion, row 0 is the older video, and tapping it plays that file.
        cell(grid, 0, R.id.iv_video_preview).performClick();
        assertEquals("file://" + older.getPath(), shadowOf(gallery).getNextStartedActivity().getDataString());
    }
}
