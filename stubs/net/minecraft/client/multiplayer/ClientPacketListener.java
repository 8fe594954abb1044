// Stand-in for Minecraft's ClientPacketListener (the game is not available here): the client's session with a server, its ServerData and waypoints.
package net.minecraft.client.multiplayer;

import net.minecraft.client.waypoints.ClientWaypointManager;
import net.minecraft.network.Connection;

public final class ClientPacketListener {
    private final ServerData serverData;
    private final Connection connection;
    private final ClientWaypointManager waypointManager = new ClientWaypointManager();

    public ClientPacketListener(ServerData serverData, Connection connection) {
        this.serverData = serverData;
        this.connection = connection;
    }

    public ServerData getServerData() {
        return this.serverData;
    }

    public Connection getConnection() {
        return this.connection;
    }

    public ClientWaypointManager getWaypointManager() {
        return this.waypointManager;
    }
}
