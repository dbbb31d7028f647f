/*
 * Tests SegmentCache with and without its disk tier, each cache in a fresh temporary directory.
 * The removal listener records sequence numbers in two lists. The tests can then assert which
 * segment only left memory and which left the cache altogether. Cases cover spilling to disk,
 * least-recently-used removal, memory-only loss, reading the number from a key, clear, and a disk
 * path that is a file.
 */
package com.galvilor.core.segment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SegmentCacheTest {

    /**
     * Sequence numbers passed to onMemoryEvicted, in call order.
     */
    private final List<Long> memoryEvicted = new ArrayList<>();
    /**
     * Sequence numbers passed to onSegmentRemoved, in call order.
     */
    private final List<Long> diskRemoved = new ArrayList<>();

    private SegmentCache cache(boolean disk) throws Exception {
        // Each call creates its own directory, so two caches in one test share no files.
        SegmentCache cache = new SegmentCache(2, 400 * 1024, disk, Files.createTempDirectory("segments").toFile());
        cache.setRemovalListener(new SegmentCache.CacheListener() {
            @Override
            public void onSegmentRemoved(long sn) {
                diskRemoved.add(sn);
            }

            @Override
            public void onMemoryEvicted(long sn) {
                memoryEvicted.add(sn);
            }
        });
        return cache;
    }

    private static Segment segment(long sn) {
        Segment segment = new Segment("0-" + sn);
        byte[] data = new byte[100 * 1024];
        // Filling with the sequence number gives each segment its own content, so comparing a
        // read-back with a fresh segment(sn) proves the right bytes returned.
        Arrays.fill(data, (byte) sn);
        segment.setBuffer(data);
        return segment;
    }

    @Test
    public void diskTierKeepsWhatMemoryEvictsAndEvictsLeastRecentlyUsed() throws Exception {
        SegmentCache cache = cache(true);
        for (long sn = 1; sn <= 3; sn++) {
            cache.put("0-" + sn, segment(sn));
        }
        // The third put pushes segment 1 out of memory, and it is the only one reported.
        assertEquals(Arrays.asList(1L), memoryEvicted);
        // Segment 1 is still readable after leaving memory, with its bytes intact, here from the
        // disk tier.
        assertArrayEquals(segment(1).getBuffer(), cache.getSegment("0-1").getBuffer());

        cache.put("0-4", segment(4));
        // Reading segment 1 above made it recent, so the fourth put drops segment 2, not 1, from
        // the cache entirely.
        assertEquals(Arrays.asList(2L), diskRemoved);
        assertFalse(cache.contains("0-2"));
    }

    @Test
    public void memoryOnlyEntryKeysClearAndUnopenableDisk() throws Exception {
        SegmentCache memory = cache(false);
        for (long sn = 1; sn <= 3; sn++) {
            memory.put("0-" + sn, segment(sn));
        }
        // Without the disk tier, the segment pushed out of memory is gone.
        assertFalse(memory.contains("0-1"));
        assertTrue(memory.contains("0-3"));

        // The number after the dash in the key is reported, here 42 from "1-42".
        memory.onEntryRemoved("1-42");
        assertEquals(Arrays.asList(42L), diskRemoved);

        SegmentCache disk = cache(true);
        disk.put("0-5", segment(5));
        disk.clear();
        memory.clear();
        assertFalse(disk.contains("0-5"));
        assertFalse(memory.contains("0-3"));

        // A plain file given as the disk location still lets put and getSegment work.
        SegmentCache noDisk = new SegmentCache(2, 400 * 1024, true, Files.createTempFile("segments", "").toFile());
        noDisk.put("0-6", segment(6));
        assertTrue(noDisk.contains("0-6"));
        assertArrayEquals(segment(6).getBuffer(), noDisk.getSegment("0-6").getBuffer());
    }
}
