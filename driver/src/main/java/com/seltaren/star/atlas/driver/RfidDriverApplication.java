/*
 * Entry point that forces the driver singleton to load and starts it, logging any startup failure
 * instead of rethrowing it.
 */
package com.seltaren.star.atlas.driver;

import com.seltaren.star.atlas.driver.base.Loggers;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RfidDriverApplication {
    private final static Logger LOG = LoggerFactory.getLogger(RfidDriverApplication.class);

    public static void main(String[] args) {
        try {
            LOG.info("init application...");
            // Class loading here runs the driver's static initializer, which builds the singleton
            // and starts its schedules.
            RfidReaderDriver.getInstance().start();
            LOG.info("init application success");
        } catch (Throwable e) {
            Loggers.ExceptionLog.error("init application error:{}", e.getMessage(), e);
        }

    }
}
