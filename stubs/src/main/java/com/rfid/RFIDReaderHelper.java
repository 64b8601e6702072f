package com.rfid;

import com.module.interaction.ReaderHelper;
import com.rfid.rxobserver.RXObserver;

import java.io.OutputStream;

/**
 * Replacement for the reader SDK's command helper: writes the driver's commands as frames and
 * hands the reader's frames to the registered observer.
 */
public class RFIDReaderHelper extends ReaderHelper {

    /** Commands, sent to the reader; its status reply carries the same command. */
    public static final byte CMD_SET_TAG_MASK = (byte) 0x98;
    public static final byte CMD_INVENTORY = (byte) 0x8B;
    /** Reports of an inventory: one per tag (RSSI, EPC), then its end (command, antenna, counts). */
    public static final byte REPORT_TAG = (byte) 0x80;
    public static final byte REPORT_END = (byte) 0x81;

    private volatile RXObserver observer;

    RFIDReaderHelper(OutputStream out) {
        super(out);
    }

    public int setTagMask(byte readId, byte maskNo, byte target, byte action, byte memBank, byte startAddr,
                          byte maskLen, byte[] mask) {
        byte[] data = new byte[6 + mask.length];
        data[0] = maskNo;
        data[1] = target;
        data[2] = action;
        data[3] = memBank;
        data[4] = startAddr;
        data[5] = maskLen;
        System.arraycopy(mask, 0, data, 6, mask.length);
        return send(readId, CMD_SET_TAG_MASK, data);
    }

    public int customizedSessionTargetInventory(byte readId, byte inventoryType, byte sessionMode, byte target,
                                                byte targetEx, byte repeat) {
        return send(readId, CMD_INVENTORY, inventoryType, sessionMode, target, targetEx, repeat);
    }

    public void registerObserver(RXObserver observer) {
        this.observer = observer;
    }

    void receive(byte[] frame) {
        RXObserver current = observer;
        if (current != null) {
            current.receive(frame);
        }
    }
}
