// Stand-in for the VCMC relay service (not available here): the relay's one public port.
// The plug-in reaches HTTP and the WebSocket on the same host:port, so this front reads each
// connection's request head and passes the connection, bytes unchanged, to the JDK HttpServer or,
// for a WebSocket upgrade, to the Java-WebSocket server (both listen on loopback ports of their own).
package standin.relay;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Locale;

final class SharedPort {

    private static final int MAX_HEAD = 16384;

    private final ServerSocket socket;
    private final InetAddress host;
    private final int httpPort;
    private final int wsPort;

    SharedPort(InetAddress host, int port, int httpPort, int wsPort) throws IOException {
        this.host = host;
        this.httpPort = httpPort;
        this.wsPort = wsPort;
        socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(host, port));
        daemon(this::acceptLoop, "relay-accept").start();
    }

    int port() {
        return socket.getLocalPort();
    }

    void close() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    private void acceptLoop() {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                daemon(() -> serve(client), "relay-conn").start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        Socket backend = null;
        try {
            client.setTcpNoDelay(true);
            InputStream in = new BufferedInputStream(client.getInputStream(), MAX_HEAD);
            in.mark(MAX_HEAD);
            boolean upgrade = isUpgrade(readHead(in));
            in.reset();
            backend = new Socket(host, upgrade ? wsPort : httpPort);
            backend.setTcpNoDelay(true);
            Socket server = backend;
            daemon(() -> pipe(server, client, null), "relay-pipe").start();
            pipe(client, server, in);
        } catch (IOException e) {
            close(client, backend);
        }
    }

    // Reads up to the blank line that ends the request head (the caller rewinds afterwards).
    private static String readHead(InputStream in) throws IOException {
        StringBuilder head = new StringBuilder();
        int b;
        while ((b = in.read()) != -1) {
            head.append((char) b);
            if (head.length() >= 4 && head.lastIndexOf("\r\n\r\n") == head.length() - 4) return head.toString();
            if (head.length() >= MAX_HEAD - 1) break;
        }
        throw new IOException("no request head");
    }

    private static boolean isUpgrade(String head) {
        for (String line : head.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("upgrade")
                    && line.substring(colon + 1).trim().toLowerCase(Locale.ROOT).contains("websocket")) return true;
        }
        return false;
    }

    // Copies one direction; when either side ends, both sockets are closed.
    private static void pipe(Socket from, Socket to, InputStream source) {
        byte[] buffer = new byte[8192];
        try {
            InputStream in = source != null ? source : from.getInputStream();
            OutputStream out = to.getOutputStream();
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                out.flush();
            }
        } catch (IOException ignored) {
        } finally {
            close(from, to);
        }
    }

    private static void close(Socket a, Socket b) {
        for (Socket s : new Socket[] { a, b }) {
            if (s == null) continue;
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static Thread daemon(Runnable body, String name) {
        Thread thread = new Thread(body, name);
        thread.setDaemon(true);
        return thread;
    }
}
