/*
 * Base for work units submitted as Runnables: run calls the subclass's action and sends any
 * Throwable to the exception logger, so a failing action never propagates out of run.
 */
package com.seltaren.star.atlas.driver.base;

import com.seltaren.star.atlas.driver.RfidReaderClient;

public abstract class Handler implements Runnable {

    /**
     * Reader connection this unit acts for; subclasses use it to identify which reader produced
     * the event.
     */
    protected final RfidReaderClient client;

    public Handler(RfidReaderClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        try {
            action();
        } catch (Throwable e) {
            Loggers.ExceptionLog.error(e.getMessage(), e);
        }
    }

    public abstract void action() throws Throwable;
}
