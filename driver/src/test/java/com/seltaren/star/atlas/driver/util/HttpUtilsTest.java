/*
 * Checks the HttpAsyncClient shared by HttpUtils. Two calls must return the same instance, and
 * that instance must fetch a page from a small local HttpServer. The test never starts the client
 * itself, so the GET completes only if getHttpAsyncClient hands out one that is already running.
 */
package com.seltaren.star.atlas.driver.util;

import com.sun.net.httpserver.HttpServer;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.nio.client.HttpAsyncClient;
import org.apache.http.util.EntityUtils;
import org.junit.Test;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

public class HttpUtilsTest {

    @Test
    public void sharedStartedClientFetchesALocalPage() throws Exception {
        // Binds the loopback address on port 0 so the system picks a free port; the URL below
        // reads it back from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/page", exchange -> {
            byte[] body = "hello".getBytes(StandardCharsets.UTF_8);
            // The length is given up front from the body's byte count, so the client sees exactly
            // "hello".
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            HttpAsyncClient client = HttpUtils.getHttpAsyncClient();
            assertSame(client, HttpUtils.getHttpAsyncClient());
            // A null callback leaves the returned Future as the only way to get the result; the
            // get times out after ten seconds instead of hanging.
            HttpResponse response = client.execute(new HttpGet("http://127.0.0.1:" + server.getAddress().getPort() + "/page"), null)
                    .get(10, TimeUnit.SECONDS);
            assertEquals("hello", EntityUtils.toString(response.getEntity()));
        } finally {
            // Stops the server with no delay, even when an assertion failed.
            server.stop(0);
        }
    }
}
