package com.seltaren.star.atlas.driver.handler;

import com.seltaren.star.atlas.driver.RfidReaderClient;
import com.seltaren.star.atlas.driver.base.Handler;
import com.rfid.rxobserver.ReaderSetting;

/**
 * Pairs a reader setting with the reader client it belongs to.
 */
public class ReaderSettingHandler extends Handler {

    private final ReaderSetting readerSetting;

    public ReaderSettingHandler(RfidReaderClient client, ReaderSetting readerSetting) {
        super(client);
        this.readerSetting = readerSetting;
    }

    @Override
    public void action() throws Throwable {

    }
}
