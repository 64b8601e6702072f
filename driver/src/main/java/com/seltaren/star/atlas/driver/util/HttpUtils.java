/*
 * Lazily builds one shared asynchronous Apache HTTP client on first request and returns the same
 * started instance afterwards.
 */
package com.seltaren.star.atlas.driver.util;

import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.impl.nio.client.HttpAsyncClients;
import org.apache.http.nio.client.HttpAsyncClient;

public class HttpUtils {

    /**
     * Volatile so a thread that reads a non-null reference also sees the client fully started.
     */
    private static volatile HttpAsyncClient httpAsyncClient;

    public static HttpAsyncClient getHttpAsyncClient() {
        if (httpAsyncClient == null) {
            // The second null test stops two threads that both passed the first one from each
            // creating and starting a client.
            synchronized (HttpAsyncClient.class) {
                if (httpAsyncClient == null) {
                    CloseableHttpAsyncClient closeableHttpAsyncClient = HttpAsyncClients.createDefault();
                    closeableHttpAsyncClient.start();
                    httpAsyncClient = closeableHttpAsyncClient;
                }
            }
        }
        return httpAsyncClient;
    }
}
