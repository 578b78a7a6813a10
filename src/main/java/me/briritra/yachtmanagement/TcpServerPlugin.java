/*
 * Lets the web layer run a TCP server on the device. startServer binds a listening socket and
 * starts a background thread that accepts clients into a shared list, broadcast writes a string to
 * every listed client and drops any that fail, and stopServer tears it all down. The client list
 * is shared between the accept thread and plugin calls, so every access to it synchronizes on the
 * list itself. Connections, disconnections and accept errors reach the web layer as
 * clientConnected, clientDisconnected and serverError events. Only one server runs at a time:
 * starting again stops the old one first, and destroying the plugin stops it too.
 */
package me.briritra.yachtmanagement;

import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@CapacitorPlugin(name = "TcpServerPlugin")
public class TcpServerPlugin extends Plugin {
    private static final String TAG = "TcpServerPlugin";
    private ServerSocket serverSocket;
    /**
     * Guarded by synchronizing on this list object, since the accept thread adds to it while
     * plugin calls iterate and remove.
     */
    private List<ClientConnection> clients = new ArrayList<>();
    private Thread serverThread;
    private int serverPort = 0;
    /**
     * Cleared first in stopServer, so the exception that closing the socket causes inside accept()
     * is not reported as a serverError.
     */
    private boolean isRunning = false;
    private ExecutorService executorService;

    /**
     * Wraps one accepted socket and its output stream, with a random UUID string that names the
     * client in events sent to the web layer.
     */
    private static class ClientConnection {
        private Socket socket;
        private OutputStream outputStream;
        private String id;

        public ClientConnection(Socket socket) throws IOException {
            this.socket = socket;
            this.outputStream = socket.getOutputStream();
            this.id = UUID.randomUUID().toString();
        }

        public String getId() {
            return id;
        }

        public boolean isConnected() {
            return socket != null && !socket.isClosed() && socket.isConnected();
        }

        /**
         * Writes the whole array and flushes, so the bytes are sent now rather than left in a
         * buffer.
         */
        public void write(byte[] data) throws IOException {
            if (outputStream != null) {
                outputStream.write(data);
                outputStream.flush();
            }
        }

        /**
         * Closes the stream, then the socket; if the stream close throws, the socket close is
         * skipped and the exception goes to the caller.
         */
        public void close() throws IOException {
            if (outputStream != null) {
                outputStream.close();
            }
            if (socket != null) {
                socket.close();
            }
        }
    }

    @PluginMethod
    public void startServer(PluginCall call) {
        Integer port = call.getInt("port");

        if (port == null) {
            call.reject("Port is required");
            return;
        }

        // A second start replaces the running server: all clients are dropped and the old accept
        // thread is joined before the new socket is bound.
        if (isRunning) {
            stopServer();
        }

        try {
            // Binding throws IOException if the port is taken; the catch rejects the call and
            // isRunning stays false.
            serverSocket = new ServerSocket(port);
            serverPort = port;
            isRunning = true;
            executorService = Executors.newCachedThreadPool();

            // May be null when no IPv4 address is found, and is put into the result as is.
            String ipAddress = getDeviceIpAddress();

            // Accept connections in a background thread, on this start's socket
            ServerSocket socket = serverSocket;
            // The lambda captures the local socket rather than the field, so after a restart an
            // old thread sees its own closed socket and exits instead of accepting on the new one.
            serverThread = new Thread(() -> {
                while (isRunning && !socket.isClosed()) {
                    try {
                        // Blocks until a client arrives; closing the socket in stopServer makes it
                        // throw, and the loop then ends because isClosed() is true.
                        Socket clientSocket = socket.accept();
                        ClientConnection client = new ClientConnection(clientSocket);
                        synchronized (clients) {
                            clients.add(client);
                        }

                        notifyListeners("clientConnected", new JSObject()
                            .put("clientId", client.getId()));

                        Log.d(TAG, "Client connected: " + client.getId() +
                              ", Total clients: " + clients.size());
                    } catch (IOException e) {
                        if (isRunning) {
                            Log.e(TAG, "Error accepting connection", e);
                            notifyListeners("serverError", new JSObject()
                                .put("error", e.getMessage()));
                        }
                    }
                }
            });
            serverThread.start();

            JSObject result = new JSObject();
            result.put("success", true);
            result.put("ipAddress", ipAddress);
            result.put("port", port);

            call.resolve(result);
            Log.d(TAG, "TCP Server started on port " + port + " with IP " + ipAddress);
        } catch (IOException e) {
            Log.e(TAG, "Failed to start server", e);
            call.reject("Failed to start server: " + e.getMessage());
        }
    }

    @PluginMethod
    public void stopServer(PluginCall call) {
        stopServer();

        JSObject result = new JSObject();
        result.put("success", true);
        call.resolve(result);
    }

    /**
     * Order matters: clear the flag, close clients, close the listening socket to unblock
     * accept(), then join the accept thread. Each step checks for null, so calling it with nothing
     * running does nothing beyond logging.
     */
    private void stopServer() {
        isRunning = false;

        // Close all client connections
        synchronized (clients) {
            for (ClientConnection client : clients) {
                try {
                    client.close();
                    // The event is sent only when close succeeds; a client whose close throws is
                    // still removed by clear().
                    notifyListeners("clientDisconnected", new JSObject()
                        .put("clientId", client.getId()));
                } catch (IOException e) {
                    Log.e(TAG, "Error closing client connection", e);
                }
            }
            clients.clear();
        }

        // Close server socket
        if (serverSocket != null && !serverSocket.isClosed()) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "Error closing server socket", e);
            }
            serverSocket = null;
        }

        // The port is free only once the accept thread has left accept()
        if (serverThread != null) {
            try {
                // Has no timeout; it returns because closing the socket above made accept() throw.
                serverThread.join();
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the caller; the thread reference is still
                // dropped.
                Thread.currentThread().interrupt();
            }
            serverThread = null;
        }

        // Shutdown executor
        if (executorService != null) {
            executorService.shutdown();
            executorService = null;
        }

        Log.d(TAG, "TCP Server stopped");
    }

    @PluginMethod
    public void broadcast(PluginCall call) {
        String data = call.getString("data");

        if (data == null) {
            call.reject("Data is required");
            return;
        }

        // No delimiter is added, so receivers get one byte stream with no message boundaries.
        byte[] bytes = data.getBytes();
        // Failed clients are removed after the loop, since removing from the list while iterating
        // it would throw ConcurrentModificationException.
        List<ClientConnection> failed = new ArrayList<>();

        synchronized (clients) {
            // Writes run while holding the lock, so a slow client also holds up the accept thread
            // and other plugin calls.
            for (ClientConnection client : clients) {
                try {
                    if (client.isConnected()) {
                        client.write(bytes);
                    } else {
                        failed.add(client);
                    }
                } catch (IOException e) {
                    Log.e(TAG, "Error writing to client " + client.getId(), e);
                    failed.add(client);
                }
            }

            // Remove failed clients
            for (ClientConnection client : failed) {
                // Matches by object identity, since ClientConnection does not override equals.
                clients.remove(client);
                try {
                    client.close();
                } catch (IOException e) {
                    Log.e(TAG, "Error closing failed client", e);
                }
                // Unlike stopServer, the event is sent even when closing fails.
                notifyListeners("clientDisconnected", new JSObject()
                    .put("clientId", client.getId()));
            }
        }

        JSObject result = new JSObject();
        result.put("success", true);
        synchronized (clients) {
            // Counted after removals, so only clients still in the list are included.
            result.put("clientsCount", clients.size());
        }
        call.resolve(result);
    }

    @PluginMethod
    public void getConnectedClients(PluginCall call) {
        JSObject result = new JSObject();
        synchronized (clients) {
            result.put("count", clients.size());
        }
        call.resolve(result);
    }

    @PluginMethod
    public void getDeviceIpAddress(PluginCall call) {
        String ipAddress = getDeviceIpAddress();
        JSObject result = new JSObject();
        result.put("ipAddress", ipAddress != null ? ipAddress : "0.0.0.0");
        call.resolve(result);
    }

    private String getDeviceIpAddress() {
        String firstAddress = null;
        try {
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            while (en.hasMoreElements()) {
                NetworkInterface intf = en.nextElement();
                Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
                while (enumIpAddr.hasMoreElements()) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        String hostAddress = inetAddress.getHostAddress();
                        // Prefer Wi-Fi or Ethernet, else the first non-loopback IPv4 address
                        if (intf.getName().equals("wlan0") || intf.getName().equals("eth0")) {
                            return hostAddress;
                        }
                        if (firstAddress == null && hostAddress != null && !hostAddress.startsWith("127.")) {
                            firstAddress = hostAddress;
                        }
                    }
                }
            }
        } catch (SocketException e) {
            // A SocketException from listing interfaces ends the search, and null is returned.
            Log.e(TAG, "Error getting device IP address", e);
        }
        return firstAddress;
    }

    @Override
    protected void handleOnDestroy() {
        // Stops the server first so the sockets and the accept thread do not outlive the plugin.
        stopServer();
        super.handleOnDestroy();
    }
}
