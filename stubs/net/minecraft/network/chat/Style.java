// Stand-in for Minecraft's Style (the game is not available here): a text colour and underline.
package net.minecraft.network.chat;

public record Style(Integer color, boolean underlined) {
    public static final Style EMPTY = new Style(null, false);

    public Style withColor(int rgb) {
        return new Style(rgb & 0xFFFFFF, this.underlined);
    }

    public Style withUnderlined(boolean underlined) {
        return new Style(this.color, underlined);
    }
}
