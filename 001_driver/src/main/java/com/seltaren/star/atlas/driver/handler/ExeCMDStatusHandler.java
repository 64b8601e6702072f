package com.seltaren.star.atlas.driver.handler;

import com.seltaren.star.atlas.driver.RfidReaderClient;
import com.seltaren.star.atlas.driver.base.Handler;

/**
 * Pairs a command byte with a status byte for one reader client.
 */
public class ExeCMDStatusHandler extends Handler {

    private final byte cmd;
    private final byte status;

    public ExeCMDStatusHandler(RfidReaderClient client, byte cmd, byte status) {
        super(client);
        this.cmd = cmd;
        this.status = status;
    }

    @Override
    public void action() throws Throwable {

    }
}
