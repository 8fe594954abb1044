// Stand-in for Minecraft's MutableComponent (the game is not available here): text (literal or a translation key), its style and appended siblings.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import net.minecraft.locale.Language;

public final class MutableComponent implements Component {
    private final String literal;
    private final String translationKey;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    /**
     * Holds only a literal or a key, with no format arguments, which Minecraft's translatable text
     * can carry.
     */
    MutableComponent(String literal, String translationKey) {
        this.literal = literal;
        this.translationKey = translationKey;
    }

    public MutableComponent append(Component sibling) {
        this.siblings.add(sibling);
        return this;
    }

    public MutableComponent withStyle(UnaryOperator<Style> change) {
        this.style = change.apply(this.style);
        return this;
    }

    @Override
    public Style getStyle() {
        return this.style;
    }

    @Override
    public MutableComponent copy() {
        MutableComponent copy = new MutableComponent(this.literal, this.translationKey);
        copy.style = this.style;
        copy.siblings.addAll(this.siblings);
        return copy;
    }

    @Override
    public String getString() {
        StringBuilder text = new StringBuilder(this.literal != null ? this.literal : Language.getInstance().getOrDefault(this.translationKey));
        for (Component sibling : this.siblings) {
            text.append(sibling.getString());
        }
        return text.toString();
    }

    @Override
    public String toString() {
        return getString();
    }
}
