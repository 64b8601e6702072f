/*
 * Runs all connected RFID readers as one driver singleton and turns their reads into arrival and
 * departure events. Clients are keyed by iotId. A scheduler ticks every 5 seconds and asks only
 * the readers whose readId slot matches the tick to run an inventory, and every fourth tick closes
 * a round. Closing a round compares this round's tags with the previous snapshot: new tags produce
 * at most one arrival_port per reader, and a tag missing for DEPART_PORT_UPPER rounds produces
 * depart_port. This class never adds to the round map itself; it is exposed through a getter.
 */
package com.seltaren.star.atlas.driver;

import com.alibaba.fastjson.JSON;
import com.seltaren.star.atlas.driver.base.Loggers;
import com.seltaren.star.atlas.driver.base.Pair;
import com.seltaren.star.atlas.driver.base.ThreadIndexFactory;
import com.cainiao.star.atlas.driver.sdk.ClientDriver;
import com.cainiao.star.atlas.driver.sdk.common.DeviceConfig;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RfidReaderDriver extends ClientDriver {
    private final static Logger LOG = LoggerFactory.getLogger(RfidReaderDriver.class);

    /**
     * the depart port rfid num,the num >= DEPART_PORT_UPPER will send depart_port event
     */
    private static final int DEPART_PORT_UPPER = 10;
    /**
     * the rounds num of a schedule
     */
    private static final int SCHEDULE_INTERVAL = 4;

    /**
     * Set once by the static initializer below; if construction fails there, the JVM exits with
     * status 1.
     */
    private static RfidReaderDriver instance = null;

    public static RfidReaderDriver getInstance() {
        return instance;
    }

    static {
        try {
            instance = new RfidReaderDriver("rfidDriver");
            // At JVM exit the hook stops both pools and disconnects every registered reader.
            Runtime.getRuntime().addShutdownHook(new Thread(instance::shutdown, "Shutdown-Thread"));
        } catch (Throwable e) {
            Loggers.ExceptionLog.error("create RfidReaderDriver instance error:{}, please check and restart", e.getMessage(), e);
            System.exit(1);
        }
    }

    /**
     * rfid clients
     */
    private final Map<String, RfidReaderClient> clients = new ConcurrentHashMap<>(16);
    /**
     * the reader and the missed rounds num of each departing rfid tag
     */
    private final Map<String, Pair<String, Integer>> departPortRfidTagNums = new ConcurrentHashMap<>(128);
    /**
     * the rfid tag of each round
     */
    private final Map<String, Pair<String, Integer>> roundReaderRfidTags = new ConcurrentHashMap<>(128);
    /**
     * the rfid tag of pre round
     */
    private final Map<String, Pair<String, Integer>> preRoundReaderRfidTags = new ConcurrentHashMap<>(128);
    /**
     * the used rfid tag of pre round
     */
    private final Map<String, String> preRoundProcessRfidTags = new ConcurrentHashMap<>(128);


    private final ThreadPoolExecutor executor;
    /**
     * rounds num of schedule
     */
    private final AtomicLong scheduleTimes = new AtomicLong(0);
    /**
     * Shared by the scan tick and the monitor; both run every 5 seconds after a 5-second delay.
     */
    private final ScheduledExecutorService scheduler;

    public RfidReaderDriver(String driverName) throws Exception {
        super(driverName);
        // Eight fixed threads with a queue of 8096 tasks; when the queue is full, CallerRunsPolicy
        // runs the task on the thread that submitted it, which here is the reader's observer
        // callback.
        executor = new ThreadPoolExecutor(8,
                8,
                0L,
                TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<>(8096),
                new ThreadIndexFactory("Task"),
                new ThreadPoolExecutor.CallerRunsPolicy());
        scheduler = new ScheduledThreadPoolExecutor(4, new ThreadIndexFactory("Schedule"));
        // Schedules start at construction, before any reader connects; ticks with no clients send
        // no commands.
        startSchedule();
        startMonitor();
    }

    @Override
    public Boolean connect(DeviceConfig deviceConfig) {
        String iotId = deviceConfig.getIotId();
        String host = (String) deviceConfig.getConnParams().get("ip");
        // Values are turned into strings before parsing, so both numeric and text values work; a
        // missing key becomes "null" and throws NumberFormatException, and a readId outside
        // -128..127 also throws.
        Integer port = Integer.parseInt("" + deviceConfig.getConnParams().get("port"));
        Byte readId = Byte.parseByte("" + deviceConfig.getConnParams().get("readId"));
        String groupName = (String) deviceConfig.getConnParams().getOrDefault("group", "default");
        RfidReaderClient client = new RfidReaderClient(iotId, host, port, readId, deviceConfig.getDeviceName(), groupName, executor);
        // The new client connects before the old one is touched, so a failed attempt leaves any
        // existing client for this iotId in place.
        if (!client.connect()) {
            return false;
        }
        // Only after a successful connect is an existing client with the same iotId disconnected
        // and replaced.
        RfidReaderClient preClient = clients.get(iotId);
        if (preClient != null) {
            LOG.warn("rfid reader:[id:{},readId:{},host:{},port:{}] is connecting", iotId, readId, preClient.getHost(), preClient.getPort());
            preClient.disconnect();
            clients.remove(iotId);
        }
        clients.put(iotId, client);
        return true;
    }

    @Override
    public Boolean disconnect(String iotId) {
        // Returns true even when no client was registered under this iotId.
        RfidReaderClient client = clients.remove(iotId);
        if (client == null) {
            LOG.warn("rfid reader:[id:{}] does not exist", iotId);
        } else {
            client.disconnect();
        }
        return true;
    }

    @Override
    public Boolean isConnectionAlive(String iotId) {
        RfidReaderClient client = clients.get(iotId);
        return client != null && client.isConnected();
    }

    public void startSchedule() {
        scheduler.scheduleAtFixedRate(() -> {
            // Catching Throwable keeps the periodic task alive, because an exception escaping a
            // fixed-rate task stops its later runs.
            try {
                LOG.info("begin schedule rfid reader");
                // scheduleTimes counts 1, 2, 3, 4, so a round closes on ticks 4, 8, 12, which is
                // every 20 seconds; the round runs before this tick's polling, so reads from
                // readers polled on a closing tick count toward the next round.
                if (scheduleTimes.incrementAndGet() % SCHEDULE_INTERVAL == 0) {
                    doScanRound();
                }
                doScanOnce();
                LOG.info("end schedule rfid reader");
            } catch (Throwable e) {
                Loggers.ExceptionLog.error("schedule rfid readers error:{}", e.getMessage(), e);
            }
        }, 5, 5, TimeUnit.SECONDS);
    }

    private void doScanOnce() {
        for (RfidReaderClient client : clients.values()) {
            int readId = client.getReadId();
            // A reader is polled when readId mod 4 equals the tick mod 4; for example, readId 6 is
            // in slot 2 and is polled on ticks 2, 6 and 10, once per round.
            if (readId % SCHEDULE_INTERVAL != scheduleTimes.get() % SCHEDULE_INTERVAL) {
                continue;
            }
            // A dropped reader gets a reconnect attempt in its own slot before the inventory
            // command is sent.
            if (!client.isConnected()) {
                client.connect();
            }
            client.sendTargetInventoryCommad();
        }
    }

    private void doScanRound() {
        Map<String, String> processRfidTags = processArrivePortEventData();
        postArrivePortEvent(processRfidTags);
        // Departures are counted against the previous snapshot, so this must run before the
        // snapshots rotate below.
        processDepartPortEventData();
        postDepartPortEvent();

        // The snapshots are taken after posting, so tags removed after a failed or reader-less
        // arrival post stay out of the previous snapshot; the previous snapshot is then replaced
        // by this round, and the round map is emptied for the next four ticks.
        preRoundProcessRfidTags.clear();
        preRoundProcessRfidTags.putAll(processRfidTags);
        preRoundReaderRfidTags.clear();
        preRoundReaderRfidTags.putAll(roundReaderRfidTags);
        roundReaderRfidTags.clear();
    }

    /**
     * process arrive port event data
     */
    private Map<String, String> processArrivePortEventData() {
        // first, find the new appeared rfid tag of each port
        Map<String, String> newRfidTags = new HashMap<>(32);
        // A tag is new when it is in this round but not in the previous snapshot; its reader is
        // the one recorded this round.
        for (Map.Entry<String, Pair<String, Integer>> rfidTagEtr : roundReaderRfidTags.entrySet()) {
            String tagId = rfidTagEtr.getKey();
            String readerId = rfidTagEtr.getValue().fst;
            if (preRoundReaderRfidTags.get(tagId) == null) {
                newRfidTags.put(tagId, readerId);
            }
        }
        // Groups the new tags by the reader that saw them.
        Map<String, Set<String>> processRfidTagSets = new HashMap<>(32);
        for (Map.Entry<String, String> newRfidTagEtr : newRfidTags.entrySet()) {
            String tagId = newRfidTagEtr.getKey();
            String readerId = newRfidTagEtr.getValue();
            Set<String> tagIds = processRfidTagSets.get(readerId);
            if (tagIds == null) {
                tagIds = new HashSet<>(32);
                processRfidTagSets.put(readerId, tagIds);
            }
            tagIds.add(tagId);
        }
        // second, determine the processed rfid tag
        Map<String, String> processRfidTags = new HashMap<>(32);
        for (Map.Entry<String, Set<String>> processRfidTagSetEtr : processRfidTagSets.entrySet()) {
            String readerId = processRfidTagSetEtr.getKey();
            Set<String> tagIds = processRfidTagSetEtr.getValue();
            // Keeps last round's pick when it is new again, which happens after its arrival post
            // failed and it was dropped from the snapshot, so a retry posts the same tag;
            // otherwise an arbitrary new tag from the HashSet is taken. Example: reader R has new
            // tags {A, B}, and A was last round's pick, so A is posted again. The other new tags
            // on that reader are not posted, and because they enter the snapshot they are not new
            // next round.
            String preRoundProcessTagId = preRoundProcessRfidTags.get(readerId);
            if (tagIds.contains(preRoundProcessTagId)) {
                processRfidTags.put(readerId, preRoundProcessTagId);
            } else {
                processRfidTags.put(readerId, tagIds.iterator().next());
            }
        }
        return processRfidTags;
    }

    /**
     * Each reader gets one arrival_port event carrying the local time, the tag and the reader's
     * device name.
     */
    private void postArrivePortEvent(Map<String, String> readerTags) {
        for (Map.Entry<String, String> readerTagEtr : readerTags.entrySet()) {
            String readerId = readerTagEtr.getKey();
            String tagId = readerTagEtr.getValue();
            Map<String, Object> params = new HashMap<>();
            params.put("arrival_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            params.put("rfid_tag_id", tagId);
            RfidReaderClient client = clients.get(readerId);
            // A reader disconnected during the round has no client left; its tag is not posted and,
            // kept out of the previous snapshot, is new again if the reader comes back.
            if (client == null) {
                roundReaderRfidTags.remove(tagId);
                continue;
            }
            params.put("rfid_reader_id", client.getDeviceName());
            try {
                instance.postEvent(readerId, "arrival_port", params);
                LOG.info("post event:{} readerId:{} params:{}", "arrival_port", readerId, JSON.toJSONString(params));
            } catch (Throwable e) {
                // Kept out of the previous snapshot, so the tag is new again and posted next round.
                roundReaderRfidTags.remove(tagId);
                LOG.error("post iot:{} event[{},{}] error:{}", "arrival_port", readerId, params, e.getMessage(), e);
            }
        }
    }

    /**
     * Example: tag T is seen in round k but not in round k+1, so the second loop starts it at 1
     * with the reader from the snapshot; from round k+2 the first loop adds 1 for each round T
     * stays unseen, so T reaches 10 in round k+10, about 200 seconds after its last read.
     */
    private void processDepartPortEventData() {
        // increase by 1 if the rfid tag not appear in current round
        for (Map.Entry<String, Pair<String, Integer>> departPortRfidTagNumEtr : departPortRfidTagNums.entrySet()) {
            String tagId = departPortRfidTagNumEtr.getKey();
            if (roundReaderRfidTags.get(tagId) == null) {
                Pair<String, Integer> data = departPortRfidTagNums.get(tagId);
                String readerId = data.fst;
                int departPortNum = data.snd + 1;
                // The pair is replaced rather than updated, and it keeps the reader recorded when
                // the count started.
                departPortRfidTagNums.put(tagId, new Pair<>(readerId, departPortNum));
            }
        }
        // next, process the old rfid tag do not exist current round
        for (Map.Entry<String, Pair<String, Integer>> preRoundReaderRfidTagEtr : preRoundReaderRfidTags.entrySet()) {
            String tagId = preRoundReaderRfidTagEtr.getKey();
            String readerId = preRoundReaderRfidTagEtr.getValue().fst;
            // A tracked tag never reaches the previous snapshot: RXInventoryTagHandler resets its
            // count and keeps it out of the round, so only the first loop counts it.
            if (roundReaderRfidTags.get(tagId) == null) {
                Pair<String, Integer> element = departPortRfidTagNums.get(tagId);
                if (element == null) {
                    departPortRfidTagNums.put(tagId, new Pair<>(readerId, 1));
                } else {
                    int departPortNum = element.snd + 1;
                    departPortRfidTagNums.put(tagId, new Pair<>(readerId, departPortNum));
                }
            }
        }
    }

    private void postDepartPortEvent() {
        // Removing entries during this loop is allowed because a ConcurrentHashMap iterator is
        // weakly consistent.
        for (Map.Entry<String, Pair<String, Integer>> departPortRfidTagNumEtr : departPortRfidTagNums.entrySet()) {
            String tagId = departPortRfidTagNumEtr.getKey();
            Pair<String, Integer> data = departPortRfidTagNums.get(tagId);
            int departPortNum = data.snd;
            String readerId = data.fst;
            // The entry is removed after a successful post; on failure it stays at 10 or more
            // and is posted again next round.
            if (departPortNum >= DEPART_PORT_UPPER) {
                Map<String, Object> params = new HashMap<>();
                params.put("depart_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                params.put("rfid_tag_id", tagId);
                RfidReaderClient client = clients.get(readerId);
                // The reader was disconnected, so its tag is dropped rather than posted.
                if (client == null) {
                    departPortRfidTagNums.remove(tagId);
                    continue;
                }
                params.put("rfid_reader_id", client.getDeviceName());
                try {
                    instance.postEvent(readerId, "depart_port", params);
                    departPortRfidTagNums.remove(tagId);
                    LOG.info("post event:{} readerId:{} params:{}", "depart_port", readerId, JSON.toJSONString(params));
                } catch (Throwable e) {
                    Loggers.ExceptionLog.error("post iot:{} event[{},{}] error:{}", "depart_port", readerId, params, e.getMessage(), e);
                }
            }
        }

    }

    /**
     * monitor just only for log
     */
    public void startMonitor() {
        // Only logs which registered clients are online and which are offline; a reader stays
        // listed as offline until disconnect removes it.
        scheduler.scheduleAtFixedRate(() -> {
            List<RfidReaderClient> onlineReaders = new ArrayList<>();
            List<RfidReaderClient> offlineReaders = new ArrayList<>();
            for (RfidReaderClient client : clients.values()) {
                if (client.isConnected()) {
                    onlineReaders.add(client);
                } else {
                    offlineReaders.add(client);
                }
            }
            Loggers.MointorLog.info("online rfid size[{}] readers{}, offline rfid size[{}] readers{}",
                    onlineReaders.size(), onlineReaders, offlineReaders.size(), offlineReaders);
        }, 5, 5, TimeUnit.SECONDS);
    }

    /**
     * shutdown
     */
    public void shutdown() {
        // Both pools are stopped first, interrupting any running task, so no tick reconnects or
        // polls a reader while this loop disconnects them; the clients stay in the map.
        executor.shutdownNow();
        scheduler.shutdownNow();
        for (RfidReaderClient client : clients.values()) {
            client.disconnect();
        }
        LOG.info("shutdown server success");
    }

    /**
     * Each getter hands out the live map, so writes made through it change the driver's round
     * state directly.
     */
    public Map<String, Pair<String, Integer>> getDepartPortRfidTagNums() {
        return departPortRfidTagNums;
    }

    public Map<String, Pair<String, Integer>> getRoundReaderRfidTags() {
        return roundReaderRfidTags;
    }

    public Map<String, Pair<String, Integer>> getPreRoundReaderRfidTags() {
        return preRoundReaderRfidTags;
    }
}
