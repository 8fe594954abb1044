// Stand-in for Minecraft's DynamicTexture (the game is not available here): a texture made from an image in memory; upload() only checks it is not disposed (no GPU).
package net.minecraft.client.renderer.texture;

import java.util.function.Supplier;

import com.mojang.blaze3d.platform.NativeImage;

public final class DynamicTexture implements AutoCloseable {
    private final Supplier<String> label;
    private NativeImage pixels;

    public DynamicTexture(Supplier<String> label, NativeImage pixels) {
        this.label = label;
        this.pixels = pixels;
        upload();
    }

    public NativeImage getPixels() {
        return this.pixels;
    }

    /**
     * The old image is left open here; Minecraft closes it first.
     */
    public void setPixels(NativeImage pixels) {
        this.pixels = pixels;
    }

    public void upload() {
        if (this.pixels == null) {
            throw new IllegalStateException("Trying to upload disposed texture " + this.label.get());
        }
    }

    @Override
    public void close() {
        if (this.pixels != null) {
            this.pixels.close();
            this.pixels = null;
        }
    }

    @Override
    public String toString() {
        return this.label.get();
    }
}
