/*
 * Checks AlphanumComparator's ordering of mixed digit and text runs, and TimeUtils' conversion of
 * a seconds timestamp into a Date.
 */
package com.bridania.master.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AlphanumComparatorTest {

    private final AlphanumComparator comparator = new AlphanumComparator();

    @Test
    public void digitRunsSortByValueAndTextRunsByCharacter() {
        List<String> names = Arrays.asList("Stage 10", "Stage 2", "Stage 1b", "Stage 1a", "Area 51");
        names.sort(comparator);
        assertEquals(Arrays.asList("Area 51", "Stage 1a", "Stage 1b", "Stage 2", "Stage 10"), names);
    }

    @Test
    public void leadingZerosMixedRunsAndPrefixes() {
        // "7" sorts before "007" though both have the value 7.
        assertTrue(comparator.compare("7", "007") < 0);
        // A digit run against a text run compares as plain text.
        assertTrue(comparator.compare("9z", "a") < 0);
        assertTrue(comparator.compare("file", "file2") < 0);
        assertEquals(0, comparator.compare("x12", "x12"));
    }

    @Test
    public void aDateFromATimeInSecondsIsThatMoment() {
        // Seconds become milliseconds: 1720000000 gives 1720000000000; with the flag true, the
        // result is getTime(now) times 1000.
        assertEquals(1720000000000L, TimeUtils.getDateFromTime(1720000000L, false).getTime());
        long now = TimeUtils.getCurrentUserTime();
        assertEquals(TimeUtils.getTime(now) * 1000, TimeUtils.getDateFromTime(now, true).getTime());
    }
}
