package com.seltaren.star.atlas.driver.handler;

import com.seltaren.star.atlas.driver.RfidReaderClient;
import com.seltaren.star.atlas.driver.RfidReaderDriver;
import com.seltaren.star.atlas.driver.base.Handler;
import com.seltaren.star.atlas.driver.base.Pair;
import com.rfid.rxobserver.bean.RXInventoryTag;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RXInventoryTagHandler extends Handler {
    private static final Logger LOG = LoggerFactory.getLogger(RXInventoryTagHandler.class);

    private final RXInventoryTag tag;

    public RXInventoryTagHandler(RfidReaderClient client, RXInventoryTag tag) {
        super(client);
        this.tag = tag;
    }

    @Override
    public void action() throws Throwable {
        RfidReaderDriver driver = RfidReaderDriver.getInstance();
        Map<String /* tagId */, Pair<String/* readerId */, Integer /* rssi */>> roundReaderRfidTags = driver.getRoundReaderRfidTags();

        String tagId = tag.strEPC;
        String readerId = client.getId();
        // A non-numeric RSSI makes parseInt throw here, before either map is touched.
        Integer rssi = Integer.parseInt(tag.strRSSI);
        LOG.info("receive tag[tagId:{}, rssi:{}] from reader:[{},{}]", tagId, rssi, readerId, client.getReadId());

        Map<String, Pair<String, Integer>> departPortRfidTagNums = driver.getDepartPortRfidTagNums();
        Pair<String, Integer> departPortRfidTagNum = departPortRfidTagNums.get(tagId);
        // A fresh read of this tag clears a positive depart-port count to 0 and records this
        // reader; absent or zero entries stay as they are.
        if (departPortRfidTagNum != null && departPortRfidTagNum.snd > 0) {
            departPortRfidTagNums.put(tagId, new Pair<>(readerId, 0));
            LOG.info("reset depart port rfid tag:{} number:{} as 0", tagId, departPortRfidTagNum.snd);
        }

        Pair<String, Integer> roundReaderRfidTag = roundReaderRfidTags.get(tagId);
        // Keeps the strongest reading per tag for the round; with strict ">", an equal RSSI leaves
        // the earlier reader in place.
        if (roundReaderRfidTag == null
                || rssi > roundReaderRfidTag.snd) {
            roundReaderRfidTags.put(tagId, new Pair<>(readerId, rssi));
        }
    }
}
