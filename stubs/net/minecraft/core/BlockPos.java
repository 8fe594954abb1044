// Stand-in for Minecraft's BlockPos (the game is not available here): a block position.
package net.minecraft.core;

public record BlockPos(int x, int y, int z) {
}
