// Stand-in for Minecraft's Identifier (the game is not available here): a namespaced id such as minecraft:toast/system.
package net.minecraft.resources;

public record Identifier(String namespace, String path) {
    public static final String DEFAULT_NAMESPACE = "minecraft";

    public Identifier {
        if (!namespace.matches("[a-z0-9_.-]+") || !path.matches("[a-z0-9_./-]+")) {
            // Bad characters throw IllegalArgumentException here, whereas Minecraft throws its own
            // identifier exception.
            throw new IllegalArgumentException("Non [a-z0-9_.-] character in identifier: " + namespace + ":" + path);
        }
    }

    public static Identifier fromNamespaceAndPath(String namespace, String path) {
        return new Identifier(namespace, path);
    }

    public static Identifier withDefaultNamespace(String path) {
        return new Identifier(DEFAULT_NAMESPACE, path);
    }

    @Override
    public String toString() {
        return this.namespace + ":" + this.path;
    }
}
