/*
 * Checks TopN, which keeps at most n elements with unique ids, listed by ascending time, and
 * refuses times of zero or below, repeated ids, and, when full, times older than all it holds.
 * updatedVer counts only accepted pushes.
 */
package com.teldatro.kernel.shared.topn;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class TopNTest {

    static List<String> ids(TopN topN) {
        // Integer.MAX_VALUE asks for every element held.
        return ids(topN.top(Integer.MAX_VALUE));
    }

    static List<String> ids(List<TopN.TopElement> list) {
        List<String> ids = new ArrayList<>();
        for (TopN.TopElement e : list) {
            ids.add(e.getElementId() + "@" + e.getTime());
        }
        return ids;
    }

    @Test
    void keepsTheNewestMaxByTimeWithUniqueIds() {
        TopN topN = TopN.topN(3);
        assertTrue(topN.push("a", 20));
        assertTrue(topN.push("b", 10));
        assertTrue(topN.push("c", 30));
        assertEquals(Arrays.asList("b@10", "a@20", "c@30"), ids(topN));
        // full: a newer one drops the oldest, one older than all is refused
        assertTrue(topN.push("d", 25));
        assertEquals(Arrays.asList("a@20", "d@25", "c@30"), ids(topN));
        // With the set full at 20, 25 and 30, a time of 5 is older than all of them and is
        // refused.
        assertFalse(topN.push("e", 5));
        assertTrue(topN.push("f", 40));
        assertEquals(Arrays.asList("d@25", "c@30", "f@40"), ids(topN));
        assertTrue(topN.contains("d"));
        assertFalse(topN.contains("a"));
        assertEquals(Arrays.asList("d@25", "c@30"), ids(topN.top(2)));
        // Five accepted pushes, a, b, c, d and f. The refused e is not counted.
        assertEquals(5, topN.updatedVer());
        assertEquals(3, topN.size());
    }

    @Test
    void refusesRepeatedIdsAndTimesNotAboveZero() {
        TopN topN = TopN.topN(4);
        assertFalse(topN.push("z", 0));
        assertFalse(topN.push("z", -1));
        assertTrue(topN.push("x", 10));
        // A known id is refused even with a newer time.
        assertFalse(topN.push("x", 50));
        assertTrue(topN.push("y", 10));
        assertTrue(topN.push("w", 5));
        // Of the two equal times, y, which was pushed later, is listed before x.
        assertEquals(Arrays.asList("w@5", "y@10", "x@10"), ids(topN));
        // Only x, y and w were accepted.
        assertEquals(3, topN.updatedVer());
    }
}
