/*
 * Each test starts a fresh MainActivity and picks a port that is free at setup. It registers the
 * callbackIds "joined" and "gone" for clientConnected and clientDisconnected. Then it drives
 * TcpServerPlugin through call() and checks the result with real sockets. Events are read by
 * calling with those ids and a null method, which waits up to five seconds. Teardown destroys the
 * activity unless the test already did.
 */
package me.briritra.yachtmanagement;

import static me.briritra.yachtmanagement.MainActivityTest.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.net.Socket;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Each method and event of TcpServerPlugin as the page reaches it, with real TCP clients on 127.0.0.1 and a free port. */
@RunWith(RobolectricTestRunner.class)
public class TcpServerPluginTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private int port;
    private String start;

    @Before
    public void startApp() throws Exception {
        // toPage is static, so messages left over from an earlier test would otherwise be matched
        // here.
        MainActivityTest.toPage.clear();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Port 0 makes the system choose a free port. The socket is closed at once so that the
        // plugin can bind the port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        start = "{\"port\":" + port + "}";
        call(activity, "joined", "addListener", "{\"eventName\":\"clientConnected\"}");
        call(activity, "gone", "addListener", "{\"eventName\":\"clientDisconnected\"}");
    }

    @After
    public void stopApp() {
        // destroyingTheActivityStopsTheServer destroys the activity itself, so the lifecycle is
        // not run a second time.
        if (!activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void startServerListensAndRestartsButRejectsNoPortOrATakenOne() throws Exception {
        JSONObject started = call(activity, "1", "startServer", start).getJSONObject("data");
        assertTrue(started.getBoolean("success"));
        assertEquals(port, started.getInt("port"));
        assertNotNull(started.getString("ipAddress"));
        // The connect succeeds only if the server is listening on the port.
        new Socket("127.0.0.1", port).close();
        // A second start on the same port while the server runs still reports success.
        assertTrue(call(activity, "2", "startServer", start).getJSONObject("data").getBoolean("success"));

        assertEquals("Port is required", call(activity, "3", "startServer", "{}").getJSONObject("error").getString("message"));
        // Keeping this socket open holds its port, so the plugin's bind fails and the error
        // message carries the cause.
        try (ServerSocket taken = new ServerSocket(0)) {
            String message = call(activity, "4", "startServer", "{\"port\":" + taken.getLocalPort() + "}")
                .getJSONObject("error").getString("message");
            assertTrue(message, message.startsWith("Failed to start server: "));
        }
    }

    @Test
    public void aConnectingClientIsCountedAndRaisesClientConnected() throws Exception {
        call(activity, "1", "startServer", start);
        try (Socket client = new Socket("127.0.0.1", port)) {
            // Waiting for the clientConnected event ensures the client is registered. Only the
            // id's length of 36 characters is checked.
            assertEquals(36, call(activity, "joined", null, null).getJSONObject("data").getString("clientId").length());
            assertEquals(1, call(activity, "2", "getConnectedClients", "{}").getJSONObject("data").getInt("count"));
        }
    }

    @Test
    public void broadcastReachesEveryClientAndDropsOneThatHasGone() throws Exception {
        call(activity, "1", "startServer", start);
        try (Socket first = new Socket("127.0.0.1", port); Socket second = new Socket("127.0.0.1", port)) {
            // The read timeouts make a missing broadcast fail the test instead of blocking it.
            first.setSoTimeout(5000);
            second.setSoTimeout(5000);
            // Both connect events are awaited, so each client is counted before the broadcast.
            call(activity, "joined", null, null);
            call(activity, "joined", null, null);
            assertEquals(2, call(activity, "2", "broadcast", "{\"data\":\"hello\"}").getJSONObject("data").getInt("clientsCount"));
            // The data arrives as raw bytes: exactly the five bytes of "hello" are read from each
            // socket.
            assertEquals("hello", new String(first.getInputStream().readNBytes(5)));
            assertEquals("hello", new String(second.getInputStream().readNBytes(5)));
            assertEquals("Data is required", call(activity, "3", "broadcast", "{}").getJSONObject("error").getString("message"));

            second.close();
            int count = 2;
            // The server notices the closed socket only after a later failed write or read.
            // Broadcasts are therefore retried every 20 ms, up to 50 times, until clientsCount
            // drops from 2 to 1.
            for (int i = 0; i < 50 && count == 2; i++) {
                Thread.sleep(20);
                count = call(activity, "4", "broadcast", "{\"data\":\"x\"}").getJSONObject("data").getInt("clientsCount");
            }
            assertEquals(1, count);
            // Dropping the closed client also raises clientDisconnected.
            assertNotNull(call(activity, "gone", null, null));
            assertEquals(1, call(activity, "5", "getConnectedClients", "{}").getJSONObject("data").getInt("count"));
        }
    }

    @Test
    public void getDeviceIpAddressGivesAnIpv4AddressThatIsNotLoopback() throws Exception {
        String ip = call(activity, "1", "getDeviceIpAddress", "{}").getJSONObject("data").getString("ipAddress");
        // The pattern accepts any dotted quad of digits, and addresses beginning with 127. are
        // rejected as loopback.
        assertTrue(ip, ip.matches("\\d+\\.\\d+\\.\\d+\\.\\d+") && !ip.startsWith("127."));
    }

    @Test
    public void stopServerClosesEveryClientAndFreesThePort() throws Exception {
        call(activity, "1", "startServer", start);
        try (Socket client = new Socket("127.0.0.1", port)) {
            client.setSoTimeout(5000);
            call(activity, "joined", null, null);
            assertTrue(call(activity, "2", "stopServer", "{}").getJSONObject("data").getBoolean("success"));
            assertNotNull(call(activity, "gone", null, null));
            // read() gives -1 at end of stream, so the server side has closed this connection.
            assertEquals(-1, client.getInputStream().read());
        }
        // Binding the same port again succeeds only if the server socket was released.
        new ServerSocket(port).close();
    }

    @Test
    public void destroyingTheActivityStopsTheServer() throws Exception {
        call(activity, "1", "startServer", start);
        try (Socket client = new Socket("127.0.0.1", port)) {
            client.setSoTimeout(5000);
            call(activity, "joined", null, null);
            // Only the lifecycle teardown runs here, with no stopServer call, so the plugin must
            // close the server by itself.
            controller.pause().stop().destroy();
            assertEquals(-1, client.getInputStream().read());
        }
        new ServerSocket(port).close();
    }
}
