/*
 * Holds the mod's id and shared logger, and reads the mod's version from Fabric Loader, giving an
 * empty string when no loaded mod has that id.
 */
package px86.friendmod;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FriendMod {
    public static final String MOD_ID = "friendmod";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    private FriendMod() {
    }

    public static String modVersion() {
        return FabricLoader.getInstance().getModContainer(MOD_ID)
            .map(container -> container.getMetadata().getVersion().getFriendlyString())
            .orElse("");
    }
}
