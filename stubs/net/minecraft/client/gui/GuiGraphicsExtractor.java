// Stand-in for Minecraft's GuiGraphicsExtractor (the game is not available here): records what is drawn (text, fills, sprites, textures, faces) instead of painting.
package net.minecraft.client.gui;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerSkin;

/**
 * Records each draw call as a Drawn entry in scaled screen coordinates instead of painting pixels,
 * so nothing reaches a display. Entries wholly outside the scissor are dropped, and partly clipped
 * ones are kept whole.
 */
public final class GuiGraphicsExtractor {
    private final List<Drawn> drawn = new ArrayList<>();
    private final PoseStack pose = new PoseStack();
    private final Deque<int[]> scissors = new ArrayDeque<>();

    public void text(Font font, Component text, int x, int y, int color) {
        String value = text.getString();
        record(Kind.TEXT, value, x, y, font.width(value), font.lineHeight, color);
    }

    public void centeredText(Font font, Component text, int x, int y, int color) {
        text(font, text, x - font.width(text.getString()) / 2, y, color);
    }

    public void fill(int left, int top, int right, int bottom, int color) {
        record(Kind.FILL, "", Math.min(left, right), Math.min(top, bottom), Math.abs(right - left), Math.abs(bottom - top), color);
    }

    public void outline(int x, int y, int width, int height, int color) {
        record(Kind.OUTLINE, "", x, y, width, height, color);
    }

    public PoseStack pose() {
        return this.pose;
    }

    public void enableScissor(int left, int top, int right, int bottom) {
        int[] area = {scaleX(left), scaleY(top), scaleX(right), scaleY(bottom)};
        int[] outer = this.scissors.peek();
        if (outer != null) {
            area = new int[]{Math.max(area[0], outer[0]), Math.max(area[1], outer[1]), Math.min(area[2], outer[2]), Math.min(area[3], outer[3])};
        }
        this.scissors.push(area);
    }

    public void disableScissor() {
        if (this.scissors.isEmpty()) {
            throw new IllegalStateException("Scissor stack underflow");
        }
        this.scissors.pop();
    }

    public void blitSprite(Identifier sprite, int x, int y, int width, int height) {
        record(Kind.SPRITE, sprite.toString(), x, y, width, height, 0xFFFFFFFF);
    }

    public void blit(Identifier texture, int x, int y, float u, float v, int width, int height, int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
        // The u, v, regionWidth, regionHeight, textureWidth and textureHeight arguments are
        // ignored, and only the target rectangle is recorded; the game samples that region of the
        // texture.
        record(Kind.TEXTURE, texture.toString(), x, y, width, height, 0xFFFFFFFF);
    }

    public void playerFace(PlayerSkin skin, int x, int y, int size) {
        record(Kind.FACE, skin.body().texturePath().toString(), x, y, size, size, 0xFFFFFFFF);
    }

    // Everything drawn so far, in screen coordinates (the pose's scale applied); what the scissor cuts away entirely is left out.
    public List<Drawn> drawn() {
        return List.copyOf(this.drawn);
    }

    public List<Drawn> drawn(Kind kind) {
        return this.drawn.stream().filter(item -> item.kind() == kind).toList();
    }

    private void record(Kind kind, String value, int x, int y, int width, int height, int color) {
        int left = scaleX(x);
        int top = scaleY(y);
        int right = scaleX(x + width);
        int bottom = scaleY(y + height);
        int[] scissor = this.scissors.peek();
        if (scissor != null && (right <= scissor[0] || left >= scissor[2] || bottom <= scissor[1] || top >= scissor[3])) {
            return;
        }
        this.drawn.add(new Drawn(kind, value, left, top, right - left, bottom - top, color));
    }

    private int scaleX(int x) {
        return Math.round(x * this.pose.scaleX());
    }

    private int scaleY(int y) {
        return Math.round(y * this.pose.scaleY());
    }

    public enum Kind {
        TEXT,
        FILL,
        OUTLINE,
        SPRITE,
        TEXTURE,
        FACE
    }

    public record Drawn(Kind kind, String value, int x, int y, int width, int height, int color) {
    }

    // The drawing transform; only scaling is used.
    public static final class PoseStack {
        private final Deque<float[]> stack = new ArrayDeque<>();
        private float scaleX = 1.0F;
        private float scaleY = 1.0F;

        public void pushMatrix() {
            this.stack.push(new float[]{this.scaleX, this.scaleY});
        }

        public void popMatrix() {
            if (this.stack.isEmpty()) {
                throw new IllegalStateException("Pose stack underflow");
            }
            float[] previous = this.stack.pop();
            this.scaleX = previous[0];
            this.scaleY = previous[1];
        }

        public void scale(float x, float y) {
            this.scaleX *= x;
            this.scaleY *= y;
        }

        float scaleX() {
            return this.scaleX;
        }

        float scaleY() {
            return this.scaleY;
        }
    }
}
