/*
 * Runs RXInventoryTagHandler directly against the driver singleton's round and depart maps. It
 * uses two clients that are never connected; the handler reads only their ids. Each test feeds tag
 * readings through run, then checks which reader and value each map keeps. @After removes the
 * three tag ids from both shared maps, because other tests use the same singleton.
 */
package com.seltaren.star.atlas.driver.handler;

import com.seltaren.star.atlas.driver.RfidReaderClient;
import com.seltaren.star.atlas.driver.RfidReaderDriver;
import com.seltaren.star.atlas.driver.base.Pair;
import com.rfid.rxobserver.bean.RXInventoryTag;
import org.junit.After;
import org.junit.Test;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class RXInventoryTagHandlerTest {

    /**
     * Port 0 and no connect call: these clients exist only to supply the ids tag-a and tag-b to
     * the handler.
     */
    private final RfidReaderClient readerA = new RfidReaderClient("tag-a", "127.0.0.1", 0, (byte) 1, "dock-a", "default", Runnable::run);
    private final RfidReaderClient readerB = new RfidReaderClient("tag-b", "127.0.0.1", 0, (byte) 2, "dock-b", "default", Runnable::run);
    private final Map<String, Pair<String, Integer>> round = RfidReaderDriver.getInstance().getRoundReaderRfidTags();
    private final Map<String, Pair<String, Integer>> departing = RfidReaderDriver.getInstance().getDepartPortRfidTagNums();

    @After
    public void forgetTheTags() {
        for (String tagId : new String[]{"E2000017A001", "E2000017A002", "E2000017A003"}) {
            round.remove(tagId);
            departing.remove(tagId);
        }
    }

    private static void read(RfidReaderClient client, String epc, String rssi) {
        RXInventoryTag tag = new RXInventoryTag();
        tag.strEPC = epc;
        tag.strRSSI = rssi;
        // run, not action, is called: a parse error is logged by the Handler base instead of
        // failing the test.
        new RXInventoryTagHandler(client, tag).run();
    }

    @Test
    public void roundKeepsTheStrongestReadingAndTheEarlierReaderOnATie() {
        read(readerA, "E2000017A001", "60");
        read(readerB, "E2000017A001", "60");
        assertEquals("tag-a", round.get("E2000017A001").fst);
        read(readerB, "E2000017A001", "61");
        read(readerA, "E2000017A001", "50");
        assertEquals("tag-b", round.get("E2000017A001").fst);
        assertEquals(61, (int) round.get("E2000017A001").snd);
    }

    @Test
    public void departingTagIsResetOnlyFromAPositiveCountAndStaysOutOfTheRound() {
        departing.put("E2000017A002", new Pair<>("tag-a", 3));
        // A depart count of 3 is positive, so it becomes 0 and the entry now names tag-b.
        read(readerB, "E2000017A002", "70");
        assertEquals("tag-b", departing.get("E2000017A002").fst);
        assertEquals(0, (int) departing.get("E2000017A002").snd);
        // With the count already 0, the entry is left unchanged and still names tag-b, not tag-a;
        // the tag never enters the round map.
        read(readerA, "E2000017A002", "80");
        assertEquals("tag-b", departing.get("E2000017A002").fst);
        assertFalse(round.containsKey("E2000017A002"));
    }

    @Test
    public void nonNumericRssiIsDroppedBeforeEitherMapIsTouched() {
        departing.put("E2000017A003", new Pair<>("tag-a", 5));
        // "-6x" makes Integer.parseInt throw before either map is read, so count 5 and reader
        // tag-a stay as they were.
        read(readerB, "E2000017A003", "-6x");
        assertEquals("tag-a", departing.get("E2000017A003").fst);
        assertEquals(5, (int) departing.get("E2000017A003").snd);
        assertFalse(round.containsKey("E2000017A003"));
    }
}
