/*
 * Handles the end-of-inventory notice from an RFID reader by logging its summary figures next to
 * the client's id. It touches none of the driver's shared tag maps.
 */
package com.seltaren.star.atlas.driver.handler;

import com.seltaren.star.atlas.driver.RfidReaderClient;
import com.seltaren.star.atlas.driver.base.Handler;
import com.rfid.rxobserver.bean.RXInventoryTag;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RXInventoryTagEndHandler extends Handler {

    private static final Logger LOG = LoggerFactory.getLogger(RXInventoryTagEndHandler.class);

    private final RXInventoryTag.RXInventoryTagEnd endTag;

    public RXInventoryTagEndHandler(RfidReaderClient client, RXInventoryTag.RXInventoryTagEnd endTag) {
        super(client);
        this.endTag = endTag;
    }

    /**
     * Declared without throws, so a failure here reaches Handler.run only as an unchecked
     * exception and is logged there.
     */
    @Override
    public void action() {
        LOG.info("send reader:[iot:{}] inventory tag command  end, get data[currentAnt:{}, tagCount:{}, readRate:{}, totalRead:{}, cmd:{}, btReaderId:{}]",
                client.getId(), endTag.mCurrentAnt, endTag.mTagCount, endTag.mReadRate, endTag.mTotalRead, endTag.cmd, endTag.btReaderId);
    }
}
