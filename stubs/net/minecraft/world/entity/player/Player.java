// Stand-in for Minecraft's Player (the game is not available here): an entity with a game profile.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.world.entity.Entity;

public abstract class Player extends Entity {
    private final GameProfile gameProfile;

    protected Player(GameProfile gameProfile) {
        super(gameProfile.id());
        this.gameProfile = gameProfile;
    }

    public GameProfile getGameProfile() {
        return this.gameProfile;
    }
}
