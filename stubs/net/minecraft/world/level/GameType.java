// Stand-in for Minecraft's GameType (the game is not available here): the game mode a world is played or published in.
package net.minecraft.world.level;

public enum GameType {
    SURVIVAL
}
