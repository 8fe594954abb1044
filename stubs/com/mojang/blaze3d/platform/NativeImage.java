// Stand-in for Minecraft's NativeImage (the game is not available here): ARGB pixels in memory; read() takes PNG only, as the game does.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

public final class NativeImage implements AutoCloseable {
    private static final byte[] PNG_SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};

    private final int width;
    private final int height;
    private int[] pixels;

    /**
     * The format and useCalloc arguments are ignored here: pixels are a Java int array. The game's
     * NativeImage allocates native memory sized for the given format, zeroed when useCalloc is
     * true.
     */
    public NativeImage(Format format, int width, int height, boolean useCalloc) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Invalid image size " + width + "x" + height);
        }
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public static NativeImage read(byte[] bytes) throws IOException {
        if (bytes == null || bytes.length < PNG_SIGNATURE.length) {
            throw new IOException("Bad PNG Signature");
        }
        for (int index = 0; index < PNG_SIGNATURE.length; index++) {
            if (bytes[index] != PNG_SIGNATURE[index]) {
                throw new IOException("Bad PNG Signature");
            }
        }
        BufferedImage decoded = ImageIO.read(new ByteArrayInputStream(bytes));
        if (decoded == null) {
            throw new IOException("Could not load image");
        }
        NativeImage image = new NativeImage(Format.RGBA, decoded.getWidth(), decoded.getHeight(), false);
        decoded.getRGB(0, 0, image.width, image.height, image.pixels, 0, image.width);
        return image;
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    public int getPixel(int x, int y) {
        return this.pixels()[index(x, y)];
    }

    public void setPixel(int x, int y, int argb) {
        this.pixels()[index(x, y)] = argb;
    }

    @Override
    public void close() {
        this.pixels = null;
    }

    private int[] pixels() {
        if (this.pixels == null) {
            throw new IllegalStateException("Image is not allocated.");
        }
        return this.pixels;
    }

    private int index(int x, int y) {
        if (x < 0 || y < 0 || x >= this.width || y >= this.height) {
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside of image bounds (" + this.width + ", " + this.height + ")");
        }
        return y * this.width + x;
    }

    public enum Format {
        RGBA
    }
}
