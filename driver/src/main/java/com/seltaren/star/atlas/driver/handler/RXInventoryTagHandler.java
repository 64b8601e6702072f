/*
 * Records each tag read from an RFID reader into the driver's shared maps, keyed by the tag's EPC.
 * Tags found among the depart-port tags only have their count cleared and skip the signal
 * comparison; every other tag keeps the reader that saw it with the strongest RSSI.
 */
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
        // parseInt throws NumberFormatException on a non-numeric RSSI; Handler.run logs it and the
        // read is dropped before either map changes.
        Integer rssi = Integer.parseInt(tag.strRSSI);
        LOG.info("receive tag[tagId:{}, rssi:{}] from reader:[{},{}]", tagId, rssi, readerId, client.getReadId());
        Map<String, Pair<String, Integer>> departPortRfidTagNums = driver.getDepartPortRfidTagNums();
        Pair<String, Integer> departPortRfidTagNum = departPortRfidTagNums.get(tagId);
        if (departPortRfidTagNum != null) {
            // 出口防盗标签：计数置为 0，不参与信号强度比较
            // A positive count is cleared to 0 and records this reader; a zero entry stays as it is.
            if (departPortRfidTagNum.snd > 0) {
                // The stored pair now names this reader with count 0, while the log below still
                // prints the old count held in the local variable.
                departPortRfidTagNums.put(tagId, new Pair<>(readerId, 0));
                LOG.info("reset depart port rfid tag:{} number:{} as 0", tagId, departPortRfidTagNum.snd);
            }
            return;
        }
        Pair<String, Integer> roundReaderRfidTag = roundReaderRfidTags.get(tagId);
        // A tie keeps the earlier reader: with -60 stored, a new -60 returns here and a new -55
        // replaces it; a tag with no entry is always stored.
        if (roundReaderRfidTag != null && rssi <= roundReaderRfidTag.snd) return;
        roundReaderRfidTags.put(tagId, new Pair<>(readerId, rssi));
    }
}
