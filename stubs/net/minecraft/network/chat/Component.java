// Stand-in for Minecraft's Component (the game is not available here): chat and GUI text, literal or translated from the en_us language files.
package net.minecraft.network.chat;

public interface Component {
    String getString();

    Style getStyle();

    MutableComponent copy();

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null);
    }

    static MutableComponent translatable(String key) {
        return new MutableComponent(null, key);
    }

    static MutableComponent empty() {
        return new MutableComponent("", null);
    }
}
