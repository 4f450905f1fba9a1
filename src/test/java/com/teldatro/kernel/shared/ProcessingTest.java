package com.teldatro.kernel.shared;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class ProcessingTest {

    /**
     * Collects what forEach yields; the tests show it visits every slot, empty ones as null,
     * oldest first.
     */
    static List<String> lines(Processing processing) {
        List<String> lines = new ArrayList<>();
        processing.forEach(lines::add);
        return lines;
    }

    @Test
    void startTraceTagLinkAndGet() {
        Processing processing = Processing.start("issue3-job");
        processing.trace("step 1");
        processing.trace("step 2");
        Object link = new Object();
        processing.tag("import").link(link);

        Processing found = Processing.get("issue3-job");
        assertNotNull(found);
        assertEquals("import", found.tag());
        assertSame(link, found.link());
        List<String> lines = lines(found);
        // Here the ring yields trace_length entries even though only two lines were traced.
        assertEquals(Processing.trace_length, lines.size());
        // unfilled slots first, then the lines oldest first
        assertEquals(Arrays.asList("step 1", "step 2"), lines.subList(lines.size() - 2, lines.size()));
        assertNull(lines.get(0));
        // count is checked as at least one since other tests in the same process may also register
        // names.
        assertTrue(Processing.count() >= 1);
        assertNull(Processing.get("issue3-unknown"));

        // a new start replaces the earlier trace
        Processing again = Processing.start("issue3-job");
        assertSame(again, Processing.get("issue3-job"));
        assertNull(again.tag());
    }

    @Test
    void ringBufferKeepsTheNewestLinesOldestFirst() {
        Processing processing = Processing.start("issue3-ring", 60);
        int n = Processing.trace_length + 3;
        List<String> expected = new ArrayList<>();
        for (int i = 1; i <= n; i++) {
            processing.trace("line " + i);
            if (i > 3) {
                expected.add("line " + i);
            }
        }
        assertEquals(expected, lines(processing));
    }
}
