/*
 * Keeps a command byte and a status byte fixed at construction; action only logs them at info
 * level with the client's id and changes no state.
 */
package com.seltaren.star.atlas.driver.handler;

import com.seltaren.star.atlas.driver.RfidReaderClient;
import com.seltaren.star.atlas.driver.base.Handler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pairs a command byte with a status byte for one reader client.
 */
public class ExeCMDStatusHandler extends Handler {

    private static final Logger LOG = LoggerFactory.getLogger(ExeCMDStatusHandler.class);

    private final byte cmd;
    private final byte status;

    public ExeCMDStatusHandler(RfidReaderClient client, byte cmd, byte status) {
        super(client);
        this.cmd = cmd;
        this.status = status;
    }

    @Override
    public void action() throws Throwable {
        // The bytes are passed as boxed Byte values, so they print as signed decimals; for example
        // 0x90 appears as -112.
        LOG.info("reader:[iot:{}] command status, get data[cmd:{}, status:{}]", client.getId(), cmd, status);
    }
}
