/*
 * Tests interstitial ads. An ad loaded through InterstitialAdManager and then shown starts the
 * given host activity in a new task; that screen shows the unit and the app name, and its close
 * button finishes it. With no ad loaded, nothing starts and the host screen finishes on its own.
 * The last test checks that SolarAdAgent reports user info from a map that cannot be changed, by
 * reading the line logged under the AdEvent tag.
 */
package com.ixvonix.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.torberio.liveemoji.R;
import com.torberio.liveemoji.activity.CornerAdActivity;
import com.torberio.liveemoji.activity.VideoFinishAdActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class InterstitialAdManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private Object loadedAd;

    @Before
    public void setUp() {
        // Ads are reset before each test, so an ad loaded by an earlier test cannot affect the
        // no-ad case.
        AdTestUtil.resetAds();
    }

    @Test
    public void loadThenShowOpensTheHostScreenWithTheAd() throws Exception {
        String unit = "YOUR_CORNER_AD_UNIT_ID";
        InterstitialAdManager.getInstance().loadAd(app, unit, new InterstitialAdManager.LoadListener() {
            @Override
            public void onAdLoaded(Object ad) {
                loadedAd = ad;
            }

            @Override
            public void onAdFailed(String error) {
            }
        });
        // onAdFailed does nothing, so only a successful load ends this wait.
        AdTestUtil.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return loadedAd != null;
            }
        });

        InterstitialAdManager.getInstance().showAd(app, unit, new Intent(app, CornerAdActivity.class), false);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(CornerAdActivity.class.getName(), started.getComponent().getClassName());
        // The activity is started from the application context, which requires
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // The started intent is reused to build the screen, so the screen sees whatever showAd put
        // into it.
        CornerAdActivity screen = Robolectric.buildActivity(CornerAdActivity.class, started).setup().get();
        assertEquals(unit, ((TextView) screen.findViewById(R.id.ad_title)).getText().toString());
        assertEquals("Live Emoji", ((TextView) screen.findViewById(R.id.ad_app_name)).getText().toString());
        View close = screen.findViewById(R.id.btn_close);
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void withNoAdNothingOpensAndTheHostScreenFinishes() {
        InterstitialAdManager.getInstance().showAd(app, "YOUR_FINISH_AD_UNIT_ID", new Intent(app, VideoFinishAdActivity.class), false);
        // No ad was loaded for this unit, so showAd starts nothing.
        assertNull(shadowOf(app).getNextStartedActivity());

        // Built with no intent from showAd, the host screen finishes during setup.
        VideoFinishAdActivity screen = Robolectric.buildActivity(VideoFinishAdActivity.class).setup().get();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void userInfoInAReadOnlyMapIsReported() {
        SolarAdAgent.init(app);
        // A singletonMap throws on any change, so this passes only if reportUserInfo leaves the
        // map as it was given.
        SolarAdAgent.reportUserInfo(Collections.singletonMap("uid", "7"));
        // Idling runs any work queued on the main looper, so the report's log line exists before
        // it is read.
        shadowOf(Looper.getMainLooper()).idle();

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("AdEvent");
        String reported = logs.get(logs.size() - 1).msg;
        assertTrue(reported, reported.startsWith("ad_userinfo") && reported.contains("uid=7"));
    }
}
