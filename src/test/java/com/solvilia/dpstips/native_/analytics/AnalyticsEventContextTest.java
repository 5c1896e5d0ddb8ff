package com.solvilia.dpstips.native_.analytics;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The event context (eVar1/prop1) of a hit: its parts are cut to a number of UTF-8 bytes, never inside a character,
 * and no shorter than they fit (non-ASCII text was cut short).
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsEventContextTest {

    @Test
    public void nonAsciiNamesAreCutToTheirByteLimitsWithoutSplittingACharacter() {
        TrackEvent event = new TrackEvent(TrackEventType.FOLIO_CONTENT_VIEW);
        // 2-byte ü and ä, 3-byte € and 4-byte 😀: the folio name keeps 27 bytes, the stack title 25
        event.folioName = "Frühling äußerst € schön 😀 und länger";
        event.stackTitle = "€€€€€€€€€";
        event.screenId = "12";
        assertEquals("ContView   | Frühling äußerst € sch | €€€€€€€€ | 12", AnalyticsEventHelper.getEventContext(event));
    }
}
