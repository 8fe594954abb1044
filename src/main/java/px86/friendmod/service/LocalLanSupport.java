/*
 * Makes sure the integrated server is published to LAN and returns its port, choosing a free port
 * and opening LAN only when the server has no port yet.
 */
package px86.friendmod.service;

import java.io.IOException;
import java.net.ServerSocket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.world.level.GameType;

import px86.friendmod.compat.MinecraftCompat;

final class LocalLanSupport {
    private LocalLanSupport() {
    }

    static int ensureLanOpen(Minecraft client, IntegratedServer integratedServer) throws IOException {
        int currentPort = integratedServer.getPort();
        // A positive port means the world is already published, so it is reused as is.
        if (currentPort > 0) {
            return currentPort;
        }

        int lanPort = findAvailablePort();
        // Uses the local player's current game mode, with survival when no game mode is available.
        var gameMode = MinecraftCompat.gameMode(client) != null
                ? MinecraftCompat.gameMode(client).getPlayerMode()
                : GameType.SURVIVAL;
        boolean opened = MinecraftCompat.publishLan(integratedServer, gameMode, lanPort);
        if (!opened) {
            throw new IOException("Minecraft refused to publish the world to LAN");
        }

        return lanPort;
    }

    private static int findAvailablePort() throws IOException {
        // Binding to port 0 makes the OS pick a free port; the socket is closed on return, leaving
        // the number free to publish on.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
