/*
 * Builds PlayerSkin values, either default skins or skins backed by downloaded image bytes
 * registered as dynamic textures in the friendmod namespace. registerDownloaded decodes and
 * registers the texture, then hands its identifier to playerSkin, which wraps it as a client
 * asset. Any exception along that path falls back to the default skin for the profile's UUID.
 */
package px86.friendmod.compat;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;

public final class SkinCompat {
    private SkinCompat() {
    }

    public static PlayerSkin defaultSkin() {
        try {
            return DefaultPlayerSkin.getDefaultSkin();
        } catch (RuntimeException ignored) {
            // If the no-argument lookup throws, the per-UUID lookup is used with a fixed UUID
            // instead.
            return DefaultPlayerSkin.get(new UUID(0L, 0L));
        }
    }

    public static PlayerSkin defaultSkin(UUID profileUuid) {
        return DefaultPlayerSkin.get(profileUuid);
    }

    public static DynamicTexture dynamicTexture(String label, NativeImage image) {
        return new DynamicTexture(() -> label, image);
    }

    public static PlayerSkin registerDownloaded(Minecraft minecraft, String cacheKey, UUID profileUuid, byte[] imageBytes, String modelName) {
        try {
            NativeImage image = NativeImage.read(imageBytes);
            // Identifier paths cannot contain ':', so colons become underscores: the cache key
            // "abc:slim" yields friendmod:chat_skin/abc_slim.
            Identifier textureId = Identifier.fromNamespaceAndPath("friendmod", "chat_skin/" + cacheKey.replace(':', '_'));
            minecraft.getTextureManager().register(textureId, dynamicTexture("friendmod-chat-skin-" + cacheKey, image));
            return playerSkin(textureId, modelName);
        } catch (Exception exception) {
            return defaultSkin(profileUuid);
        }
    }

    public static PlayerSkin playerSkin(Identifier textureId, String modelName) {
        String model = modelName == null ? "default" : modelName;
        // Both accessors return the given id unchanged, so the skin resolves to exactly the
        // texture identifier passed in.
        ClientAsset.Texture textureAsset = new ClientAsset.Texture() {
            @Override
            public Identifier texturePath() {
                return textureId;
            }

            @Override
            public Identifier id() {
                return textureId;
            }
        };
        // Cape and elytra are left null. A null model name has already been mapped to "default"
        // before the legacy-name lookup.
        return PlayerSkin.insecure(textureAsset, null, null, PlayerModelType.byLegacyServicesName(model));
    }
}
