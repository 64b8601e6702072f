/*
 * Connects a real RfidReaderClient to a local ReaderStandIn that holds one tag at RSSI 60. It then
 * sends a tag mask and a target inventory, and checks which handler classes the client passes to
 * its executor. The executor is a queue's add method, so handlers are collected instead of run.
 * The test can therefore look at their classes without touching the driver singleton's maps.
 */
package com.seltaren.star.atlas.driver;

import com.seltaren.star.atlas.driver.handler.ExeCMDStatusHandler;
import com.seltaren.star.atlas.driver.handler.RXInventoryTagEndHandler;
import com.seltaren.star.atlas.driver.handler.RXInventoryTagHandler;
import org.junit.Test;
import standin.ReaderStandIn;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class RfidReaderClientTest {

    @Test
    public void readerReportsAreHandedToTheirHandlersOnTheExecutor() throws Exception {
        ReaderStandIn reader = new ReaderStandIn(0);
        reader.putTag("E20000170101", 60);
        reader.start();
        BlockingQueue<Runnable> handed = new LinkedBlockingQueue<>();
        // The final argument is the executor; handed::add only queues each Runnable, so nothing a
        // handler does happens during this test.
        RfidReaderClient client = new RfidReaderClient("client-1", "127.0.0.1", reader.getPort(), (byte) 1, "dock-c", "default", handed::add);
        try {
            assertTrue(client.connect());
            // the mask goes out before the observer is registered, so its status may come too soon:
            // ask again once the observer is there
            assertEquals(0, client.getReaderHelper().setTagMask((byte) 1, (byte) 1, (byte) 0, (byte) 4, (byte) 1,
                    (byte) 0x20, (byte) 0x20, new byte[]{1, 0, 0, 1}));
            // A return of 0 means the command frame was written to the link, not that the reader
            // answered; the replies show up only as queued handlers.
            assertEquals(0, client.sendTargetInventoryCommad());
            Set<Class<?>> kinds = new HashSet<>();
            // The first poll waits up to five seconds for the reader's replies; after that, each
            // poll waits one second, and the loop ends at the first second with no new handler.
            for (Runnable handler = handed.poll(5, TimeUnit.SECONDS); handler != null; handler = handed.poll(1, TimeUnit.SECONDS)) {
                kinds.add(handler.getClass());
            }
            // Exact set equality: any other handler class, or a missing status, tag or end
            // handler, fails; repeated handlers of one class collapse into one entry.
            assertEquals(new HashSet<>(Arrays.asList(ExeCMDStatusHandler.class, RXInventoryTagHandler.class,
                    RXInventoryTagEndHandler.class)), kinds);
        } finally {
            client.disconnect();
            reader.stop();
        }
    }
}
