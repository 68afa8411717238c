/*
 * Feeds TrackMetadata.parse literal status page bodies: the song title is everything after the
 * sixth comma, with HTML entities decoded, and when any of the first six fields is not a number
 * the whole result is null.
 */
package com.mivorio.dev137436.app217046;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Parsing of Shoutcast v1 status pages (7.html). */
@RunWith(RobolectricTestRunner.class)
public class TrackMetadataTest {

    @Test
    public void songTitleKeepsItsCommasAndDecodesEntities() {
        // The title itself contains commas, so only the first six commas may act as separators.
        TrackMetadata m = TrackMetadata.parse("<html><body>0,0,0,10,0,64,Crosby, Stills &amp; Nash, &#39;Wooden Ships&#x27;</body></html>");
        assertEquals("Crosby, Stills & Nash, 'Wooden Ships'", m.getSongTitle());
    }

    @Test
    public void missingSongTitleIsEmpty() {
        assertEquals("", TrackMetadata.parse("<html><body>1,1,1,10,1,96,</body></html>").getSongTitle());
        assertEquals("", TrackMetadata.parse("<html><body>1,1,1,10,1,96</body></html>").getSongTitle());
    }

    @Test
    public void aPageWithoutSixLeadingNumbersGivesNull() {
        assertNull(TrackMetadata.parse("<html><body>1,1,x,10,1,96,Song</body></html>"));
    }
}
