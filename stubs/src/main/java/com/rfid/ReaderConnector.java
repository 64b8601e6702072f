package com.rfid;

import com.module.interaction.ReaderHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Replacement for the reader SDK's TCP connector: one link to one reader, with a receive thread
 * that hands the reader's frames on until either end closes the link.
 */
public class ReaderConnector {

    private static final int CONNECT_TIMEOUT_MILLIS = 3000;

    private volatile Socket socket;
    private volatile boolean connected;

    /**
     * Returns an RFIDReaderHelper on the new link, or null when the reader can't be reached.
     */
    public ReaderHelper connectNet(String host, int port) {
        Socket link = new Socket();
        try {
            link.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MILLIS);
            RFIDReaderHelper helper = new RFIDReaderHelper(link.getOutputStream());
            InputStream in = link.getInputStream();
            socket = link;
            connected = true;
            Thread receiver = new Thread(() -> receive(in, helper), "Receive-" + host + ":" + port);
            receiver.setDaemon(true);
            receiver.start();
            return helper;
        } catch (IOException e) {
            closeQuietly(link);
            return null;
        }
    }

    private void receive(InputStream in, RFIDReaderHelper helper) {
        try {
            for (byte[] frame = ReaderHelper.readFrame(in); frame != null; frame = ReaderHelper.readFrame(in)) {
                helper.receive(frame);
            }
        } catch (IOException e) {
            // the link broke; it is closed below
        } finally {
            disConnect();
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public void disConnect() {
        connected = false;
        if (socket != null) {
            closeQuietly(socket);
        }
    }

    private static void closeQuietly(Socket link) {
        try {
            link.close();
        } catch (IOException e) {
            // nothing more to close
        }
    }
}
