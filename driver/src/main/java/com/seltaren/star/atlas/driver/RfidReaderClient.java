/*
 * Wraps one network RFID reader reached by host and port. connect opens the link and keeps the
 * connector and helper only if it succeeds, then sets a tag mask and registers an observer. Each
 * observer callback becomes a handler task on the executor passed in, so tag reads and status
 * replies are processed there. sendTargetInventoryCommad only starts an inventory, and its tags
 * come back later through those callbacks. The helper and connector stay null until a connect
 * succeeds, so the command methods need a successful connect first.
 */
package com.seltaren.star.atlas.driver;

import com.seltaren.star.atlas.driver.base.Loggers;
import com.seltaren.star.atlas.driver.handler.ExeCMDStatusHandler;
import com.seltaren.star.atlas.driver.handler.RXInventoryTagEndHandler;
import com.seltaren.star.atlas.driver.handler.RXInventoryTagHandler;
import com.seltaren.star.atlas.driver.handler.ReaderSettingHandler;
import com.module.interaction.ReaderHelper;
import com.rfid.RFIDReaderHelper;
import com.rfid.ReaderConnector;
import com.rfid.rxobserver.RXObserver;
import com.rfid.rxobserver.ReaderSetting;
import com.rfid.rxobserver.bean.RXInventoryTag;

import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * rfid reader client
 *
 */
public class RfidReaderClient {
    private static final Logger LOG = LoggerFactory.getLogger(RfidReaderClient.class);

    private final String id;
    private final String host;
    private final int port;
    /**
     * Reader address byte sent with every helper command; the driver also uses it to choose this
     * reader's polling slot.
     */
    private final byte readId;
    private final String deviceName;
    private final String groupName;

    /**
     * Shared pool that runs the handler tasks built in registerObserver.
     */
    private final Executor executor;

    /**
     * Both stay null until connect succeeds, and only a later successful connect replaces them.
     */
    private RFIDReaderHelper readerHelper;
    private ReaderConnector readConnector;

    /**
     * Only stores the settings; no connection is opened until connect is called.
     */
    public RfidReaderClient(String id, String host, int port, byte readId, String deviceName, String groupName, Executor executor) {
        this.id = id;
        this.host = host;
        this.port = port;
        this.readId = readId;
        this.deviceName = deviceName;
        this.groupName = groupName;
        this.executor = executor;
    }

    public boolean connect() {
        // A kept connector that has dropped does not stop this check, so connect also works as
        // reconnect with a fresh connector.
        if (readConnector != null && readConnector.isConnected()) {
            LOG.warn("rfid reader:{} is connected, can not repeat connect", id);
            return false;
        }
        ReaderConnector connector = new ReaderConnector();
        ReaderHelper helper = null;
        try {
            // A thrown error and a null helper both end in false, and the fields from any earlier
            // connection are left untouched.
            helper = connector.connectNet(host, port);
        } catch (Throwable e) {
            Loggers.ExceptionLog.error("connect reader[rfid:{},readId:{}, host:{},port:{}] error:{}", id, readId, host, port, e.getMessage(), e);
            return false;
        }
        if (helper == null) {
            Loggers.ExceptionLog.error("can not connect reader[rfid:{},readId:{},host:{},port:{}]\uff0cplease check the host", id, readId, host, port);
            // Releases the unused connector before returning.
            connector.disConnect();
            return false;
        } else {
            this.readConnector = connector;
            // The cast relies on connectNet handing back an RFIDReaderHelper.
            this.readerHelper = (RFIDReaderHelper) helper;
            LOG.info("connect rfid reader[id:{},readId:{},host:{},port:{}] success", id, readId, host, port);
            // The fields are assigned first because both steps use readerHelper; the mask result
            // is not checked, so connect still returns true if the mask is rejected.
            sendTagMaskCommand();
            registerObserver();
            return true;
        }
    }

    /**
     * send tag mask command
     */
    private int sendTagMaskCommand() {
        byte btMaskNo = 0x01;
        byte btTarget = 0x00;
        byte btAction = 0x04;
        byte btMemBank = 0x01;
        byte btStartAddr = 0x20;
        byte btMaskLen = 0x20;
        byte[] btMask = new byte[]{0x01, 0x00, 0x00, 0x01};
        // 0x00 counts as success and is logged; any other code is only returned, and connect
        // ignores it.
        int result = readerHelper.setTagMask(readId, btMaskNo, btTarget, btAction, btMemBank, btStartAddr, btMaskLen, btMask);
        if (result == 0x00) {
            LOG.info("send rfid reader[id:{},readId:{},host:{},port:{}] tag mask command success", id, readId, host, port);
        }
        return result;
    }

    /**
     * send inventory command
     */
    public int sendTargetInventoryCommad() {
        byte btInventoryType = 0x00;
        byte btSessionMode = 0x01;
        byte btTarget = 0x01;
        byte btTargetEx = 0x01;
        byte btRepeat = 0x01;
        // Only starts an inventory; the tags arrive later through the observer callbacks.
        int result = readerHelper.customizedSessionTargetInventory(readId, btInventoryType, btSessionMode, btTarget, btTargetEx, btRepeat);
        LOG.info("send rfid reader[id:{},readId:{},host:{},port:{}] inventory command {}", id, readId, host, port, result == 0x00 ? "success" : "fail");
        return result;
    }

    /**
     * register event listener
     */
    private void registerObserver() {
        // Each callback passes this client along with its payload, so the handler can tell which
        // reader reported it.
        readerHelper.registerObserver(new RXObserver() {
            @Override
            protected void onInventoryTag(RXInventoryTag tag) {
                executor.execute(new RXInventoryTagHandler(RfidReaderClient.this, tag));
            }

            @Override
            protected void onInventoryTagEnd(RXInventoryTag.RXInventoryTagEnd endTag) {
                executor.execute(new RXInventoryTagEndHandler(RfidReaderClient.this, endTag));
            }

            // Command status and setting callbacks go to the executor the same way.
            @Override
            protected void onExeCMDStatus(byte cmd, byte status) {
                executor.execute(new ExeCMDStatusHandler(RfidReaderClient.this, cmd, status));
            }

            @Override
            protected void refreshSetting(ReaderSetting readerSetting) {
                executor.execute(new ReaderSettingHandler(RfidReaderClient.this, readerSetting));
            }

        });
        LOG.info("register rfid reader[id:{},readId:{},host:{},port:{}] observer success", id, readId, host, port);
    }

    /**
     * disconnect rfid reader
     */
    public void disconnect() {
        // The connector reference is kept, so isConnected then reports the connector's own state
        // and a later connect builds a new one; the success line is logged even when nothing was
        // connected.
        if (readConnector != null) {
            readConnector.disConnect();
        }
        LOG.info("disconnect rfid reader[id:{},readId:{},host:{},port:{}] success", id, readId, host, port);
    }

    /**
     * check if rfid reader is connected
     */
    public boolean isConnected() {
        // False before the first successful connect.
        return readConnector != null && readConnector.isConnected();
    }

    public String getId() {
        return id;
    }

    public String getHost() {
        return host;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public int getPort() {
        return port;
    }

    public RFIDReaderHelper getReaderHelper() {
        return readerHelper;
    }

    public ReaderConnector getReadConnector() {
        return readConnector;
    }

    public String getGroupName() {
        return groupName;
    }

    public byte getReadId() {
        return readId;
    }

    @Override
    public String toString() {
        return "RfidReaderClient{" +
                "id='" + id + '\'' +
                ", host='" + host + '\'' +
                ", port=" + port +
                ", readId=" + readId +
                ", deviceName='" + deviceName + '\'' +
                ", groupName='" + groupName + '\'' +
                '}';
    }
}
