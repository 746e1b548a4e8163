package com.ixvonix.lib;

import android.content.Context;
import android.view.View;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * races a facebook native ad against a PubNative ad: the facebook ad is
 * returned if it loads, the PubNative ad only if the facebook ad failed
 */
public class RacingAdLoader implements AdLoader {

    /**
     * Set by the race timeout and cleared when the next race starts polling. Once it is true, the
     * polling loop exits.
     */
    private volatile boolean timedOut = false;
    private static final int STATE_INIT = 0;
    private static final int STATE_LOADED = 1;
    private static final int STATE_FAILED = 2;

    /**
     * context, to be used across the class
     */
    private Context context;

    /**
     * load timeout
     */
    private static final int TIMEOUT_MS = 8000;  // 8 seconds

    /**
     * key is ad object reference, and value is ad loader object reference
     */
    private static Map<AdData, AdLoader> adLoaderByAd = new HashMap<AdData, AdLoader>();

    /**
     * prefix for keeping track of racing ad slots
     */
    private static final String FB_KEY_PREFIX = "RACING_FB_";

    /**
     * prefix for keeping track of racing ad slots
     */
    private static final String PN_KEY_PREFIX = "RACING_PN_";

    /**
     * key is prefix + oid, value is racing slot object reference
     */
    private static Map<String, RacingSlot> slotsByOid = new HashMap<String, RacingSlot>();

    /**
     * Holds one network's outcome for one oid until the polling loop reads it.
     */
    class RacingSlot {
        /**
         * state (INIT, LOADED or FAILED)
         */
        volatile int state;

        /**
         * ad object, null initially
         */
        AdData ad;

        /**
         * construct a slot object with specified state for
         * holding an ad object
         *
         * @param state slot state
         */
        RacingSlot(int state) {
            this.state = state;
        }

        /**
         * get slot's state
         *
         * @return INIT, LOADED, or FAILED
         */
        public int getState() {
            return state;
        }

        /**
         * set specified state for the slot
         *
         * @param state
         */
        public void setState(int state) {
            this.state = state;
        }

        /**
         * get ad object being held in the slot
         *
         * @return ad object reference
         */
        public AdData getAd() {
            return ad;
        }

        /**
         * set ad for a slot
         *
         * @param ad ad object reference
         */
        public void setAd(AdData ad) {
            this.ad = ad;
        }
    }

    public RacingAdLoader(final Context context) {
        this.context = context;
    }

    private boolean isTimedOut() {
        return timedOut;
    }

    private void setTimedOut(boolean timedOut) {
        this.timedOut = timedOut;
    }

    /**
     * load a facebook ad and a PubNative ad at the same time and
     * report the winner to the listener
     *
     * @param request
     * @param listener
     */
    private void loadRacingAd(final AdParams.AdRequestSetting request,
                              final AdCallbackTypes.AdLoadListener listener) {
        // The separate prefixes keep the facebook and PubNative slots for one oid apart in the
        // shared map. Both slots are replaced with fresh INIT slots on every request for that oid.
        final String fbKey = FB_KEY_PREFIX + request.getOid();
        final String pnKey = PN_KEY_PREFIX + request.getOid();

        // init the slot to initial state, 0 means no one
        // is loaded for that slot yet
        slotsByOid.put(fbKey, new RacingSlot(STATE_INIT));
        slotsByOid.put(pnKey, new RacingSlot(STATE_INIT));

        // Each race creates new loaders. The winner is remembered in adLoaderByAd so later calls
        // on the ad go to it.
        final FacebookNativeAdManager fbNativeAdManager = new FacebookNativeAdManager(context);
        fbNativeAdManager.loadAd(request,
            new AdCallbackTypes.AdLoadListener() {
                @Override
                public void onLoaded(AdData ad) {
                    if (DebugLog.isEnabled()) {
                        DebugLog.log("facebook ad load succeed > " + ad.getTitle());
                    }
                    // Written from the network callback and read by the polling loop.
                    slotsByOid.get(fbKey).setAd(ad);
                    slotsByOid.get(fbKey).setState(STATE_LOADED);
                }

                @Override
                public void onFailed(String error, int code) {
                    if (DebugLog.isEnabled()) {
                        DebugLog.log("facebook ad load failed > " + error);
                    }
                    slotsByOid.get(fbKey).setState(STATE_FAILED);
                }
        });

        final PubNativeAdAgent pubAdManager = new PubNativeAdAgent(context);
        pubAdManager.loadAd(request, new AdCallbackTypes.AdLoadListener() {
            @Override
            public void onLoaded(AdData ad) {
                if (DebugLog.isEnabled()) {
                    DebugLog.log("PubNative ad load succeed > " + ad.getTitle());
                }
                slotsByOid.get(pnKey).setAd(ad);
                slotsByOid.get(pnKey).setState(STATE_LOADED);
            }

            @Override
            public void onFailed(String error, int code) {
                if (DebugLog.isEnabled()) {
                    DebugLog.log("PubNative ad load failed > " + error);
                }
                slotsByOid.get(pnKey).setState(STATE_FAILED);
            }
        });

        // The loop below holds the loader handler until a decision is reached. The timeout goes to
        // the timer handler instead, so that it can still run.
        MainHandler.getLoaderHandler().post(new Runnable() {
            @Override
            public void run() {
                setTimedOut(false);
                // timeout routine
                final Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        setTimedOut(true);
                        AdCallbacks.notifyFailed(listener, "load racing ad timeout", 1001);
                    }
                };

            // The race is limited to 8 s. A timeout reports 1001.
            MainHandler.getTimerHandler().postDelayed(runnable, TIMEOUT_MS);

            // keep polling the slots until one decides the result or the timeout fires
            while (!isTimedOut()) {
                // Facebook wins whenever it loads, even if PubNative loaded first. PubNative wins
                // only after facebook failed, and both failing reports 1001.
                if (slotsByOid.get(fbKey).getState() == STATE_LOADED) {
                    adLoaderByAd.put(slotsByOid.get(fbKey).getAd(),
                            fbNativeAdManager);
                    // The winner is recorded before the listener is notified, so calls the
                    // listener makes on the ad reach the right loader.
                    AdCallbacks.notifyLoaded(listener, slotsByOid.get(fbKey).getAd());
                    MainHandler.getTimerHandler().removeCallbacks(runnable);
                    break;
                } else if (slotsByOid.get(fbKey).getState() == STATE_FAILED &&
                        slotsByOid.get(pnKey).getState() == STATE_LOADED) {
                    adLoaderByAd.put(slotsByOid.get(pnKey).getAd(),
                            pubAdManager);
                    AdCallbacks.notifyLoaded(listener, slotsByOid.get(pnKey).getAd());
                    MainHandler.getTimerHandler().removeCallbacks(runnable);
                    break;
                } else if (slotsByOid.get(fbKey).getState() == STATE_FAILED &&
                        slotsByOid.get(pnKey).getState() == STATE_FAILED) {
                    AdCallbacks.notifyFailed(listener, "load racing ad failed", 1001);
                    MainHandler.getTimerHandler().removeCallbacks(runnable);
                    break;
                }
            }
            }
        });
    }

    @Override
    public void loadAd(final AdParams.AdRequestSetting request, final AdCallbackTypes.AdLoadListener listener) {
        loadRacingAd(request, listener);
    }

    @Override
    public void loadAdList(AdParams.AdRequestSetting request, AdCallbackTypes.AdListCallback listener) {
        // no implementation
    }

    @Override
    public void onAdCached(final AdData ad) {
        // this is specially done to prevent null pointer dereference
        if (!adLoaderByAd.containsKey(ad) || adLoaderByAd.get(ad) == null) {
            return;
        }
        // Forwarded only to the loader that won the race for this ad. Other ads are ignored.
        adLoaderByAd.get(ad).onAdCached(ad);
    }

    @Override
    public void showAdImage(final AdData ad) {
        // this is specially done to prevent null pointer dereference
        if (!adLoaderByAd.containsKey(ad) || adLoaderByAd.get(ad) == null) {
            return;
        }
        adLoaderByAd.get(ad).showAdImage(ad);
    }

    @Override
    public void registerAdView(final AdData ad, final View adView,
                               final AdCallbackTypes.InteractionListener clickListener) {
        // this is specially done to prevent null pointer dereference
        if (!adLoaderByAd.containsKey(ad) || adLoaderByAd.get(ad) == null) {
            return;
        }
        adLoaderByAd.get(ad).registerAdView(ad, adView, clickListener);
    }

    @Override
    public void registerAdView(final AdData ad, final View adView,
                               final AdCallbackTypes.InteractionListener clickListener,
                               final List<View> clickables) {
        // this is specially done to prevent null pointer dereference
        if (!adLoaderByAd.containsKey(ad) || adLoaderByAd.get(ad) == null) {
            return;
        }
        adLoaderByAd.get(ad).registerAdView(ad, adView, clickListener, clickables);
    }

    @Override
    public void onAdExpanded(final AdData ad,
                             final AdCallbackTypes.AdOpenListener listener) {
        // this is specially done to prevent null pointer dereference
        if (!adLoaderByAd.containsKey(ad) || adLoaderByAd.get(ad) == null) {
            return;
        }
        adLoaderByAd.get(ad).onAdExpanded(ad, listener);
    }

    @Override
    public void releaseAd(final AdData ad) {
        // this is specially done to prevent null pointer dereference
        if (!adLoaderByAd.containsKey(ad) || adLoaderByAd.get(ad) == null) {
            return;
        }
        adLoaderByAd.get(ad).releaseAd(ad);
        // The mapping is removed after release, so later calls on this ad do nothing here.
        adLoaderByAd.remove(ad);
    }

    @Override
    public void destroyAd(final AdData ad) {
        // this is specially done to prevent null pointer dereference
        if (!adLoaderByAd.containsKey(ad) || adLoaderByAd.get(ad) == null) {
            return;
        }
        // Unlike releaseAd, the mapping is kept after destroy.
        adLoaderByAd.get(ad).destroyAd(ad);
    }

    @Override
    public void showAd(final AdData ad) {
        // this is specially done to prevent null pointer dereference
        if (!adLoaderByAd.containsKey(ad) || adLoaderByAd.get(ad) == null) {
            return;
        }
        adLoaderByAd.get(ad).showAd(ad);
    }
}
