/*
 * Keeps a reader setting fixed at construction; action writes it to the info log with the client's
 * id and changes nothing else.
 */
package com.seltaren.star.atlas.driver.handler;

import com.seltaren.star.atlas.driver.RfidReaderClient;
import com.seltaren.star.atlas.driver.base.Handler;
import com.rfid.rxobserver.ReaderSetting;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pairs a reader setting with the reader client it belongs to.
 */
public class ReaderSettingHandler extends Handler {

    private static final Logger LOG = LoggerFactory.getLogger(ReaderSettingHandler.class);

    private final ReaderSetting readerSetting;

    public ReaderSettingHandler(RfidReaderClient client, ReaderSetting readerSetting) {
        super(client);
        this.readerSetting = readerSetting;
    }

    @Override
    public void action() throws Throwable {
        // The setting is shown through its toString output, which the parameterized message
        // formats only when info logging is enabled.
        LOG.info("reader:[iot:{}] refresh setting, get data[{}]", client.getId(), readerSetting);
    }
}
