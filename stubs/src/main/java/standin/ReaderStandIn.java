package standin;

import com.module.interaction.ReaderHelper;
import com.rfid.RFIDReaderHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * Stand-in for a UHF RFID reader (a device): a TCP server on the loopback that speaks the frames
 * of ReaderHelper. It answers the mask command with a status, and each inventory command with one
 * tag report per tag it holds, then an end report.
 * Usage: ReaderStandIn port [EPC:RSSI ...]; lines on standard input "+EPC RSSI" and "-EPC" add
 * and remove tags while it runs.
 */
public class ReaderStandIn {

    private static final byte STATUS_SUCCESS = 0x10;
    private static final byte STATUS_UNKNOWN_COMMAND = 0x11;

    /** EPC in hex to RSSI */
    private final Map<String, Integer> tags = new ConcurrentSkipListMap<>();
    private final ServerSocket server;
    private final Set<Socket> links = ConcurrentHashMap.newKeySet();

    public ReaderStandIn(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public static void main(String[] args) throws IOException {
        ReaderStandIn reader = new ReaderStandIn(Integer.parseInt(args[0]));
        for (int i = 1; i < args.length; i++) {
            String[] tag = args[i].split(":");
            reader.putTag(tag[0], Integer.parseInt(tag[1]));
        }
        reader.start();
        System.out.println("reader stand-in on port " + reader.getPort() + " holds " + reader.tags);
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            String[] words = line.trim().split("\\s+");
            try {
                if (words[0].startsWith("+")) {
                    reader.putTag(words[0].substring(1), Integer.parseInt(words[1]));
                } else if (words[0].startsWith("-")) {
                    reader.removeTag(words[0].substring(1));
                } else if (!words[0].isEmpty()) {
                    System.out.println("use +EPC RSSI or -EPC");
                    continue;
                }
            } catch (RuntimeException e) {
                System.out.println("bad line: " + e);
            }
            System.out.println("holds " + reader.tags);
        }
    }

    public void putTag(String epc, int rssi) {
        // an EPC that is not hex, or an RSSI that does not fit the report's byte, is refused here
        toBytes(epc);
        if (rssi != (byte) rssi) {
            throw new IllegalArgumentException("RSSI must lie in -128..127: " + rssi);
        }
        tags.put(epc.toUpperCase(), rssi);
    }

    public void removeTag(String epc) {
        tags.remove(epc.toUpperCase());
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void start() {
        // not a daemon: the reader serves until it is stopped, after its standard input ends too
        new Thread(this::accept, "Reader-" + getPort()).start();
    }

    /**
     * Stops serving and closes every open link, as a reader that is switched off.
     */
    public void stop() throws IOException {
        server.close();
        for (Socket link : links) {
            link.close();
        }
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket link = server.accept();
                links.add(link);
                Thread session = new Thread(() -> serve(link), "Reader-" + getPort() + "-" + link.getPort());
                session.setDaemon(true);
                session.start();
            } catch (IOException e) {
                // the server was stopped
            }
        }
    }

    private void serve(Socket link) {
        try (Socket closing = link) {
            InputStream in = link.getInputStream();
            OutputStream out = link.getOutputStream();
            for (byte[] frame = ReaderHelper.readFrame(in); frame != null; frame = ReaderHelper.readFrame(in)) {
                byte address = frame[0];
                byte cmd = frame[1];
                if (cmd == RFIDReaderHelper.CMD_INVENTORY) {
                    inventory(out, address);
                } else {
                    ReaderHelper.writeFrame(out, address, cmd,
                            cmd == RFIDReaderHelper.CMD_SET_TAG_MASK ? STATUS_SUCCESS : STATUS_UNKNOWN_COMMAND);
                }
            }
        } catch (IOException e) {
            // the link was closed
        } finally {
            links.remove(link);
        }
    }

    private void inventory(OutputStream out, byte address) throws IOException {
        long begin = System.nanoTime();
        int reads = 0;
        for (Map.Entry<String, Integer> tag : tags.entrySet()) {
            byte[] epc = toBytes(tag.getKey());
            ByteBuffer report = ByteBuffer.allocate(1 + epc.length).put(tag.getValue().byteValue()).put(epc);
            ReaderHelper.writeFrame(out, address, RFIDReaderHelper.REPORT_TAG, report.array());
            reads++;
        }
        long micros = Math.max(1, (System.nanoTime() - begin) / 1000);
        ByteBuffer end = ByteBuffer.allocate(10)
                .put(RFIDReaderHelper.CMD_INVENTORY)
                .put((byte) 1)
                .putShort((short) reads)
                .putShort((short) Math.min(Short.MAX_VALUE, reads * 1_000_000L / micros))
                .putInt(reads);
        ReaderHelper.writeFrame(out, address, RFIDReaderHelper.REPORT_END, end.array());
    }

    private static byte[] toBytes(String hex) {
        if (hex.isEmpty() || hex.length() % 2 != 0) {
            throw new IllegalArgumentException("EPC must be an even number of hex digits: " + hex);
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
