package com.ixvonix.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class RacingAdLoaderTest {

    private AdData loaded;
    private Integer failedCode;

    private void race(String oid) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        new RacingAdLoader(context).loadAd(new AdParams.AdRequest2(oid, null, "placement-1", null, null, 1),
                new AdCallbackTypes.AdLoadListener() {
                    @Override
                    public void onLoaded(AdData ad) {
                        loaded = ad;
                    }

                    @Override
                    public void onFailed(String error, int code) {
                        failedCode = code;
                    }
                });
        AdTestUtil.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return loaded != null || failedCode != null;
            }
        });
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
        assertEquals(Integer.valueOf(1001), failedCode);
    }
}
