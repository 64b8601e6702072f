package com.seltaren.star.atlas.driver;

import com.seltaren.star.atlas.driver.handler.ExeCMDStatusHandler;
import com.seltaren.star.atlas.driver.handler.RXInventoryTagEndHandler;
import com.seltaren.star.atlas.driver.handler.RXInventoryTagHandler;
import org.junit.Test;
import standin.ReaderStandIn;

import java.util.ArrayList;
import java.util.List;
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
        RfidReaderClient client = new RfidReaderClient("client-1", "127.0.0.1", reader.getPort(), (byte) 1, "dock-c", "default", handed::add);
        try {
            assertTrue(client.connect());
            assertTrue(handed.poll(5, TimeUnit.SECONDS) instanceof ExeCMDStatusHandler);
            assertEquals(0, client.sendTargetInventoryCommad());
            List<Class<?>> kinds = new ArrayList<>();
            for (int i = 0; i < 2; i++) {
                Runnable handler = handed.poll(5, TimeUnit.SECONDS);
                kinds.add(handler == null ? null : handler.getClass());
            }
            assertEquals(RXInventoryTagHandler.class, kinds.get(0));
            assertEquals(RXInventoryTagEndHandler.class, kinds.get(1));
        } finally {
            client.disconnect();
            reader.stop();
        }
    }
}
