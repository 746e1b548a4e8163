/*
 * Tests ad loading. RacingAdLoader returns facebook's ad when PubNative fails and code 1001 when
 * both fail, and it still loads after a timed-out race. FacebookNativeAdManager loads again after
 * its own timeout and drops the late answer. A destroyed cached ad is not handed out again, and
 * PubNativeAdAgent removes its click listeners on release. The shared listener stores the last
 * result in loaded or failedCode, and answered becomes true once either one is set.
 */
package com.ixvonix.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class RacingAdLoaderTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private AdData loaded;
    private Integer failedCode;
    private final AdCallbackTypes.AdLoadListener listener = new AdCallbackTypes.AdLoadListener() {
        @Override
        public void onLoaded(AdData ad) {
            loaded = ad;
        }

        @Override
        public void onFailed(String error, int code) {
            failedCode = code;
        }
    };
    private final Callable<Boolean> answered = new Callable<Boolean>() {
        @Override
        public Boolean call() {
            return loaded != null || failedCode != null;
        }
    };

    private AdParams.AdRequestSetting request(String oid) {
        // The tests expect the placement name to come back as the loaded ad's title.
        return new AdParams.AdRequestSetting(oid, null, "placement-1", null, null, 1);
    }

    private void race(String oid) throws Exception {
        load(new RacingAdLoader(context), oid);
    }

    private void load(AdLoader loader, String oid) throws Exception {
        // Both results are cleared so the wait ends only on this load's answer.
        loaded = null;
        failedCode = null;
        loader.loadAd(request(oid), listener);
        AdTestUtil.runUntil(answered);
    }

    /**
     * Starts a load whose facebook answer waits on the main looper, which is not run, and moves
     * the clock on until its 8 s timeout (posted from a background thread) has fired.
     */
    private void timeOut(AdLoader loader, String oid) throws Exception {
        loader.loadAd(request(oid), listener);
        // Up to 500 simulated seconds, each followed by a short real sleep that gives the
        // background thread a chance to see the new time and post the timeout.
        for (int i = 0; i < 500 && !answered.call(); i++) {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            Thread.sleep(10);
        }
        // No ad means the load ended by timing out, not by a facebook answer.
        assertNull(loaded);
    }

    @Test
    public void facebookAdWinsWhilePubNativeFails() throws Exception {
        // PubNative has no app token here, so only facebook answers.
        race("oid-1");
        assertNull(failedCode);
        assertEquals("placement-1", loaded.getTitle());
        assertEquals("oid-1", loaded.getOid());
    }

    @Test
    public void failsWhenEveryLoaderFails() throws Exception {
        // facebook refuses an empty oid, PubNative has no app token.
        race("");
        assertNull(loaded);
        // Both loaders failed, so the racing loader reports 1001.
        assertEquals(Integer.valueOf(1001), failedCode);
    }

    @Test
    public void aRaceAfterATimedOutOneStillLoads() throws Exception {
        RacingAdLoader loader = new RacingAdLoader(context);
        // The first load ends with the timeout code; the same loader must then serve a new request
        // normally.
        timeOut(loader, "oid-2");
        assertEquals(Integer.valueOf(1001), failedCode);

        load(loader, "oid-3");
        assertNull(failedCode);
        assertEquals("oid-3", loaded.getOid());
    }

    @Test
    public void facebookLoadsAgainAfterATimedOutLoad() throws Exception {
        FacebookNativeAdManager manager = new FacebookNativeAdManager(context);
        timeOut(manager, "oid-4");
        // The facebook manager's own timeout reports 1014.
        assertEquals(Integer.valueOf(1014), failedCode);
        // The late answer of the timed-out load is dropped.
        shadowOf(Looper.getMainLooper()).idle();
        // The late answer for oid-4, queued on the main looper, has now run, and loaded is still
        // null.
        assertNull(loaded);

        load(manager, "oid-5");
        assertNull(failedCode);
        assertEquals("oid-5", loaded.getOid());
    }

    @Test
    public void aDestroyedCachedFacebookAdIsNotHandedOutAgain() throws Exception {
        // One-hour caching is switched on for oid-6 only, and the finally block removes it so
        // other tests do not see it.
        AdConfig.cacheExpireHours.put("oid-6", 1.0);
        try {
            FacebookNativeAdManager manager = new FacebookNativeAdManager(context);
            load(manager, "oid-6");
            AdData destroyed = loaded;
            manager.destroyAd(destroyed);
            manager.releaseAd(destroyed);

            // After the destroy and the release, loading the same oid again must give a different
            // AdData, not the destroyed one.
            load(manager, "oid-6");
            assertNotNull(loaded);
            assertNotSame(destroyed, loaded);
        } finally {
            AdConfig.cacheExpireHours.remove("oid-6");
        }
    }

    @Test
    public void aReleasedPubNativeAdLeavesItsClickablesUnclickable() {
        PubNativeAdAgent agent = new PubNativeAdAgent(context);
        AdData ad = new AdData();
        ad.setExtras(new HashMap<String, String>());
        View button = new Button(context);
        agent.registerAdView(ad, new FrameLayout(context), null, Collections.singletonList(button));
        // Idling runs the registration work queued on the main looper, so the listener is attached
        // before it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(button.hasOnClickListeners());

        // Releasing the ad must remove the click listener from each view registered as clickable.
        agent.releaseAd(ad);
        assertFalse(button.hasOnClickListeners());
    }
}
