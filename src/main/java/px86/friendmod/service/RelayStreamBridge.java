/*
 * Every relay connection starts with one token line. The host side then blocks on a single reply
 * line; on PAIRED it connects to the local LAN port and copies bytes both ways. The guest side
 * listens on an ephemeral loopback port and, for every local game connection, opens a fresh relay
 * connection with the guest token and pipes the two together. pipe runs one direction on a daemon
 * thread and the other on the caller's thread, and each copy closes both sockets when it ends,
 * which stops the other direction as well.
 */
package px86.friendmod.service;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import px86.friendmod.FriendMod;

// Carries game connections through the FriendMod relay: a host tunnel waits at the relay until a guest is paired with it.
public final class RelayStreamBridge {
    /**
     * The exact reply line that signals pairing. Any other line, or the end of the stream, ends
     * the host tunnel without connecting to the LAN server.
     */
    private static final String PAIRED = "PAIRED";

    private RelayStreamBridge() {
    }

    /**
     * Connects and sends the token right away. The caller must then call await on the returned
     * bridge, which blocks until pairing and the whole session are over.
     */
    public static RunningBridge startHostBridge(String relayHost, int relayPort, String token, int lanPort) throws IOException {
        return new RunningBridge(openRelay(relayHost, relayPort, token), lanPort);
    }

    public static GuestBridge startGuestBridge(String relayHost, int relayPort, String guestToken) throws IOException {
        // Fail early when the relay can't be reached; a connection without a token is simply closed by it.
        new Socket(relayHost, relayPort).close();
        // The probe socket is not kept: relay connections are opened later, one for each game
        // connection.
        return new GuestBridge(relayHost, relayPort, guestToken);
    }

    private static Socket openRelay(String relayHost, int relayPort, String token) throws IOException {
        Socket relay = new Socket(relayHost, relayPort);
        try {
            // Disabling Nagle's algorithm sends small game packets at once instead of batching
            // them.
            relay.setTcpNoDelay(true);
            // The token goes out as one UTF-8 line, e.g. token abc becomes 4 bytes ending in a
            // newline.
            relay.getOutputStream().write((token + "\n").getBytes(StandardCharsets.UTF_8));
            relay.getOutputStream().flush();
            return relay;
        } catch (IOException exception) {
            // Closes the socket so a half-set-up connection is not left open, then rethrows to the
            // caller.
            relay.close();
            throw exception;
        }
    }

    // Reads one line byte by byte so no bytes after it are taken from the stream.
    private static String readLine(InputStream input) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int value;
        while ((value = input.read()) != -1 && value != '\n') {
            line.write(value);
        }
        // Returns null only when the stream ended before any byte arrived; a last line without a
        // newline is still returned. Bytes are decoded only after the whole line is collected, so
        // multi-byte UTF-8 characters stay intact, and trim drops a carriage return left before
        // the newline.
        return value == -1 && line.size() == 0 ? null : line.toString(StandardCharsets.UTF_8).trim();
    }

    // Copies both ways until either side closes, then closes both.
    private static void pipe(Socket first, Socket second, String name) {
        // The given name applies only to the thread copying second to first; the first-to-second
        // direction runs on the calling thread.
        Thread back = new Thread(() -> copy(second, first), name);
        back.setDaemon(true);
        back.start();
        copy(first, second);
        try {
            // Waits for the other direction, which ends soon after because the finished copy
            // closed both sockets.
            back.join();
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
    }

    private static void copy(Socket from, Socket to) {
        // 16 KiB chunks, each flushed at once so small interactive packets are not held in the
        // stream.
        byte[] buffer = new byte[16384];
        // Closing a socket's stream closes the socket. The finally block closes both sockets again
        // in case a stream could not be obtained.
        try (InputStream input = from.getInputStream(); OutputStream output = to.getOutputStream()) {
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
                output.flush();
            }
        } catch (IOException ignored) {
        } finally {
            closeQuietly(from);
            closeQuietly(to);
        }
    }

    private static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException ignored) {
        }
    }

    public static final class RunningBridge {
        private final Socket relay;
        private final int lanPort;
        /**
         * Volatile because await sets it on its own thread, while close may be called from another
         * thread.
         */
        private volatile Socket lan;

        private RunningBridge(Socket relay, int lanPort) {
            this.relay = relay;
            this.lanPort = lanPort;
        }

        /**
         * Blocks until the relay answers. On PAIRED it connects to the LAN server on loopback and
         * pipes until either side closes. The finally block closes both sockets in every case, so
         * a bridge serves one pairing and cannot be awaited again.
         */
        public void await() {
            try {
                if (!PAIRED.equals(readLine(this.relay.getInputStream()))) {
                    return;
                }
                // The LAN connection is made only after pairing, so the server sees no connection
                // while the host is still waiting.
                this.lan = new Socket(InetAddress.getLoopbackAddress(), this.lanPort);
                this.lan.setTcpNoDelay(true);
                pipe(this.relay, this.lan, "friendmod-host-bridge");
            } catch (IOException exception) {
                FriendMod.LOGGER.debug("Host tunnel ended", exception);
            } finally {
                close();
            }
        }

        /**
         * Called from another thread, closing the relay socket makes await's blocked read fail,
         * which ends await. lan is null before pairing, and closeQuietly skips it.
         */
        public void close() {
            closeQuietly(this.relay);
            closeQuietly(this.lan);
        }
    }

    public static final class GuestBridge {
        private final String relayHost;
        private final int relayPort;
        private final String guestToken;
        private final ServerSocket listener;
        /**
         * Sockets currently being served, so close can cut live connections. The copy-on-write
         * list lets close iterate while serve threads add and remove entries.
         */
        private final List<Socket> sockets = new CopyOnWriteArrayList<>();

        private GuestBridge(String relayHost, int relayPort, String guestToken) throws IOException {
            this.relayHost = relayHost;
            this.relayPort = relayPort;
            this.guestToken = guestToken;
            // Port 0 picks any free port, with a backlog of 50, bound to loopback so only this
            // machine can connect. The game connects to it through localPort.
            this.listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            Thread acceptThread = new Thread(this::acceptLoop, "friendmod-guest-bridge");
            acceptThread.setDaemon(true);
            acceptThread.start();
        }

        public int localPort() {
            return this.listener.getLocalPort();
        }

        private void acceptLoop() {
            // Ends when close closes the listener: accept then throws and the loop returns.
            while (!this.listener.isClosed()) {
                try {
                    Socket game = this.listener.accept();
                    Thread connection = new Thread(() -> this.serve(game), "friendmod-guest-connection");
                    connection.setDaemon(true);
                    connection.start();
                } catch (IOException exception) {
                    return;
                }
            }
        }

        // Each game connection gets its own relay connection with the guest token.
        private void serve(Socket game) {
            Socket relay = null;
            try {
                // The game socket is registered before the relay is dialled, so a close during the
                // dial still closes it.
                this.sockets.add(game);
                relay = openRelay(this.relayHost, this.relayPort, this.guestToken);
                this.sockets.add(relay);
                pipe(game, relay, "friendmod-guest-bridge-copy");
            } catch (IOException exception) {
                FriendMod.LOGGER.warn("Failed to reach the relay", exception);
                // Only the game socket needs closing here: openRelay already closed its own socket
                // on failure, and pipe throws no IOException.
                closeQuietly(game);
            } finally {
                // Removing the null relay when openRelay failed simply finds no entry.
                this.sockets.remove(game);
                this.sockets.remove(relay);
            }
        }

        /**
         * Stops accepting new connections and cuts all current ones; their serve threads then end
         * and deregister.
         */
        public void close() {
            closeQuietly(this.listener);
            for (Socket socket : this.sockets) {
                closeQuietly(socket);
            }
            this.sockets.clear();
        }
    }
}
