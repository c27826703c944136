/*
 * Checks that the async HTTP task sends a GET for the exact URL passed to execute, against a local
 * JDK HttpServer that records each request line.
 */
package com.ironsource.sdk.utils;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IronSourceAsyncHttpRequestTaskTest {

    @Test
    public void requestsTheUrlItIsHanded() throws Exception {
        LinkedBlockingQueue<String> requests = new LinkedBlockingQueue<>();
        // Port 0 lets the system pick a free port, which is read back when the URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            // A 204 status with length -1 sends headers only, with no body.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/track?event=impression";
            // get blocks until the task finishes, for at most ten seconds; 1 is the result
            // expected once the server has answered.
            Integer result = new IronSourceAsyncHttpRequestTask().execute(url).get(10, TimeUnit.SECONDS);
            assertEquals(Integer.valueOf(1), result);
            // poll waits, because the handler runs on the server's own thread.
            assertEquals("GET /track?event=impression", requests.poll(10, TimeUnit.SECONDS));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }
}
