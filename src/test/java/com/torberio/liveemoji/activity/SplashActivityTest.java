/*
 * Checks the three ways SplashActivity ends: after its countdown once the opening ad has shown, at
 * once when the ad cannot load, and at once from skip. AdTestUtil.runUntil is given the condition
 * that marks the ad screen as started or the splash as finished, and resetAds runs before each
 * test.
 */
package com.torberio.liveemoji.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.ixvonix.lib.AdTestUtil;
import com.torberio.liveemoji.R;
import com.torberio.liveemoji.view.EmojiProgressbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Resets ad state before each test so that an ad loaded by one test is not found by the
        // next.
        AdTestUtil.resetAds();
    }

    @Test
    public void finishesWithOkAfterShowingTheOpeningAd() throws Exception {
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AdTestUtil.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The splash starts the opening ad screen once its ad has loaded.
                return shadowOf(app).peekNextStartedActivity() != null;
            }
        });
        Intent adScreen = shadowOf(app).getNextStartedActivity();
        assertEquals(OpeningAdActivity.class.getName(), adScreen.getComponent().getClassName());
        // The progress bar counts to 5000, and the looper steps below show the splash finishing
        // between 4000 and 5100 ms later.
        assertEquals(5000, ((EmojiProgressbar) splash.findViewById(R.id.emoji_progressbar)).getMax());
        // The opening ad screen finds the ad the splash loaded (same unit id).
        assertFalse(Robolectric.buildActivity(OpeningAdActivity.class, adScreen).setup().get().isFinishing());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
        assertFalse(splash.isFinishing());
        // 4000 + 1100 = 5100 ms, which passes 5000, and the splash finishes with RESULT_OK.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(splash.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(splash).getResultCode());
    }

    @Test
    public void finishesAtOnceWhenTheAdFails() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the ad load fails.
        shadowOf(cm).setActiveNetworkInfo(null);
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AdTestUtil.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return splash.isFinishing();
            }
        });
        assertTrue(splash.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(splash).getResultCode());
        // No ad screen was started.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void skipShowsOnceTheAdLoadsAndFinishesAtOnce() throws Exception {
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AdTestUtil.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(app).peekNextStartedActivity() != null;
            }
        });
        View skip = splash.findViewById(R.id.btn_skip);
        // Skip is visible once the ad has loaded.
        assertEquals(View.VISIBLE, skip.getVisibility());

        skip.performClick();
        // Skip finishes the splash at once with RESULT_OK, without waiting for the countdown.
        assertTrue(splash.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(splash).getResultCode());
    }
}
