// Stand-in for Minecraft's IntegratedServer (the game is not available here): the singleplayer world's server; publishServer opens
// the stand-in LAN game on 127.0.0.1 (a joining client writes its name and a newline, and is answered "Welcome to HOST's world, NAME").
package net.minecraft.client.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.GameType;

public final class IntegratedServer extends MinecraftServer {
    private static final Logger LOGGER = LoggerFactory.getLogger(IntegratedServer.class);

    private final Minecraft minecraft;
    private final String hostName;
    private final Set<Socket> players = ConcurrentHashMap.newKeySet();
    private volatile ServerSocket lanSocket;
    private volatile boolean stopped;

    public IntegratedServer(Minecraft minecraft, String hostName) {
        this.minecraft = minecraft;
        this.hostName = hostName;
    }

    public int getPort() {
        ServerSocket socket = this.lanSocket;
        return socket == null ? -1 : socket.getLocalPort();
    }

    public synchronized boolean publishServer(MultiplayerScope scope, GameType gameType, boolean allowCommands, int port) {
        if (this.lanSocket != null || this.stopped) {
            return false;
        }
        try {
            ServerSocket socket = new ServerSocket();
            // The socket is bound to loopback only and the game is not broadcast to the LAN, while
            // Minecraft listens on all interfaces and announces the game by multicast.
            socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
            this.lanSocket = socket;
        } catch (IOException exception) {
            LOGGER.warn("Failed to open the LAN game on port {}", port, exception);
            return false;
        }
        Thread thread = new Thread(this::acceptPlayers, "Server Listener");
        thread.setDaemon(true);
        thread.start();
        LOGGER.info("Started serving on {}", getPort());
        return true;
    }

    public synchronized void halt() {
        this.stopped = true;
        if (this.lanSocket != null) {
            try {
                this.lanSocket.close();
            } catch (IOException ignored) {
            }
        }
        for (Socket player : this.players) {
            try {
                player.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void acceptPlayers() {
        ServerSocket socket = this.lanSocket;
        while (!this.stopped) {
            try {
                Socket player = socket.accept();
                Thread thread = new Thread(() -> servePlayer(player), "Server Connection");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException exception) {
                if (!this.stopped) {
                    LOGGER.warn("LAN game stopped accepting players", exception);
                }
                return;
            }
        }
    }

    private void servePlayer(Socket socket) {
        this.players.add(socket);
        String name = null;
        boolean joined = false;
        try (socket) {
            if (this.stopped) {
                return;
            }
            socket.setSoTimeout(10_000);
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            name = reader.readLine();
            if (name == null || name.isBlank()) {
                return;
            }
            name = name.trim();
            socket.getOutputStream().write(("Welcome to " + this.hostName + "'s world, " + name + "\n").getBytes(StandardCharsets.UTF_8));
            socket.getOutputStream().flush();
            socket.setSoTimeout(0);
            joined = true;
            announce(name + " joined the game");
            while (reader.readLine() != null) {
                // Nothing more is said in the stand-in protocol; the player stays until the link closes.
            }
        } catch (IOException ignored) {
        } finally {
            this.players.remove(socket);
            if (joined && !this.stopped) {
                announce(name + " left the game");
            }
        }
    }

    private void announce(String message) {
        this.minecraft.execute(() -> {
            if (this.minecraft.getSingleplayerServer() == this && this.minecraft.player != null) {
                this.minecraft.player.sendSystemMessage(Component.literal(message));
            }
        });
    }
}
