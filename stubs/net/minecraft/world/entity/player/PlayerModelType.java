// Stand-in for Minecraft's PlayerModelType (the game is not available here): the wide or slim player model.
package net.minecraft.world.entity.player;

public enum PlayerModelType {
    WIDE,
    SLIM;

    public static PlayerModelType byLegacyServicesName(String name) {
        return "slim".equals(name) ? SLIM : WIDE;
    }
}
