/*
 * Exercises the video player screen under Robolectric for its three launch kinds: a local
 * recording (a file uri plus emoji_id), a local gallery item and a community video given by a
 * remote uri with author extras. setUp writes 5000 seeded random bytes to the cached video, so a
 * save can be checked byte for byte. It also makes every MediaPlayer report a 1000 ms duration and
 * records each created player, so assertPlaying can inspect the newest one. Tests go through
 * start(), which also runs 100 ms of main looper time so preparation and playback begin, then tap
 * controls and check started intents, share contents, toasts, broadcasts and the last analytics
 * event.
 */
package com.torberio.liveemoji.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.facebook.messenger.MessengerUtils;
import com.facebook.messenger.ShareToMessengerParams;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.ShareVideoContent;
import com.facebook.share.widget.ShareDialog;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.ixvonix.lib.InterstitialAdManager;
import com.ixvonix.lib.AdTestUtil;
import com.ixvonix.lib.ShareActivity;
import com.ixvonix.lib.StoragePaths;
import com.ixvonix.lib.VideoToGifConverter;
import com.torberio.liveemoji.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/** The player screen from its Intent: playback for each launch type, save, the edit hand-off and the share row. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {
    /**
     * Data uri of the community launch, also expected as the newest player's data source and as
     * the base of the share link checks.
     */
    private static final String COMMUNITY_VIDEO = "http://127.0.0.1:9/works/clip.mp4";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the create listener in creation order; assertions read the last entry.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private File video;
    private byte[] videoBytes;

    @Before
    public void setUp() throws IOException {
        video = new File(StoragePaths.getCacheDirPath(), "VID_cache.mp4");
        videoBytes = new byte[5000];
        // A fixed seed keeps the bytes the same on every run.
        new Random(1).nextBytes(videoBytes);
        Files.write(video.toPath(), videoBytes);
        // MediaInfo gives every source a 1000 ms duration and a 10 ms preparation delay, so the
        // 100 ms idle in start() is enough to prepare, and playback completes after about 1 s of
        // looper time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 10));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    private Intent record() {
        // No launch type extra is set; the tests treat this launch as a fresh recording.
        return new Intent(app, VideoPlayerActivity.class).setData(Uri.parse("file://" + video.getPath())).putExtra("emoji_id", "dog");
    }

    private Intent community() {
        // Sets the community launch type with the author's nick_name and img_url, which the screen
        // shows and the Facebook link share uses.
        return new Intent(app, VideoPlayerActivity.class).setData(Uri.parse(COMMUNITY_VIDEO))
                .putExtra(VideoPlayerActivity.EXTRA_LAUNCH_TYPE, VideoPlayerActivity.LAUNCH_TYPE_COMMUNITY)
                .putExtra("nick_name", "Ann").putExtra("img_url", "http://127.0.0.1:9/works/clip.jpg");
    }

    private VideoPlayerActivity start(Intent intent) {
        VideoPlayerActivity activity = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
        // The looper is paused in these tests, so without this idle the player would not be
        // prepared or playing when assertions run.
        idle(100);
        return activity;
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The newest player is playing the uri. */
    private void assertPlaying(String uri) {
        MediaPlayer player = players.get(players.size() - 1);
        assertTrue(player.isPlaying());
        // DataSource equality compares the full uri string, so the scheme and path must match
        // exactly what the screen passed to the player.
        assertEquals(DataSource.toDataSource(app, Uri.parse(uri)), shadowOf(player).getDataSource());
    }

    private static void assertShown(Activity activity, int id, boolean shown) {
        // Hidden controls are expected as GONE, not INVISIBLE.
        assertEquals(shown ? View.VISIBLE : View.GONE, activity.findViewById(id).getVisibility());
    }

    private void install(String packageName) {
        // A minimal PackageInfo is enough to make the package manager report the app as installed.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private FirebaseAnalytics.Event lastEvent() {
        List<FirebaseAnalytics.Event> events = FirebaseAnalytics.getInstance(app).getEvents();
        return events.get(events.size() - 1);
    }

    @Test
    public void eachLaunchTypeShowsItsControlsAndPlaysInALoop() {
        // A recording shows save, edit and upload, and hides the author row.
        VideoPlayerActivity recorded = start(record());
        for (int id : new int[]{R.id.iv_actionbar_right1, R.id.iv_actionbar_right2, R.id.btn_upload}) {
            assertShown(recorded, id, true);
        }
        assertShown(recorded, R.id.layout_auth, false);
        assertPlaying("file://" + video.getPath());
        // At the end the player is built anew and plays from the start.
        idle(1000);
        // Trace: start() idled 100 ms and this idles 1000 ms more, past the 1000 ms duration, so a
        // second player exists, the first has stopped and the second plays the same file.
        assertEquals(2, players.size());
        assertFalse(players.get(0).isPlaying());
        assertPlaying("file://" + video.getPath());

        // A gallery item already marked uploaded hides save and edit and shows a disabled upload
        // button reading done.
        VideoPlayerActivity gallery = start(record().putExtra(VideoPlayerActivity.EXTRA_LAUNCH_TYPE, VideoPlayerActivity.LAUNCH_TYPE_LOCAL_GALLERY)
                .putExtra(VideoPlayerActivity.EXTRA_VIDEO_UPLOAD_STATUS, true));
        assertShown(gallery, R.id.iv_actionbar_right1, false);
        assertShown(gallery, R.id.iv_actionbar_right2, false);
        TextView upload = (TextView) gallery.findViewById(R.id.btn_upload);
        assertFalse(upload.isEnabled());
        assertEquals(app.getString(R.string.upload_state_done), upload.getText().toString());
        assertPlaying("file://" + video.getPath());

        // A community video hides all three owner controls, shows the author row with nick_name,
        // and hides the loading frame once playback has begun.
        VideoPlayerActivity online = start(community());
        for (int id : new int[]{R.id.iv_actionbar_right1, R.id.iv_actionbar_right2, R.id.btn_upload}) {
            assertShown(online, id, false);
        }
        assertShown(online, R.id.layout_auth, true);
        assertEquals("Ann", ((TextView) online.findViewById(R.id.tv_nick_name)).getText().toString());
        assertPlaying(COMMUNITY_VIDEO);
        assertShown(online, R.id.loading_frame, false);
    }

    @Test
    public void anInvalidVideoShowsAWarningAndCloses() {
        Uri bad = Uri.parse("file://" + StoragePaths.getCacheDirPath() + "/broken.mp4");
        // addException makes setDataSource throw for this exact source, which the screen answers
        // with a warning toast and by finishing.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, bad), new IOException("not a video"));
        VideoPlayerActivity activity = start(record().setData(bad));
        assertEquals(app.getString(R.string.video_invalidate_warning), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void saveCopiesTheRecordingThenShowsTheSaveAd() throws Exception {
        // Clears ad state from earlier tests so the save path sees only the ad loaded below.
        AdTestUtil.resetAds();
        // A one-element array lets the anonymous listener store the loaded ad, because a local
        // captured by it must be effectively final.
        final Object[] ad = new Object[1];
        VideoPlayerActivity activity = start(record());
        InterstitialAdManager.getInstance().loadAd(app, "ca-app-pub-0000000000000000/0000000000", new InterstitialAdManager.LoadListener() {
            @Override
            public void onAdLoaded(Object loaded) {
                ad[0] = loaded;
            }

            @Override
            public void onAdFailed(String error) {
            }
        });
        // Waits until the load callback has run, so an ad is ready when save is tapped.
        AdTestUtil.runUntil(() -> ad[0] != null);

        activity.findViewById(R.id.iv_actionbar_right1).performClick();
        File[] saved = new File(StoragePaths.getSaveDirectory()).listFiles();
        assertEquals(1, saved.length);
        // The name must be VID_, eight digits, an underscore, six digits and .mp4; the name is the
        // failure message.
        assertTrue(saved[0].getName(), saved[0].getName().matches("VID_\\d{8}_\\d{6}\\.mp4"));
        // ISO-8859-1 maps each byte to exactly one char, so comparing the strings compares the
        // bytes.
        assertEquals(new String(videoBytes, "ISO-8859-1"), new String(Files.readAllBytes(saved[0].toPath()), "ISO-8859-1"));
        assertEquals(app.getString(R.string.save_video_success), ShadowToast.getTextOfLatestToast());
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // The newest broadcast must ask the media scanner to scan the saved file.
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, broadcasts.get(broadcasts.size() - 1).getAction());
        assertEquals(SaveAdActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anEditReplacesThePlayingVideo() throws IOException {
        VideoPlayerActivity activity = start(record());
        // The edit hand-off passes the plain path, without the file scheme, as result_uri.
        activity.findViewById(R.id.iv_actionbar_right2).performClick();
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoEditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(video.getPath(), edit.getStringExtra("result_uri"));

        File edited = new File(StoragePaths.getVideoDir(), "VID_cache_edited.mp4");
        Files.write(edited.toPath(), videoBytes);
        // receiveResult delivers this result as if the edit screen had returned it; the edited
        // path must then be played with the file scheme added.
        shadowOf(activity).receiveResult(edit, Activity.RESULT_OK, new Intent().putExtra("result_uri", edited.getPath())
                .putExtra("text_animation", "Spin").putExtra("animation_text", "hi"));
        idle(100);
        assertPlaying("file://" + edited.getPath());
    }

    @Test
    public void instagramAndWhatsAppGetTheirIntentsAndAMissingAppIsToldOf() {
        // Only the Instagram package is installed at this point, so the Instagram share starts and
        // the WhatsApp one below cannot.
        install("com.instagram.android");
        VideoPlayerActivity activity = start(record());
        activity.findViewById(R.id.iv_share_instagram).performClick();
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("video/*", sent.getType());
        assertEquals("com.instagram.android", sent.getPackage());
        // The stream extra is the file uri of the recording, and the share is logged with
        // works_origin record.
        assertEquals(Uri.parse("file://" + video.getPath()), sent.getParcelableExtra(Intent.EXTRA_STREAM));
        FirebaseAnalytics.Event event = lastEvent();
        assertEquals("share_video", event.name);
        assertEquals("record", event.params.getString("works_origin"));

        activity.findViewById(R.id.iv_share_whatsapp).performClick();
        // With WhatsApp missing nothing is started and the install warning toast is shown instead.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(app.getString(R.string.install_app_warning), ShadowToast.getTextOfLatestToast());

        // A community video goes to WhatsApp as its web link.
        install("com.whatsapp");
        VideoPlayerActivity online = start(community());
        online.findViewById(R.id.iv_share_whatsapp).performClick();
        sent = shadowOf(online).getNextStartedActivity();
        assertEquals("text/plain", sent.getType());
        assertEquals("com.whatsapp", sent.getPackage());
        // The share page link is built from the video file name without its extension: clip.mp4
        // gives v=clip.
        assertEquals("http://cdn.videoshare.example/share/share.html?v=clip", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void facebookGetsTheRecordingOrTheCommunityLink() {
        install("com.facebook.katana");
        start(record()).findViewById(R.id.iv_share_facebook).performClick();
        // Shared contents accumulate across shares, so the newest entry is the one just made.
        List<?> shared = ShareDialog.getSharedContents();
        ShareVideoContent video = (ShareVideoContent) shared.get(shared.size() - 1);
        // A recording is shared as video content pointing at its local file uri.
        assertEquals(Uri.parse("file://" + this.video.getPath()), video.getVideo().getLocalUrl());

        start(community()).findViewById(R.id.iv_share_facebook).performClick();
        shared = ShareDialog.getSharedContents();
        ShareLinkContent link = (ShareLinkContent) shared.get(shared.size() - 1);
        // A community video is shared as a link to its share page, with img_url as the image and a
        // description formatted with nick_name.
        assertEquals(Uri.parse("http://cdn.videoshare.example/share/share.html?v=clip"), link.getContentUrl());
        assertEquals(Uri.parse("http://127.0.0.1:9/works/clip.jpg"), link.getImageUrl());
        assertEquals(app.getString(R.string.share_description, "Ann"), link.getContentDescription());
        assertEquals("community", lastEvent().params.getString("works_origin"));
    }

    @Test
    public void moreListsTheOtherVideoAppsAndSharesToThePickedOne() {
        for (String app : new String[]{"com.whatsapp", "com.example.chat"}) {
            IntentFilter filter = IntentFilter.create(Intent.ACTION_SEND, "video/*");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ComponentName component = new ComponentName(app, app + ".Share");
            shadowOf(this.app.getPackageManager()).addActivityIfNotPresent(component);
            shadowOf(this.app.getPackageManager()).addIntentFilterForActivity(component, filter);
        }
        VideoPlayerActivity activity = start(record());
        activity.findViewById(R.id.iv_share_more).performClick();
        // Lets the popup's show run before it is looked up.
        idle(10);
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        RecyclerView channels = (RecyclerView) popup.getContentView().findViewById(R.id.recycler_share_channel);
        // Only one of the two registered apps is listed, so com.whatsapp is left out of this list.
        assertEquals(1, channels.getAdapter().getItemCount());
        channels.findViewHolderForAdapterPosition(0).itemView.performClick();

        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.example.chat", sent.getPackage());
        assertEquals(Uri.parse("file://" + video.getPath()), sent.getParcelableExtra(Intent.EXTRA_STREAM));
        // Picking a channel sends the recording to that package and dismisses the popup.
        assertFalse(popup.isShowing());
    }

    @Test
    public void messengerGetsTheGifMadeFromTheVideo() throws Exception {
        install("com.facebook.orca");
        VideoPlayerActivity activity = start(record());
        activity.findViewById(R.id.iv_share_messenger).performClick();
        // The Messenger share first shows a progress dialog while the video is turned into a GIF.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // The converter's GL and decoder steps don't run here: its listener is told the GIF is done.
        Field task = ShareActivity.class.getDeclaredField("processingTask");
        // Reads the private processingTask of ShareActivity from the screen, then that task's
        // private listener, so the test can report progress and completion itself.
        task.setAccessible(true);
        Field listener = VideoToGifConverter.class.getDeclaredField("listener");
        listener.setAccessible(true);
        VideoToGifConverter.ConverterListener converted = (VideoToGifConverter.ConverterListener) listener.get(task.get(activity));
        String gif = StoragePaths.getGifDir() + "/emoji_1.gif";
        converted.onProgress(500, 1000);
        converted.onComplete(gif);
        // Lets the completion callbacks posted to the main looper run before the dialog and share
        // are checked.
        idle(10);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        List<ShareToMessengerParams> shares = MessengerUtils.getSharedParams();
        ShareToMessengerParams params = shares.get(shares.size() - 1);
        // Messenger receives the GIF as a file uri with the image/gif type.
        assertEquals(Uri.parse("file://" + gif), params.uri);
        assertEquals("image/gif", params.mimeType);

        // A second share sends the same GIF without converting again.
        activity.findViewById(R.id.iv_share_messenger).performClick();
        // One new share was recorded and processingTask is null, so the GIF from the first share
        // was reused with no new conversion.
        assertEquals(shares.size() + 1, MessengerUtils.getSharedParams().size());
        assertNull(task.get(activity));
    }
}
