// Stand-in for Minecraft's ResourceKey (the game is not available here): an id inside a registry, e.g. the dimension minecraft:overworld.
package net.minecraft.resources;

public record ResourceKey(Identifier registry, Identifier identifier) {
}
