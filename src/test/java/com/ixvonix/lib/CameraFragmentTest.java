/*
 * Runs the whole camera screen. launch builds MainActivity from the launcher Intent on emptied
 * storage with reset ads and waits until the mask list has rows. Each test then clicks views and
 * checks the activities started, the newest analytics event, toasts, and fields read by
 * reflection. The tests use the same index for an adapter position and for the fragment's private
 * emojis list, where None comes first and the installed packs follow. The main looper is idled
 * after clicks so posted work runs before assertions. Started activities are popped from the
 * shadow one per call. app, await and the server come from ServerTestBase.
 */
package com.ixvonix.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.torberio.liveemoji.R;
import com.torberio.liveemoji.activity.CornerAdActivity;
import com.torberio.liveemoji.activity.MainActivity;
import com.torberio.liveemoji.activity.ShopActivity;
import com.torberio.liveemoji.activity.SplashActivity;
import com.torberio.liveemoji.activity.SquareListActivity;
import com.torberio.liveemoji.activity.VideoFinishAdActivity;
import com.torberio.liveemoji.activity.VideoPlayerActivity;
import com.torberio.liveemoji.model.EmojiShellInfo;
import com.torberio.liveemoji.model.InAppEmojis;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CameraFragmentTest extends ServerTestBase {

    /**
     * main, camera and masks are set by launch, which every test calls first.
     */
    private MainActivity main;
    private CameraFragment camera;
    private RecyclerView masks;

    /** Starts the app from its launcher Intent and waits for the first run's mask list. */
    private void launch() throws Exception {
        // Storage and ad state are reset before the build, so each launch is a first run that
        // installs the built-in packs.
        Faces.emptyStorage();
        AdTestUtil.resetAds();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        camera = (CameraFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
        masks = (RecyclerView) main.findViewById(R.id.recycler_masks_cat1);
        // The list fills asynchronously, so the wait stops later view-holder lookups from finding
        // nothing.
        await(() -> masks.getChildCount() > 0);
    }

    private List<BaseEffect> effects() {
        // Reads the fragment's private emojis list by reflection. The tests treat index i as the
        // row at adapter position i.
        return getField(camera, "emojis");
    }

    private View mask(int position) {
        // Scrolling and then idling lays the row out, so findViewHolderForAdapterPosition has a
        // holder to return.
        masks.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return masks.findViewHolderForAdapterPosition(position).itemView;
    }

    private FirebaseAnalytics.Event lastEvent() {
        // Returns the newest event, so each check must directly follow the action that logs it.
        List<FirebaseAnalytics.Event> events = FirebaseAnalytics.getInstance(app).getEvents();
        return events.get(events.size() - 1);
    }

    private String started() {
        // Pops the next started activity and returns its class name. Each call consumes one entry.
        return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void launcherShowsTheCameraScreenAndStartsTheSplash() throws Exception {
        // Clearing the static versionCode makes it be read again, and it is checked as 25 after
        // the splash.
        ReflectionHelpers.setStaticField(DeviceInfo.class, "versionCode", null);
        launch();
        // The splash is started for a result with request code 1000. Returning RESULT_OK to main
        // is what logs the ads event with splash_finish.
        ShadowActivity.IntentForResult splash = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SplashActivity.class.getName(), splash.intent.getComponent().getClassName());
        assertEquals(1000, splash.requestCode);
        shadowOf(main).receiveResult(splash.intent, Activity.RESULT_OK, null);
        assertEquals(EventLogger.ADS, lastEvent().name);
        assertEquals("splash_finish", lastEvent().params.getString(EventLogger.EMOJI_ID));
        assertEquals("true", lastEvent().params.getString("ad_displayed"));
        // Every signed request sends the device's values.
        assertEquals("25", DeviceInfo.getVersionCode());
        // The first broadcast the app sent is the launcher shortcut request.
        Intent shortcut = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
        assertEquals("Live Emoji", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));

        // None first, then every built-in pack that the first run installed.
        assertEquals(1 + InAppEmojis.EMOJIS.size(), masks.getAdapter().getItemCount());
        assertTrue(effects().get(0) instanceof NoneEffect);

        // The community thumbnail opens the community, the shop button the shop.
        main.findViewById(R.id.iv_gallery).performClick();
        assertEquals("enter_community", lastEvent().name);
        assertEquals(SquareListActivity.class.getName(), started());
        main.findViewById(R.id.btn_shop).performClick();
        assertEquals(ShopActivity.class.getName(), started());
    }

    @Test
    public void selectingAMaskPostsItAndShowsItsTip() throws Exception {
        launch();
        // Starts at 1 to skip None and takes the first effect whose tip resource is nonzero.
        int position = 1;
        while (effects().get(position).getTipRes() == 0) {
            position++;
        }
        BaseEffect effect = effects().get(position);
        mask(position).findViewById(R.id.iv_mask_perview).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The click hands the same effect object to the camera session, read by reflection, and
        // shows its tip text. The logged emoji_id is the effect's description.
        assertSame(effect, getField(getField(camera, "cameraSession"), "effect"));
        assertEquals(main.getString(effect.getTipRes()),
                ((TextView) main.findViewById(R.id.tv_tips)).getText().toString());
        assertEquals("select_emoji", lastEvent().name);
        assertEquals(effect.getDescription(), lastEvent().params.getString("emoji_id"));

        // The shop's OK reloads the list: a pack it installed shows the "new" dot until selected.
        main.findViewById(R.id.btn_shop).performClick();
        Intent shop = shadowOf(main).getNextStartedActivityForResult().intent;
        // While the shop is open, the second stored row is saved again with the new flag set. The
        // shop's RESULT_OK then reloads the list, and the test expects that pack at position 2
        // with its dot.
        EmojiShellInfo info = EffectRegistry.queryShellInfos(app).get(1);
        info.setmIsNew(true);
        EffectRegistry.saveDownloaded(app, info, null);
        shadowOf(main).receiveResult(shop, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, mask(2).findViewById(R.id.new_emoji_red_dot).getVisibility());
        // Selecting a new pack shows the delete hint toast and clears its dot.
        mask(2).findViewById(R.id.iv_mask_perview).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main.getString(R.string.emoji_delete_tips), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, mask(2).findViewById(R.id.new_emoji_red_dot).getVisibility());
    }

    /**
     * A long press opens the fragment's confirmDialog. Clicking its positive view confirms, and
     * idling lets the result reach the list.
     */
    private void longPressAndConfirm(int position) {
        mask(position).findViewById(R.id.iv_mask_perview).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        DeleteAlertDialog dialog = getField(camera, "confirmDialog");
        assertTrue(dialog.popupWindow.isShowing());
        dialog.popupWindow.getContentView().findViewById(R.id.tv_positive).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void longPressDeletesAPackButNeverNone() throws Exception {
        launch();
        int count = masks.getAdapter().getItemCount();
        // Position 2 is a real pack, so its id must vanish from the stored rows as well as from
        // the list.
        int deleted = effects().get(2).getShellInfo().getmEmojiId();
        longPressAndConfirm(2);
        assertEquals(count - 1, masks.getAdapter().getItemCount());
        for (EmojiShellInfo info : EffectRegistry.queryShellInfos(app)) {
            assertFalse(info.getmEmojiId() == deleted);
        }

        // Position 0 is None. Confirming there leaves the count as it was and keeps None first.
        longPressAndConfirm(0);
        assertEquals(count - 1, masks.getAdapter().getItemCount());
        assertTrue(effects().get(0) instanceof NoneEffect);
    }

    @Test
    public void recordChecksTheStorageThenOpensThePlayerAndTheFinishAd() throws Exception {
        launch();
        // Discards the splash start so that later pops see only what recording starts.
        started(); // the splash
        View record = main.findViewById(R.id.btn_record);
        // The order of checks follows the storage states. An unmounted card gives the no-sdcard
        // toast, 10 available blocks give the low-storage toast, and 5000 available blocks let
        // recording begin.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        record.performClick();
        assertEquals(main.getString(R.string.no_sdcard_warning), ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 10, 10);
        record.performClick();
        assertEquals(main.getString(R.string.no_available_storage_warning), ShadowToast.getTextOfLatestToast());

        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 10000, 5000, 5000);
        record.performClick();
        assertEquals("begin_record", lastEvent().name);
        // The finish ad is loaded when the button is tapped. Waiting for its key in the manager's
        // loadedAds makes it ready for onVideoSaved below.
        Map<String, ?> ads = getField(InterstitialAdManager.getInstance(), "loadedAds");
        await(() -> ads.containsKey("YOUR_FINISH_AD_UNIT_ID"));
        // The recording's video (the render thread's MSG_VIDEO_SAVED) opens the player, then the
        // finish ad preloaded at the tap.
        String video = StoragePaths.getCacheDirPath() + "/VID_cache.mp4";
        // Calls onVideoSaved directly instead of recording. The player then gets a file Uri of the
        // path and the first effect's description as emoji_id, and nothing else is started.
        camera.onVideoSaved(video);
        // Newest first: the finish ad over the player; its screen shows the ad loaded at the tap.
        Intent ad = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoFinishAdActivity.class.getName(), ad.getComponent().getClassName());
        assertFalse(Robolectric.buildActivity(VideoFinishAdActivity.class, ad).setup().get().isFinishing());
        Intent player = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(Uri.parse("file://" + video), player.getData());
        assertEquals(effects().get(0).getDescription(), player.getStringExtra("emoji_id"));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    private CameraFragmentHandler screenHandler() {
        // Returns the session's uiHandler, so a frame thread built by hand reports to the live
        // screen.
        return getField(getField(camera, "cameraSession"), "uiHandler");
    }

    @Test
    public void thePlaceholderHidesWhileAFaceIsTrackedAndComesBackWhenItLeaves() throws Exception {
        launch();
        mask(1).findViewById(R.id.iv_mask_perview).performClick();
        // A one-element array lets the anonymous tracker return the face count the test changes
        // between frames: 1 first, then 0.
        final int[] faces = {1};
        CameraFrameThread source = new CameraFrameThread(screenHandler(), new FaceTracker(app) {
            @Override
            public int track(byte[] nv21, int width, int height, int rotation, boolean front, FaceData[] out, int max) {
                return faces[0];
            }
        });
        // Each processed frame reports through the screen handler. Idling 500 ms of main-looper
        // time lets the placeholder's change finish: hidden while a face is tracked, then visible
        // and fully opaque once it is lost.
        source.configure(Camera.open(0), 0);
        View holder = main.findViewById(R.id.holder);
        source.processFrame(source.acquireFrame(), 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, holder.getVisibility());

        faces[0] = 0;
        source.processFrame(source.acquireFrame(), 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, holder.getVisibility());
        assertEquals(1f, holder.getAlpha(), 0);
    }

    @Test
    public void monkeysTipStopsOnceTheMouthOpensOrTheEyesClose() throws Exception {
        launch();
        int position = 0;
        // Scans the installed effects for the MonkeyEffect.
        while (!(effects().get(position) instanceof MonkeyEffect)) {
            position++;
        }
        TextView tips = (TextView) main.findViewById(R.id.tv_tips);
        // Two faces are tried, each after a fresh selection: mouth open with lids open, then mouth
        // closed with lids shut. Selecting starts the tip animation, and one such frame through a
        // Stage bound to the screen handler must clear it.
        for (FaceData face : new FaceData[]{Faces.face(0, Faces.OPEN, Faces.LIDS_OPEN),
                Faces.face(0, Faces.CLOSED, Faces.LIDS_SHUT)}) {
            mask(position).findViewById(R.id.iv_mask_perview).performClick();
            assertNotNull(tips.getAnimation());
            new Faces.Stage(effects().get(position), app, screenHandler()).frame(face);
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(tips.getAnimation());
        }
    }

    @Test
    public void theCornerAdOpenedAfterTheSplashShowsItsImpressionAndTakesClicks() throws Exception {
        launch();
        View corner = main.findViewById(R.id.corner_ad);
        // The corner ad becomes visible on its own after launch. Only then is the splash built for
        // real and idled in 100 ms steps until it finishes, and its own result code is returned to
        // main.
        await(() -> corner.getVisibility() == View.VISIBLE);
        // The splash loads its opening ad while the corner ad waits.
        ShadowActivity.IntentForResult splashIntent = shadowOf(main).getNextStartedActivityForResult();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, splashIntent.intent).setup().get();
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return splash.isFinishing();
        });
        shadowOf(main).receiveResult(splashIntent.intent, shadowOf(splash).getResultCode(), null);
        // Drains every pending start, including the opening ad's screen, so the next pop is the
        // corner ad's.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // the opening ad's screen
        }

        corner.performClick();
        Intent ad = shadowOf(main).getNextStartedActivity();
        assertEquals(CornerAdActivity.class.getName(), ad.getComponent().getClassName());
        CornerAdActivity screen = Robolectric.buildActivity(CornerAdActivity.class, ad).setup().get();
        // Impressions and clicks are confirmed through AdEvent log lines that begin with the event
        // name and the ad unit.
        assertTrue(adEvent("ad_show YOUR_CORNER_AD_UNIT_ID"));
        screen.findViewById(R.id.ad_content).performClick();
        assertTrue(adEvent("ad_click YOUR_CORNER_AD_UNIT_ID"));
    }

    /**
     * True when any AdEvent message starts with the prefix. Earlier matching lines also count.
     */
    private static boolean adEvent(String prefix) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AdEvent")) {
            if (item.msg.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }
}
