/*
 * Holds two named SLF4J loggers shared across the driver, one for monitoring and one for
 * exceptions; the private constructor blocks instantiation.
 */
package com.seltaren.star.atlas.driver.base;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Loggers {

    private Loggers() {
    }

    public static final Logger MointorLog = LoggerFactory.getLogger("MointorLogger");
    public static final Logger ExceptionLog = LoggerFactory.getLogger("ExceptionLogger");

}
