// Stand-in for Minecraft's KeyboardHandler (the game is not available here): the clipboard, kept in memory.
package net.minecraft.client;

public final class KeyboardHandler {
    private volatile String clipboard = "";

    public String getClipboard() {
        return this.clipboard;
    }

    public void setClipboard(String value) {
        this.clipboard = value == null ? "" : value;
    }
}
