// Stand-in for Minecraft's Connection (the game is not available here): the client's link to a server, in the stand-in game protocol
// (the client writes its player name and a newline, the server answers one welcome line and keeps the link until either side closes).
package net.minecraft.network;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public final class Connection {
    private static final int TIMEOUT_MILLIS = 10_000;

    private final Socket socket;
    private final BufferedReader reader;
    private final String welcome;
    private volatile boolean closed;

    private Connection(Socket socket, BufferedReader reader, String welcome) {
        this.socket = socket;
        this.reader = reader;
        this.welcome = welcome;
    }

    // The integrated server's link in singleplayer: no socket.
    public static Connection local() {
        return new Connection(null, null, null);
    }

    /**
     * This stub blocks until the server sends its welcome line. Minecraft's version takes a
     * resolved address and sends no player name.
     */
    public static Connection connectToServer(String host, int port, String playerName) throws IOException {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host, port), TIMEOUT_MILLIS);
            socket.setSoTimeout(TIMEOUT_MILLIS);
            OutputStream output = socket.getOutputStream();
            output.write((playerName + "\n").getBytes(StandardCharsets.UTF_8));
            output.flush();
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String welcome = reader.readLine();
            if (welcome == null) {
                throw new IOException("The server closed the connection");
            }
            socket.setSoTimeout(0);
            return new Connection(socket, reader, welcome);
        } catch (IOException exception) {
            socket.close();
            throw exception;
        }
    }

    public String welcomeMessage() {
        return this.welcome;
    }

    // Reads on a thread of its own until the server closes the link, then runs onLost (not when this side disconnected).
    public void startListening(Runnable onLost) {
        if (this.socket == null) {
            return;
        }
        Thread thread = new Thread(() -> {
            try {
                while (this.reader.readLine() != null) {
                    // The stand-in protocol sends nothing after the welcome line.
                }
            } catch (IOException ignored) {
            }
            if (!this.closed) {
                disconnect();
                onLost.run();
            }
        }, "Netty Client IO");
        thread.setDaemon(true);
        thread.start();
    }

    public void disconnect() {
        this.closed = true;
        if (this.socket != null) {
            try {
                this.socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    public String getLoggableAddress(boolean logIps) {
        if (this.socket == null) {
            return "local";
        }
        return logIps ? String.valueOf(this.socket.getRemoteSocketAddress()) : "IP hidden";
    }
}
