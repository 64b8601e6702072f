package com.module.interaction;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Replacement for the reader SDK's base helper: one reader link and the byte frames on it, the
 * same at both ends. A frame is HEAD, length (of what follows it), reader address, command,
 * data, and a check byte that makes all the frame's bytes sum to 0.
 */
public abstract class ReaderHelper {

    public static final byte HEAD = (byte) 0xA0;

    private final OutputStream out;

    protected ReaderHelper(OutputStream out) {
        this.out = out;
    }

    /**
     * Writes one frame; 0 when it was written, 1 when it could not be.
     */
    protected int send(byte address, byte cmd, byte... data) {
        try {
            writeFrame(out, address, cmd, data);
            return 0;
        } catch (IOException e) {
            return 1;
        }
    }

    public static void writeFrame(OutputStream out, byte address, byte cmd, byte... data) throws IOException {
        byte[] frame = new byte[data.length + 5];
        frame[0] = HEAD;
        frame[1] = (byte) (data.length + 3);
        frame[2] = address;
        frame[3] = cmd;
        System.arraycopy(data, 0, frame, 4, data.length);
        byte sum = 0;
        for (int i = 0; i < frame.length - 1; i++) {
            sum += frame[i];
        }
        frame[frame.length - 1] = (byte) -sum;
        synchronized (out) {
            out.write(frame);
            out.flush();
        }
    }

    /**
     * Reads the next good frame and returns its address, command and data; null at the end of
     * the stream. Bytes before a HEAD and frames whose check fails are skipped.
     */
    public static byte[] readFrame(InputStream in) throws IOException {
        while (true) {
            int b = in.read();
            if (b < 0) {
                return null;
            }
            if ((byte) b != HEAD) {
                continue;
            }
            int length = in.read();
            if (length < 0) {
                return null;
            }
            if (length < 3) {
                continue;
            }
            byte[] body = new byte[length];
            new DataInputStream(in).readFully(body);
            byte sum = (byte) (HEAD + length);
            for (byte x : body) {
                sum += x;
            }
            if (sum == 0) {
                byte[] frame = new byte[length - 1];
                System.arraycopy(body, 0, frame, 0, frame.length);
                return frame;
            }
        }
    }
}
