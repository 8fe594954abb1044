// Stand-in for Minecraft's MinecraftServer (the game is not available here): the base of the integrated server.
package net.minecraft.server;

public abstract class MinecraftServer {
    public enum MultiplayerScope {
        LAN
    }
}
