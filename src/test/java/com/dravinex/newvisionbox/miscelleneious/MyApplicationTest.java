/*
 * Runs a local HTTP server that answers the GraphQL request with a security URL and a second URL.
 * It then checks that the application start stores both in ServerUrls, and that an empty answer or
 * an unreachable server falls back to the default security URL.
 */
package com.dravinex.newvisionbox.miscelleneious;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;

import app.ui.attrs.data.config.ServerUrls;

@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {

    private static HttpServer server;
    /**
     * Volatile because the handler runs on the server's threads while the test changes the value.
     */
    private static volatile String securityurl = "http://sec.test/";

    @BeforeClass
    public static void serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        server.createContext("/graphql", ex -> {
            byte[] b = ("{\"data\":{\"getSmartersProAll\":{\"securityurl\":\"" + securityurl
                    + "\",\"clientsbpurl\":\"http://bp.test/\"}}}").getBytes("UTF-8");
            ex.sendResponseHeaders(200, b.length);
            try (OutputStream o = ex.getResponseBody()) { o.write(b); }
        });
        server.start();
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    /** The start's own fetch lands before each test goes on. */
    @Before
    public void startFetchLanded() throws Exception {
        // Polls up to 100 times at 50 ms each, about five seconds, and goes on even if the URL
        // never arrives.
        for (int i = 0; i < 100 && !"http://sec.test/".equals(ServerUrls.securityUrl); i++) Thread.sleep(50);
    }

    @Test
    public void startTakesTheServedUrls() {
        assertEquals("http://sec.test/", ServerUrls.securityUrl);
        assertEquals("http://bp.test/", ServerUrls.clientsBpUrl);
    }

    @Test
    public void emptyOrMissingSecurityUrlFallsBackToTheDefault() throws Exception {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        ServerUrls.defaultSecurityUrl = "http://default.test/";
        try {
            securityurl = "";
            app.fetchSmartersProAll();
            assertEquals("http://default.test/", ServerUrls.securityUrl);

            securityurl = "http://sec.test/";
            // With the server stopped the fetch fails, and the URL set by hand must still be
            // replaced by the default.
            server.stop(0);
            ServerUrls.securityUrl = "http://sec.test/";
            app.fetchSmartersProAll();
            assertEquals("http://default.test/", ServerUrls.securityUrl);
        } finally {
            // Puts back the empty default and restarts the server so later tests in the class can
            // reach it.
            ServerUrls.defaultSecurityUrl = "";
            serve();
        }
    }
}
