/*
 * Thin wrapper over a GuiGraphicsExtractor that forwards each call to the same-named call on the
 * wrapped graphics object, so screen code draws through one type. The String overload of text
 * wraps the string in a literal Component before forwarding. pushScale must be paired with pop,
 * and enableScissor with disableScissor, because each pair pushes and then restores state on the
 * wrapped object.
 */
package px86.friendmod.compat;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerSkin;

public final class Draw {
    private final GuiGraphicsExtractor graphics;

    public Draw(GuiGraphicsExtractor graphics) {
        this.graphics = graphics;
    }

    public void text(Font font, Component text, int x, int y, int color) {
        this.graphics.text(font, text, x, y, color);
    }

    public void text(Font font, String text, int x, int y, int color) {
        this.graphics.text(font, Component.literal(text), x, y, color);
    }

    public void centeredText(Font font, Component text, int x, int y, int color) {
        this.graphics.centeredText(font, text, x, y, color);
    }

    public void fill(int left, int top, int right, int bottom, int color) {
        this.graphics.fill(left, top, right, bottom, color);
    }

    public void outline(int x, int y, int width, int height, int color) {
        this.graphics.outline(x, y, width, height, color);
    }

    /**
     * Saves the current pose matrix and then scales both axes by the same factor, so every later
     * draw is scaled until pop restores the saved matrix. For example, 0.5 draws at half size and
     * also halves the x and y passed to later calls.
     */
    public void pushScale(float scale) {
        this.graphics.pose().pushMatrix();
        this.graphics.pose().scale(scale, scale);
    }

    public void pop() {
        this.graphics.pose().popMatrix();
    }

    public void enableScissor(int left, int top, int right, int bottom) {
        this.graphics.enableScissor(left, top, right, bottom);
    }

    public void disableScissor() {
        this.graphics.disableScissor();
    }

    public void blitSprite(Identifier sprite, int x, int y, int width, int height) {
        this.graphics.blitSprite(sprite, x, y, width, height);
    }

    public void blit(Identifier texture, int x, int y, float u, float v, int width, int height, int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
        this.graphics.blit(texture, x, y, u, v, width, height, regionWidth, regionHeight, textureWidth, textureHeight);
    }

    public void playerFace(PlayerSkin skin, int x, int y, int size) {
        this.graphics.playerFace(skin, x, y, size);
    }
}
