/*
 * Tests PlaylistLoader against a LocalOrigin. It loads a ten-segment VOD playlist and checks the
 * text, the end-list and live flags, the segment map and the last segment's id, sequence number
 * and duration. A master playlist must lead to its first variant. An HTML page loads as null, and
 * a string that is not a URL fails in the constructor.
 */
package com.galvilor.core.m3u8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.galvilor.core.segment.Segment;
import com.galvilor.core.tracking.LocalOrigin;

import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistLoaderTest {

    @Test
    public void loadsMediaPlaylistWithSegmentsFlagsAndText() throws Exception {
        // try-with-resources stops the origin's HTTP server even when an assertion fails.
        try (LocalOrigin origin = new LocalOrigin(10, 10)) {
            PlaylistLoader loader = new PlaylistLoader(origin.url("index.m3u8"));
            // These are the exact bytes the origin serves, so load and getContent must return the
            // text unchanged.
            String text = new String(origin.files.get("index.m3u8"), StandardCharsets.UTF_8);

            assertEquals(text, loader.load());
            assertEquals(text, loader.getContent());
            assertTrue(loader.isEndList());
            assertFalse(loader.isLive());
            assertEquals(10, loader.getSegments().size());
            // The segment map is keyed by absolute URL; seg10.ts is the tenth entry after
            // #EXT-X-MEDIA-SEQUENCE:1, so its sequence number is 10 and the expected id is "0-10".
            Segment last = loader.getSegments().get(origin.url("seg10.ts"));
            assertEquals("0-10", last.getSegId());
            assertEquals(10, last.getSN());
            assertEquals(10f, last.getDuration(), 0f);
        }
    }

    @Test
    public void followsMasterToFirstVariantAndRefusesOtherDocuments() throws Exception {
        try (LocalOrigin origin = new LocalOrigin(3, 10)) {
            // The second variant names a file the origin does not have, so getUrl pointing at
            // index.m3u8 and three loaded segments show that the first variant was followed.
            origin.put("master.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1\nindex.m3u8\n"
                    + "#EXT-X-STREAM-INF:BANDWIDTH=2\nmissing.m3u8\n");
            PlaylistLoader master = new PlaylistLoader(origin.url("master.m3u8"));
            assertTrue(master.load().startsWith("#EXTM3U"));
            assertEquals(origin.url("index.m3u8"), master.getUrl().toString());
            assertEquals(3, master.getSegments().size());

            origin.put("page.html", "<html></html>");
            // A body that is not a playlist makes load return null rather than throw.
            assertNull(new PlaylistLoader(origin.url("page.html")).load());
            // The constructor parses the string as a URL, so a malformed one throws before any
            // request is made.
            assertThrows(MalformedURLException.class, () -> new PlaylistLoader("no url"));
        }
    }
}
