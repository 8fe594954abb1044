// Stand-in for Minecraft's Font (the game is not available here): a fixed-width font, 6 px a character and 9 px a line.
package net.minecraft.client.gui;

public final class Font {
    private static final int CHARACTER_WIDTH = 6;

    public final int lineHeight = 9;

    public int width(String text) {
        return text == null ? 0 : text.codePointCount(0, text.length()) * CHARACTER_WIDTH;
    }

    public String plainSubstrByWidth(String text, int maxWidth) {
        int characters = Math.max(0, maxWidth / CHARACTER_WIDTH);
        if (text.codePointCount(0, text.length()) <= characters) {
            return text;
        }
        return text.substring(0, text.offsetByCodePoints(0, characters));
    }
}
