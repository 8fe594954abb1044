// Stand-in for Minecraft's DefaultPlayerSkin (the game is not available here): the built-in skins, chosen from the profile id.
package net.minecraft.client.resources;

import java.util.UUID;

import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;

public final class DefaultPlayerSkin {
    private static final PlayerSkin STEVE = create("wide/steve", PlayerModelType.WIDE);
    private static final PlayerSkin ALEX = create("slim/alex", PlayerModelType.SLIM);

    private DefaultPlayerSkin() {
    }

    public static PlayerSkin getDefaultSkin() {
        return STEVE;
    }

    /**
     * This stub chooses only Steve or Alex by hash parity, while Minecraft chooses among nine
     * characters in both the slim and wide models.
     */
    public static PlayerSkin get(UUID profileId) {
        return Math.floorMod(profileId.hashCode(), 2) == 0 ? STEVE : ALEX;
    }

    private static PlayerSkin create(String name, PlayerModelType model) {
        ClientAsset.Texture texture = new ClientAsset.ResourceTexture(
            Identifier.withDefaultNamespace("entity/player/" + name),
            Identifier.withDefaultNamespace("textures/entity/player/" + name + ".png")
        );
        return new PlayerSkin(texture, null, null, model, true);
    }
}
