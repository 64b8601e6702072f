package com.rfid.rxobserver;

import com.rfid.RFIDReaderHelper;
import com.rfid.rxobserver.bean.RXInventoryTag;

import java.nio.ByteBuffer;

/**
 * Replacement for the reader SDK's observer: turns each frame from the reader (address, command,
 * data) into a tag, an inventory end or a command status, and calls the callback for it.
 */
public abstract class RXObserver {

    protected abstract void onInventoryTag(RXInventoryTag tag);

    protected abstract void onInventoryTagEnd(RXInventoryTag.RXInventoryTagEnd endTag);

    protected abstract void onExeCMDStatus(byte cmd, byte status);

    protected abstract void refreshSetting(ReaderSetting readerSetting);

    public void receive(byte[] frame) {
        ByteBuffer data = ByteBuffer.wrap(frame, 2, frame.length - 2);
        switch (frame[1]) {
            case RFIDReaderHelper.REPORT_TAG:
                RXInventoryTag tag = new RXInventoryTag();
                tag.strRSSI = Integer.toString(data.get());
                StringBuilder epc = new StringBuilder();
                while (data.hasRemaining()) {
                    epc.append(String.format("%02X", data.get()));
                }
                tag.strEPC = epc.toString();
                onInventoryTag(tag);
                break;
            case RFIDReaderHelper.REPORT_END:
                RXInventoryTag.RXInventoryTagEnd end = new RXInventoryTag.RXInventoryTagEnd();
                end.btReaderId = frame[0];
                end.cmd = data.get();
                end.mCurrentAnt = data.get();
                end.mTagCount = data.getShort();
                end.mReadRate = data.getShort();
                end.mTotalRead = data.getInt();
                onInventoryTagEnd(end);
                break;
            default:
                onExeCMDStatus(frame[1], data.get());
        }
    }
}
