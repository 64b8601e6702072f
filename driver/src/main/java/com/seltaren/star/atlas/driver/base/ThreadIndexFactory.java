/*
 * Creates threads named from a fixed prefix plus a running count, so a factory built with "pool"
 * yields pool-1, pool-2 and so on.
 */
package com.seltaren.star.atlas.driver.base;

import java.util.concurrent.ThreadFactory;

public class ThreadIndexFactory implements ThreadFactory {
    private int index = 0;
    private final String threadName;

    public ThreadIndexFactory(String threadName) {
        this.threadName = threadName;
    }

    @Override
    public synchronized Thread newThread(Runnable r) {
        index++;
        return new Thread(r, threadName + '-' + index);
    }
}
