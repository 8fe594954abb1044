// Stand-in for Minecraft's EditBox (the game is not available here): a one-line text field with a value, cursor, maximum length and suggestion.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private static final int KEY_BACKSPACE = 259;
    private static final int KEY_DELETE = 261;
    private static final int KEY_RIGHT = 262;
    private static final int KEY_LEFT = 263;
    private static final int KEY_HOME = 268;
    private static final int KEY_END = 269;

    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursor;
    private String suggestion;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String getValue() {
        return this.value;
    }

    /**
     * The value is not run through a filter and no responder hears of the change, unlike
     * Minecraft's EditBox.
     */
    public void setValue(String value) {
        this.value = value.length() > this.maxLength ? value.substring(0, this.maxLength) : value;
        this.cursor = this.value.length();
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (this.value.length() > maxLength) {
            this.value = this.value.substring(0, maxLength);
            this.cursor = Math.min(this.cursor, maxLength);
        }
    }

    public int getCursorPosition() {
        return this.cursor;
    }

    /**
     * The extendSelection flag is ignored and there is no selection in this stub, while
     * Minecraft's EditBox extends the highlighted selection when it is true.
     */
    public void moveCursorTo(int position, boolean extendSelection) {
        this.cursor = Math.max(0, Math.min(this.value.length(), position));
    }

    public String getSuggestion() {
        return this.suggestion;
    }

    public void setSuggestion(String suggestion) {
        this.suggestion = suggestion;
    }

    @Override
    public boolean charTyped(char character) {
        if (!this.active || !isFocused() || character < ' ' || character == 127 || character == '\u00a7') {
            return false;
        }
        if (this.value.length() < this.maxLength) {
            this.value = this.value.substring(0, this.cursor) + character + this.value.substring(this.cursor);
            this.cursor++;
        }
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!this.active || !isFocused()) {
            return false;
        }
        switch (event.key()) {
            case KEY_BACKSPACE -> {
                if (this.cursor > 0) {
                    this.value = this.value.substring(0, this.cursor - 1) + this.value.substring(this.cursor);
                    this.cursor--;
                }
            }
            case KEY_DELETE -> {
                if (this.cursor < this.value.length()) {
                    this.value = this.value.substring(0, this.cursor) + this.value.substring(this.cursor + 1);
                }
            }
            case KEY_LEFT -> moveCursorTo(this.cursor - 1, false);
            case KEY_RIGHT -> moveCursorTo(this.cursor + 1, false);
            case KEY_HOME -> moveCursorTo(0, false);
            case KEY_END -> moveCursorTo(this.value.length(), false);
            default -> {
                return false;
            }
        }
        return true;
    }

    // A click puts the cursor under the pointer.
    @Override
    public void onClick(MouseButtonEvent event, boolean doubled) {
        // Every character is taken to be as wide as a space and no scroll offset is used, whereas
        // Minecraft's EditBox measures the real text widths.
        int column = (int) (event.x() - this.x - 4) / Math.max(1, this.font.width(" "));
        moveCursorTo(column, false);
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        // Only the border and the black fill are drawn, without the value, cursor or suggestion
        // that Minecraft's EditBox draws.
        graphics.fill(this.x - 1, this.y - 1, this.x + this.width + 1, this.y + this.height + 1, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        graphics.fill(this.x, this.y, this.x + this.width, this.y + this.height, 0xFF000000);
    }
}
