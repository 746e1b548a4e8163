/*
 * Checks that EventLogger forwards its calls to Firebase Analytics. A named event carries its id
 * under EMOJI_ID together with every entry of the extra map. An error goes out as an ERRORS event,
 * with its category as the id and its text under ERROR_MSG. Each test reads back the newest event
 * recorded by the analytics instance of the test application.
 */
package com.ixvonix.lib;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class EventLoggerTest {

    @Test
    public void anEventReachesAnalyticsWithItsParameters() {
        Application app = RuntimeEnvironment.getApplication();
        Map<String, String> extra = new HashMap<>();
        extra.put(EventLogger.SHARE_CHANNEL, "whatsapp");
        // The id "12" is stored under EMOJI_ID beside the single extra entry, so exactly two
        // parameters are expected.
        EventLogger.logEvent(app, extra, EventLogger.SHARE_VIDEO, "12");

        List<FirebaseAnalytics.Event> events = FirebaseAnalytics.getInstance(app).getEvents();
        // The event just logged is the last in the list, so taking the final entry ignores any
        // event recorded before it.
        FirebaseAnalytics.Event event = events.get(events.size() - 1);
        assertEquals(EventLogger.SHARE_VIDEO, event.name);
        assertEquals("12", event.params.getString(EventLogger.EMOJI_ID));
        assertEquals("whatsapp", event.params.getString(EventLogger.SHARE_CHANNEL));
        assertEquals(2, event.params.size());
    }

    @Test
    public void anErrorIsLoggedUnderItsCategoryWithItsIdAndMessage() {
        Application app = RuntimeEnvironment.getApplication();
        // The extra map is null here, so the error event must be built with no extras at all.
        EventLogger.logError(app, null, EventLogger.VIDEO_PROCESS_ERROR, "decoder failed");

        List<FirebaseAnalytics.Event> events = FirebaseAnalytics.getInstance(app).getEvents();
        FirebaseAnalytics.Event event = events.get(events.size() - 1);
        assertEquals(EventLogger.ERRORS, event.name);
        assertEquals(EventLogger.VIDEO_PROCESS_ERROR, event.params.getString(EventLogger.EMOJI_ID));
        assertEquals("decoder failed", event.params.getString(EventLogger.ERROR_MSG));
    }
}
