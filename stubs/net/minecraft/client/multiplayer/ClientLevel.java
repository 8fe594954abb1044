// Stand-in for Minecraft's ClientLevel (the game is not available here): the world the client is in, its dimension and players.
package net.minecraft.client.multiplayer;

import java.util.List;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceKey;

public final class ClientLevel {
    private final ResourceKey dimension;
    private final List<AbstractClientPlayer> players;

    public ClientLevel(ResourceKey dimension, List<AbstractClientPlayer> players) {
        this.dimension = dimension;
        // Fixed at construction, unlike the game's live player list.
        this.players = List.copyOf(players);
    }

    public ResourceKey dimension() {
        return this.dimension;
    }

    public List<AbstractClientPlayer> players() {
        return this.players;
    }
}
