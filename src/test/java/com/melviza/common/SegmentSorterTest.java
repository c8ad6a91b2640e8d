/*
 * Checks that repeatedly taking segments off a worklist and passing them to
 * SegmentSorter.sortAndSplit sorts SortKeyed items by key, largest first, with duplicates kept.
 */
package com.melviza.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

public class SegmentSorterTest {
    /**
     * An item whose sort key is fixed when it is built.
     */
    static final class Keyed implements SortKeyed {
        final long key;

        Keyed(long key) {
            this.key = key;
        }

        public long getSortKey() {
            return key;
        }
    }

    @Test
    public void sortingByItsSegmentsPlacesLargerKeysFirst() {
        long[] keys = { 3, 1, 4, 1, 5, 9, 2, 6, 5, 3 };
        Keyed[] items = new Keyed[keys.length];
        for (int i = 0; i < keys.length; i++) {
            items[i] = new Keyed(keys[i]);
        }
        ArrayList segments = new ArrayList();
        SegmentSorter.addSegment(segments, 0, items.length);
        // Each pass takes the front segment, and sortAndSplit may add new ones; the sort is done
        // when none are left.
        while (segments.size() > 0) {
            Segment s = (Segment) segments.remove(0);
            SegmentSorter.sortAndSplit(segments, items, s.start, s.length);
        }
        long[] sorted = new long[keys.length];
        for (int i = 0; i < keys.length; i++) {
            sorted[i] = items[i].key;
        }
        assertEquals("[9, 6, 5, 5, 4, 3, 3, 2, 1, 1]", Arrays.toString(sorted));
    }
}
