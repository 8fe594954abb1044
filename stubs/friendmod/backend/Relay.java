// Stand-in for the FriendMod backend (the real one isn't available here): the TCP relay that pairs
// a guest connection with one idle host tunnel of the same session and copies bytes both ways.
package friendmod.backend;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

final class Relay {
    record Grant(String sessionId, boolean host) {}

    private static final long GUEST_WAIT_MS = 10_000;
    private static final byte[] PAIRED = "PAIRED\n".getBytes(StandardCharsets.US_ASCII);

    private final ServerSocket server = new ServerSocket();
    private final Function<String, Grant> tokens; // null when unknown, expired, or its session is gone
    private final Map<String, ArrayDeque<Tunnel>> idle = new HashMap<>(); // guarded by this
    private final Set<Socket> open = ConcurrentHashMap.newKeySet();
    private volatile boolean closed;

    private static final class Tunnel {
        final Socket socket;
        Socket guest; // set under the relay's lock when a guest takes the tunnel

        Tunnel(Socket socket) {
            this.socket = socket;
        }
    }

    Relay(int port, Function<String, Grant> tokens) throws IOException {
        this.tokens = tokens;
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        daemon("friendmod-relay-accept", () -> {
            while (!closed) {
                try {
                    Socket socket = server.accept();
                    open.add(socket);
                    daemon("friendmod-relay-connection", () -> serve(socket));
                } catch (IOException ignored) {
                }
            }
        });
    }

    int port() {
        return server.getLocalPort();
    }

    /** Closes the idle host tunnels of a session that is gone. */
    synchronized void dropSession(String sessionId) {
        ArrayDeque<Tunnel> tunnels = idle.remove(sessionId);
        if (tunnels != null) tunnels.forEach(tunnel -> close(tunnel.socket));
        notifyAll();
    }

    void close() {
        closed = true;
        close(server);
        open.forEach(this::close);
        synchronized (this) {
            idle.clear();
            notifyAll();
        }
    }

    private void serve(Socket socket) {
        try {
            socket.setTcpNoDelay(true);
            socket.setSoTimeout(10_000);
            String token = readLine(socket.getInputStream());
            socket.setSoTimeout(0);
            Grant grant = token == null || token.isEmpty() ? null : tokens.apply(token);
            if (grant == null) {
                close(socket);
            } else if (grant.host()) {
                host(socket, grant.sessionId());
            } else {
                guest(socket, token, grant.sessionId());
            }
        } catch (IOException exception) {
            close(socket);
        }
    }

    // Byte by byte, so nothing after the newline is taken from the stream.
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b < 0 || line.size() >= 512) return null;
            line.write(b);
        }
        return line.toString(StandardCharsets.US_ASCII).trim();
    }

    // An idle tunnel waits here; once paired, this thread copies host to guest.
    private void host(Socket socket, String sessionId) throws IOException {
        Tunnel tunnel = new Tunnel(socket);
        synchronized (this) {
            if (closed) throw new IOException("relay closed");
            idle.computeIfAbsent(sessionId, key -> new ArrayDeque<>()).add(tunnel);
            notifyAll();
        }
        InputStream in = socket.getInputStream();
        byte[] first = new byte[16384];
        int n;
        try {
            n = in.read(first);
        } catch (IOException exception) {
            n = -1;
        }
        Socket guest;
        synchronized (this) {
            guest = tunnel.guest;
            ArrayDeque<Tunnel> tunnels = idle.get(sessionId);
            if (tunnels != null) tunnels.remove(tunnel);
        }
        try {
            // Unpaired: the host closed it while idle (or spoke before PAIRED). Either way it is dropped.
            if (guest != null && n >= 0) {
                OutputStream out = guest.getOutputStream();
                out.write(first, 0, n);
                out.flush();
                pump(in, out);
            }
        } finally {
            close(socket);
            if (guest != null) close(guest);
        }
    }

    private void guest(Socket socket, String token, String sessionId) {
        long deadline = System.currentTimeMillis() + GUEST_WAIT_MS;
        try {
            while (!closed && tokens.apply(token) != null) {
                Tunnel tunnel;
                synchronized (this) {
                    tunnel = takeIdle(sessionId);
                    if (tunnel == null) {
                        long left = deadline - System.currentTimeMillis();
                        if (left <= 0) return;
                        wait(Math.min(left, 1000)); // then check the token again
                        continue;
                    }
                    tunnel.guest = socket;
                }
                OutputStream hostOut = tunnel.socket.getOutputStream();
                try {
                    hostOut.write(PAIRED);
                    hostOut.flush();
                } catch (IOException exception) { // that tunnel is dead: try another
                    synchronized (this) {
                        tunnel.guest = null;
                    }
                    close(tunnel.socket);
                    continue;
                }
                try {
                    pump(socket.getInputStream(), hostOut);
                } finally {
                    close(tunnel.socket);
                }
                return;
            }
        } catch (IOException | InterruptedException ignored) {
        } finally {
            close(socket);
        }
    }

    private Tunnel takeIdle(String sessionId) {
        ArrayDeque<Tunnel> tunnels = idle.get(sessionId);
        while (tunnels != null && !tunnels.isEmpty()) {
            Tunnel tunnel = tunnels.poll();
            if (!tunnel.socket.isClosed()) return tunnel;
        }
        return null;
    }

    private static void pump(InputStream in, OutputStream out) {
        byte[] buffer = new byte[16384];
        try {
            for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                out.write(buffer, 0, n);
                out.flush();
            }
        } catch (IOException ignored) {
        }
    }

    private void close(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
        open.remove(closeable);
    }

    static void daemon(String name, Runnable task) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        thread.start();
    }
}
