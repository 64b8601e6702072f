package com.rfid.rxobserver.bean;

/**
 * Replacement for the reader SDK's tag report: one tag read in an inventory.
 */
public class RXInventoryTag {

    /** the EPC in hex */
    public String strEPC;
    /** the RSSI as a decimal string */
    public String strRSSI;

    /**
     * The end of an inventory: the antenna, the tags seen, reads per second and all reads.
     */
    public static class RXInventoryTagEnd {
        public int mCurrentAnt;
        public int mTagCount;
        public int mReadRate;
        public int mTotalRead;
        public byte cmd;
        public byte btReaderId;
    }
}
