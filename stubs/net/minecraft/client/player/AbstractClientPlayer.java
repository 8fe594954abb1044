// Stand-in for Minecraft's AbstractClientPlayer (the game is not available here): a player the client knows of.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.world.entity.player.Player;

public abstract class AbstractClientPlayer extends Player {
    protected AbstractClientPlayer(GameProfile gameProfile) {
        super(gameProfile);
    }
}
