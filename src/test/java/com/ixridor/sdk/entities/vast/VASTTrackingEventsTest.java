/*
 * Builds tracking events through defineObject calls, the way a parser would, and checks which tags
 * are kept and how each offset text is read as a time or a percent.
 */
package com.ixridor.sdk.entities.vast;

import static org.junit.Assert.assertEquals;

import com.ixridor.sdk.entities.vast.VASTTrackingEvents.VASTTracking;
import com.ixridor.sdk.entities.vast.VASTTrackingEvents.VASTTracking.OffsetType;
import com.ixridor.sdk.parsers.enums.TagType;

import org.junit.Test;

public class VASTTrackingEventsTest {

    /**
     * Sets the event and offset attributes and the element text, then binds the tracking to events
     * as a Tracking tag.
     */
    private static VASTTracking tracking(VASTTrackingEvents events, String event, String offset) {
        VASTTracking tracking = new VASTTracking();
        tracking.defineObject(TagType.ATTRIBUTE, "event", event);
        tracking.defineObject(TagType.ATTRIBUTE, "offset", offset);
        tracking.defineObject(TagType.TEXT, "__self-text", "http://t/" + event);
        events.defineObject(TagType.TAG, "Tracking", tracking);
        return tracking;
    }

    @Test
    public void boundEventsKeepTheirDataAndReadTheirOffsets() {
        VASTTrackingEvents events = new VASTTrackingEvents();
        VASTTracking progress = tracking(events, "progress", "01:02:03.250");
        VASTTracking quarter = tracking(events, "firstQuartile", "25%");
        VASTTracking start = tracking(events, "start", "00:00:00");
        VASTTracking broken = tracking(events, "midpoint", "soon");
        // A tag under any other name is not kept, hence the 4 events below.
        events.defineObject(TagType.TAG, "Unknown", "ignored");

        assertEquals(4, events.getEvents().size());
        assertEquals(progress, events.getEvents().get(0));
        assertEquals("progress", progress.getEvent());
        assertEquals("http://t/progress", progress.getText());

        // 01:02:03.250 is 1 h, 2 min and 3.25 s: 3600000 + 120000 + 3250 = 3723250 ms.
        assertEquals(3723250L, progress.getOffsetAsTime());
        assertEquals(OffsetType.TIME, progress.identifyOffsetType());
        assertEquals(25L, quarter.getOffsetAsPercent());
        assertEquals(OffsetType.PERCENT, quarter.identifyOffsetType());
        // An all-zero time is expected to count as unidentified, as are an offset that does not
        // parse (read as 0 ms) and a missing offset.
        assertEquals(OffsetType.UNIDENTIFIED, start.identifyOffsetType());
        assertEquals(0L, broken.getOffsetAsTime());
        assertEquals(OffsetType.UNIDENTIFIED, broken.identifyOffsetType());
        assertEquals(OffsetType.UNIDENTIFIED, new VASTTracking().identifyOffsetType());
    }
}
