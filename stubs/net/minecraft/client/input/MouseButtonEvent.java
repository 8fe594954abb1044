// Stand-in for Minecraft's MouseButtonEvent (the game is not available here): a mouse button at a point (button 0 is the left one).
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, int button) {
}
