// Stand-in for Minecraft's ServerList (the game is not available here): saved servers; load() reads those the launcher was given (--server).
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;

public final class ServerList {
    private final Minecraft minecraft;
    private final List<ServerData> servers = new ArrayList<>();

    public ServerList(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void load() {
        this.servers.clear();
        for (ServerData saved : this.minecraft.savedServers()) {
            ServerData copy = new ServerData(saved.name, saved.ip, ServerData.Type.OTHER);
            this.servers.add(copy);
        }
    }

    public int size() {
        return this.servers.size();
    }

    public ServerData get(int index) {
        return this.servers.get(index);
    }

    // Hidden servers (the game keeps them for the LAN scan) are not listed here.
    public void add(ServerData server, boolean hidden) {
        if (!hidden) {
            this.servers.add(server);
        }
    }
}
