/*
 * Checks that the application's main brings up a working driver end to end: standard input is set
 * to one connect line for iotId app-1 aimed at a local ReaderStandIn, main is run, and the test
 * waits up to five seconds for the driver singleton to report app-1 alive. The finally block
 * restores standard input, disconnects app-1 from the singleton and stops the reader, so later
 * tests see neither.
 */
package com.seltaren.star.atlas.driver;

import org.junit.Test;
import standin.ReaderStandIn;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertTrue;

public class RfidDriverApplicationTest {

    @Test
    public void mainStartsThePlatformWhichConnectsAReader() throws Exception {
        ReaderStandIn reader = new ReaderStandIn(0);
        reader.start();
        String line = "connect {\"iotId\":\"app-1\",\"deviceName\":\"dock-app\","
                + "\"connParams\":{\"ip\":\"127.0.0.1\",\"port\":" + reader.getPort() + ",\"readId\":1}}\n";
        InputStream stdin = System.in;
        // The line reader started by main reads System.in when its thread runs, so standard input
        // must be swapped before main is called.
        System.setIn(new ByteArrayInputStream(line.getBytes(StandardCharsets.UTF_8)));
        try {
            RfidDriverApplication.main(new String[0]);
            // The connect line is handled on another thread after main returns, so the state is
            // polled every 50 ms until alive or out of time.
            long deadline = System.currentTimeMillis() + 5000;
            while (!RfidReaderDriver.getInstance().isConnectionAlive("app-1") && System.currentTimeMillis() < deadline) {
                Thread.sleep(50);
            }
            assertTrue(RfidReaderDriver.getInstance().isConnectionAlive("app-1"));
        } finally {
            System.setIn(stdin);
            RfidReaderDriver.getInstance().disconnect("app-1");
            reader.stop();
        }
    }
}
