/*
 * Checks the shop grid against the LocalServer from ServerTestBase, starting each test with empty
 * face storage. Each test adds packs to the server, opens ShopActivity, waits until the grid has
 * bound its last cell, then taps cells. It checks the download tags, the progress labels, the
 * toasts, the popups, the files on disk and what EffectRegistry holds. cell, open and installed
 * are shared helpers: cell moves the main looper forward before it looks for a view, so every
 * lookup also lets the UI catch up.
 */
package com.ixvonix.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.torberio.liveemoji.R;
import com.torberio.liveemoji.activity.ShopActivity;
import com.torberio.liveemoji.activity.Windows;
import com.torberio.liveemoji.model.EmojiShellInfo;
import com.torberio.liveemoji.server.LocalServer;
import com.torberio.liveemoji.view.SwipeToLoadLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ShopActivityTest extends ServerTestBase {

    /**
     * Emoji ids passed to addEmojiPack and setmEmojiId.
     */
    private static final int HORN = 29, PINOCCHIO = 33, PIG = 5;

    @Before
    public void setUp() throws IOException {
        Faces.emptyStorage();
    }

    /** A pack's zip holds its folder with the effect's files. */
    private static byte[] zip(String... entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (String entry : entries) {
                out.putNextEntry(new ZipEntry(entry));
                out.write(new byte[]{1, 2, 3});
            }
        }
        return bytes.toByteArray();
    }

    private static View cell(ShopActivity shop, int position, int id) {
        // Moves the main looper's clock on by 100 ms so posted layout work and delays can run
        // before the grid is searched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        RecyclerView grid = (RecyclerView) shop.findViewById(R.id.swipe_target);
        RecyclerView.ViewHolder holder = grid.findViewHolderForAdapterPosition(position);
        // Returns null while the holder at position is not bound, which lets await and assertNull
        // use it.
        return holder == null ? null : holder.itemView.findViewById(id);
    }

    private ShopActivity open(int packs) {
        ShopActivity shop = Robolectric.buildActivity(ShopActivity.class).setup().get();
        // The last position is packs - 1, so the activity counts as open only once every pack has
        // a bound cell.
        await(() -> cell(shop, packs - 1, R.id.iv_shop_perview) != null);
        return shop;
    }

    private static boolean installed(Class<?> effectClass) {
        for (BaseEffect effect : EffectRegistry.loadEffects(RuntimeEnvironment.getApplication())) {
            // Compares exact classes, so subclasses don't count.
            if (effect.getClass() == effectClass) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aTappedPackIsDownloadedAndInstalledAndAnInstalledOneAsksFirst() throws IOException {
        server.addEmojiPack(HORN, zip("horn/horn.png", "horn/imp_face.png"), 25);
        server.addEmojiPack(PINOCCHIO, zip("pinocchio/pinocchio.png"), 25);
        EmojiShellInfo horn = new EmojiShellInfo();
        horn.setmEmojiId(HORN);
        horn.setmResourceKey("emoji_29.zip");
        // Marks Horn as downloaded before the shop opens, which is why its cell shows no download
        // tag while Pinocchio's does.
        EffectRegistry.saveDownloaded(app, horn, null);
        ShopActivity shop = open(2);
        assertEquals(View.GONE, cell(shop, 0, R.id.iv_download_tag).getVisibility());
        assertEquals(View.VISIBLE, cell(shop, 1, R.id.iv_download_tag).getVisibility());

        cell(shop, 1, R.id.iv_shop_perview).performClick();
        // Done only when the tag and the progress label have both gone, meaning the download and
        // the install have finished.
        await(() -> cell(shop, 1, R.id.iv_download_tag).getVisibility() == View.GONE
                && cell(shop, 1, R.id.tv_emoji_progress).getVisibility() == View.GONE);
        assertTrue(new File(StoragePaths.getEmojiDir(), "emoji_33.zip").exists());
        assertTrue(installed(PinocchioEffect.class));
        assertEquals(Activity.RESULT_OK, shadowOf(shop).getResultCode());

        // Horn is registered but its files were never unpacked, so tapping it brings up the
        // redownload popup instead of using it at once.
        assertFalse(new File(StoragePaths.getBaseDir(), "horn/horn.png").exists());
        cell(shop, 0, R.id.iv_shop_perview).performClick();
        assertEquals(shop.getString(R.string.emoji_redownload_warning),
                ((TextView) Windows.popupView(shop, R.id.tv_content)).getText().toString());
        Windows.popupView(shop, R.id.tv_positive).performClick();
        await(() -> installed(HornEffect.class));
    }

    @Test
    public void aNewerPackAsksForAnUpgradeAndAFailedDownloadCanBeTappedAgain() throws Exception {
        server.addEmojiPack(PIG, zip("pig/pig_face.png", "pig/pig_earandmouth.png"), 26);
        server.addEmojiPack(PINOCCHIO, zip("pinocchio/pinocchio.png"), 25);
        ShopActivity shop = open(2);
        // Tapping the pig pack only shows the upgrade toast, and its download tag stays.
        cell(shop, 0, R.id.iv_shop_perview).performClick();
        assertEquals(shop.getString(R.string.upgrade_warning), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, cell(shop, 0, R.id.iv_download_tag).getVisibility());

        // Starting and then stopping a server gives a CDN address that nothing answers, so the
        // next download fails.
        LocalServer gone = new LocalServer();
        gone.start();
        gone.stop();
        CdnConfig.setCdnBaseUrl(gone.getCdnBaseUrl());
        cell(shop, 1, R.id.iv_shop_perview).performClick();
        await(() -> shop.getString(R.string.error_downloading_emojis).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, cell(shop, 1, R.id.iv_download_tag).getVisibility());
        // A failed download leaves no shell info row, so the same cell can be tapped again.
        assertTrue(EffectRegistry.queryShellInfos(shop).isEmpty());

        CdnConfig.setCdnBaseUrl(server.getCdnBaseUrl());
        cell(shop, 1, R.id.iv_shop_perview).performClick();
        await(() -> cell(shop, 1, R.id.iv_download_tag).getVisibility() == View.GONE
                && cell(shop, 1, R.id.tv_emoji_progress).getVisibility() == View.GONE);
        List<EmojiShellInfo> rows = EffectRegistry.queryShellInfos(shop);
        // Only the successful retry is recorded, as one Pinocchio row.
        assertEquals(1, rows.size());
        assertEquals(PINOCCHIO, rows.get(0).getmEmojiId());
    }

    @Test
    public void aRefreshWithNoPacksLeavesNoItemToTap() throws Exception {
        server.addEmojiPack(PINOCCHIO, zip("pinocchio/pinocchio.png"), 25);
        ShopActivity shop = open(1);
        LocalServer empty = new LocalServer();
        empty.start();
        // The second server needs the shared secret too, or its answers would fail the signature
        // check.
        empty.setSignSecret(SECRET);
        ApiConfig.setHost(empty.getBaseUrl());
        ((SwipeToLoadLayout) shop.findViewById(R.id.shop_swipe)).setRefreshing(true);
        View grid = shop.findViewById(R.id.swipe_target);
        // Refreshing moves the grid down, and its return to 0 shows the refresh has finished.
        assertTrue(grid.getTranslationY() != 0);
        await(() -> grid.getTranslationY() == 0);
        empty.stop();
        // After the refresh from a server with no packs, position 0 has no bound cell.
        assertNull(cell(shop, 0, R.id.iv_shop_perview));
    }
}
