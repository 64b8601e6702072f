/*
 * Exercises RfidReaderDriver's connection bookkeeping, its scan rounds and its reader monitor
 * against local ReaderStandIn readers. Each test gets a fresh driver named test and a started
 * reader, and both are shut down afterwards. Rounds are not waited for: the helper round calls the
 * private doScanRound by reflection. It captures standard output, where ClientDriver.postEvent
 * prints each event as a line "event {json}", and parses those lines back. One test uses the
 * shared singleton instead, because it relies on the scheduled inventory, and it removes its tag
 * from the singleton's maps when done.
 */
package com.seltaren.star.atlas.driver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.cainiao.star.atlas.driver.sdk.common.DeviceConfig;
import com.seltaren.star.atlas.driver.base.Pair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import standin.ReaderStandIn;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class RfidReaderDriverTest {

    private RfidReaderDriver driver;
    private ReaderStandIn reader;

    @Before
    public void setUp() throws Exception {
        // A new driver per test, not the singleton, so the maps and connections that one test
        // leaves do not leak into the next.
        driver = new RfidReaderDriver("test");
        reader = new ReaderStandIn(0);
        reader.start();
    }

    @After
    public void tearDown() throws Exception {
        driver.shutdown();
        reader.stop();
    }

    /**
     * The device name is always "name-" plus the iotId; the event checks below expect it back as
     * rfid_reader_id.
     */
    private static DeviceConfig config(String iotId, int port, int readId) {
        Map<String, Object> connParams = new HashMap<>();
        connParams.put("ip", "127.0.0.1");
        connParams.put("port", port);
        connParams.put("readId", readId);
        return new DeviceConfig(iotId, "name-" + iotId, connParams);
    }

    /**
     * Polls every 50 ms for up to eight seconds, then asserts once more so that a timeout fails
     * with the given message.
     */
    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 8000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    /**
     * Drives one round of the driver directly and returns the events it posted with this name.
     */
    private List<JSONObject> round(String eventName) throws Exception {
        Method doScanRound = RfidReaderDriver.class.getDeclaredMethod("doScanRound");
        doScanRound.setAccessible(true);
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // Only output printed while doScanRound runs is captured; standard output is put back even
        // when the call throws.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            doScanRound.invoke(driver);
        } finally {
            System.setOut(stdout);
        }
        List<JSONObject> events = new ArrayList<>();
        for (String line : printed.toString("UTF-8").split("\n")) {
            // Keeps a line only if it is an event line and contains the quoted event name
            // anywhere, e.g. "arrival_port" in quotes.
            if (line.startsWith("event ") && line.contains("\"" + eventName + "\"")) {
                events.add(JSON.parseObject(line.substring("event ".length())));
            }
        }
        return events;
    }

    @Test
    public void connectionsAreMadeKeptReplacedAndEnded() throws Exception {
        assertTrue(driver.connect(config("conn-1", reader.getPort(), 1)));
        assertTrue(driver.isConnectionAlive("conn-1"));
        int deadPort;
        // Binding port 0 and then closing the socket yields a port with no listener, so connecting
        // to it fails.
        try (ServerSocket free = new ServerSocket(0)) {
            deadPort = free.getLocalPort();
        }
        // A failed reconnect returns false and leaves the earlier live connection for conn-1 in
        // place.
        assertFalse(driver.connect(config("conn-1", deadPort, 1)));
        assertTrue(driver.isConnectionAlive("conn-1"));

        // once the replacing reader is gone, so is conn-1: the first client no longer counts
        ReaderStandIn other = new ReaderStandIn(0);
        other.start();
        assertTrue(driver.connect(config("conn-1", other.getPort(), 1)));
        other.stop();
        // The link ends on its own after the reader stops, so the test waits for the driver to
        // notice rather than checking at once.
        await("conn-1 down with its reader", () -> !driver.isConnectionAlive("conn-1"));

        assertTrue(driver.connect(config("conn-1", reader.getPort(), 1)));
        assertTrue(driver.disconnect("conn-1"));
        assertFalse(driver.isConnectionAlive("conn-1"));
        // Disconnecting an iotId that was never connected still returns true.
        assertTrue(driver.disconnect("unknown"));
    }

    @Test
    public void scheduleSendsTheInventoryAndTheTagsReachTheRound() throws Exception {
        String tag = "E2000017B001";
        reader.putTag(tag, 42);
        RfidReaderDriver app = RfidReaderDriver.getInstance();
        // one reader for each tick of a round, so the next tick polls one of them
        for (int readId = 0; readId < 4; readId++) {
            assertTrue(app.connect(config("sched-" + readId, reader.getPort(), readId)));
        }
        try {
            // A round may move the tag from the current map into the previous-round map at any
            // moment, so either map counts as found.
            await("tag in a round", () -> app.getRoundReaderRfidTags().containsKey(tag)
                    || app.getPreRoundReaderRfidTags().containsKey(tag));
            Pair<String, Integer> reading = app.getRoundReaderRfidTags().containsKey(tag)
                    ? app.getRoundReaderRfidTags().get(tag) : app.getPreRoundReaderRfidTags().get(tag);
            assertEquals(42, (int) reading.snd);
        } finally {
            for (int readId = 0; readId < 4; readId++) {
                app.disconnect("sched-" + readId);
            }
            // These are the singleton's maps, shared with other tests, so the tag is removed from
            // all three.
            app.getRoundReaderRfidTags().remove(tag);
            app.getPreRoundReaderRfidTags().remove(tag);
            app.getDepartPortRfidTagNums().remove(tag);
        }
    }

    @Test
    public void roundPostsOneArrivalPerReaderForNewTagsOnly() throws Exception {
        assertTrue(driver.connect(config("arrive-1", reader.getPort(), 1)));
        assertTrue(driver.connect(config("arrive-2", reader.getPort(), 2)));
        Map<String, Pair<String, Integer>> tags = driver.getRoundReaderRfidTags();
        tags.put("E2000017C001", new Pair<>("arrive-1", 60));
        tags.put("E2000017C002", new Pair<>("arrive-1", 50));
        tags.put("E2000017C003", new Pair<>("arrive-2", 55));

        Map<String, JSONObject> paramsByReader = new HashMap<>();
        // assertNull on put fails if any reader gets a second arrival event in the same round.
        for (JSONObject event : round("arrival_port")) {
            assertNull(paramsByReader.put(event.getString("iotId"), event.getJSONObject("params")));
        }
        assertEquals(2, paramsByReader.size());
        assertEquals("name-arrive-1", paramsByReader.get("arrive-1").getString("rfid_reader_id"));
        // arrive-1 has two tags but gets one event; the test does not fix which of C001 and C002
        // it names.
        assertTrue(paramsByReader.get("arrive-1").getString("rfid_tag_id").startsWith("E2000017C00"));
        assertEquals("name-arrive-2", paramsByReader.get("arrive-2").getString("rfid_reader_id"));
        assertEquals("E2000017C003", paramsByReader.get("arrive-2").getString("rfid_tag_id"));
        assertTrue(paramsByReader.get("arrive-2").containsKey("arrival_time"));

        // The same tag from the same reader as in the last round is not new, so this round posts
        // no arrival.
        tags.put("E2000017C003", new Pair<>("arrive-2", 55));
        assertEquals(0, round("arrival_port").size());
    }

    @Test
    public void tagMissingForTenRoundsIsPostedAsDepartPortAndLeavesTheMap() throws Exception {
        String tag = "E2000017D001";
        assertTrue(driver.connect(config("depart-1", reader.getPort(), 1)));
        driver.getRoundReaderRfidTags().put(tag, new Pair<>("depart-1", 60));
        // The first round posts the arrival. Each later round without the tag raises its missed
        // count by one, up to 9 after nine rounds.
        assertEquals(1, round("arrival_port").size());
        for (int missed = 1; missed < 10; missed++) {
            assertEquals(0, round("depart_port").size());
        }
        assertEquals(9, (int) driver.getDepartPortRfidTagNums().get(tag).snd);

        // The tenth missed round posts depart_port with the last reader's device name and removes
        // the tag from the depart map.
        List<JSONObject> departures = round("depart_port");
        assertEquals(1, departures.size());
        JSONObject params = departures.get(0).getJSONObject("params");
        assertEquals(tag, params.getString("rfid_tag_id"));
        assertEquals("name-depart-1", params.getString("rfid_reader_id"));
        assertTrue(params.containsKey("depart_time"));
        assertFalse(driver.getDepartPortRfidTagNums().containsKey(tag));
    }

    @Test
    public void roundGoesOnWhenAReaderIsDisconnectedWithTagsInIt() throws Exception {
        assertTrue(driver.connect(config("gone-1", reader.getPort(), 1)));
        assertTrue(driver.connect(config("kept-2", reader.getPort(), 2)));
        driver.getRoundReaderRfidTags().put("E2000017E001", new Pair<>("gone-1", 60));
        driver.getRoundReaderRfidTags().put("E2000017E002", new Pair<>("kept-2", 60));
        driver.getDepartPortRfidTagNums().put("E2000017E003", new Pair<>("gone-1", 9));
        assertTrue(driver.disconnect("gone-1"));

        // After gone-1 is disconnected, the round posts an arrival only for kept-2's tag.
        // Afterwards, gone-1's depart entry at count 9 is gone and only E002 carries into the
        // previous round.
        List<JSONObject> arrivals = round("arrival_port");
        assertEquals(1, arrivals.size());
        assertEquals("kept-2", arrivals.get(0).getString("iotId"));
        assertFalse(driver.getDepartPortRfidTagNums().containsKey("E2000017E003"));
        assertEquals(Collections.singleton("E2000017E002"), driver.getPreRoundReaderRfidTags().keySet());
    }

    @Test
    public void monitorLogsTheOnlineAndOfflineReaders() throws Exception {
        ReaderStandIn other = new ReaderStandIn(0);
        other.start();
        assertTrue(driver.connect(config("monitor-1", reader.getPort(), 1)));
        assertTrue(driver.connect(config("monitor-2", other.getPort(), 2)));
        // Stopping the second reader ends monitor-2's link, so the monitor should list it as
        // offline while monitor-1 stays online.
        other.stop();
        ByteArrayOutputStream logged = new ByteArrayOutputStream();
        PrintStream stderr = System.err;
        // The monitor's log lines are read from standard error, so that stream is captured until a
        // line naming monitor-1 shows up.
        System.setErr(new PrintStream(logged, true, "UTF-8"));
        try {
            // the singleton's monitor logs too; this driver's line names its readers
            await("monitor line", () -> logged.toString().contains("id='monitor-1'"));
        } finally {
            System.setErr(stderr);
        }
        String log = logged.toString("UTF-8");
        // The logger name is matched letter for letter as the log prints it, MointorLogger.
        assertTrue(log, log.contains("MointorLogger - online rfid size[1] readers[RfidReaderClient{id='monitor-1'"));
        assertTrue(log, log.contains("offline rfid size[1] readers[RfidReaderClient{id='monitor-2'"));
    }

    @Test
    public void shutdownDisconnectsEveryReader() {
        assertTrue(driver.connect(config("down-1", reader.getPort(), 1)));
        assertTrue(driver.connect(config("down-2", reader.getPort(), 2)));
        // tearDown calls shutdown again after this test, so a second shutdown on the same driver
        // must not throw.
        driver.shutdown();
        assertFalse(driver.isConnectionAlive("down-1"));
        assertFalse(driver.isConnectionAlive("down-2"));
    }
}
