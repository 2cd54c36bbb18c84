/*
 * Checks the log string a `TvlEntry` builds, without naming its delimiter. The timestamp,
 * unpredictable number, counter and transaction type must appear in that order, with the same
 * non-empty delimiter between each pair, and the cryptogram must be left out.
 */
package com.pelvinex.cbp.sdk.facade.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The transaction-log line that a replenish request carries.
 */
public class TvlEntryTest {

    @Test
    public void logStringJoinsFieldsInOrderAndLeavesOutTheCryptogram() {
        TvlEntry entry = new TvlEntry();
        entry.setTimeStamp(1700000000123L);
        entry.setUnpredictableNumber("CAFEBABE");
        entry.setAtc(42);
        entry.setTransactionType("00");
        entry.setCryptogram("0123456789ABCDEF");

        String log = entry.getTvlLogString();

        assertTrue(log.startsWith("1700000000123"));
        assertTrue(log.endsWith("00"));
        assertFalse(log.contains("0123456789ABCDEF"));
        int un = log.indexOf("CAFEBABE");
        int atc = log.indexOf("42", un);
        // The positions prove the order: the timestamp at the start, the unpredictable number
        // after it, then 42.
        assertTrue(un > "1700000000123".length() && atc > un + "CAFEBABE".length());
        // one and the same delimiter stands between each pair of fields
        String first = log.substring("1700000000123".length(), un);
        String second = log.substring(un + "CAFEBABE".length(), atc);
        // The third delimiter lies between the two digits of 42 and the two-character type at the
        // end.
        String third = log.substring(atc + 2, log.length() - 2);
        assertFalse(first.isEmpty());
        assertEquals(first, second);
        assertEquals(first, third);
    }
}
