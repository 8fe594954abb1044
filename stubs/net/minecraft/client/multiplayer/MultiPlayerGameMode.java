// Stand-in for Minecraft's MultiPlayerGameMode (the game is not available here): the local player's game mode.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.GameType;

public final class MultiPlayerGameMode {
    private final GameType playerMode;

    public MultiPlayerGameMode(GameType playerMode) {
        this.playerMode = playerMode;
    }

    public GameType getPlayerMode() {
        return this.playerMode;
    }
}
