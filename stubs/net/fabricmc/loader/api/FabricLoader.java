// Stand-in for Fabric Loader's FabricLoader (Fabric is not available here): the loaded mods and the game and config directories.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public final class FabricLoader {
    private static volatile FabricLoader instance;

    private final Path gameDir;
    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    private FabricLoader(Path gameDir, List<ModContainer> mods) {
        this.gameDir = gameDir;
        for (ModContainer mod : mods) {
            this.mods.put(mod.getMetadata().getId(), mod);
        }
    }

    // Called once by the launcher before any mod code runs.
    public static void init(Path gameDir, List<ModContainer> mods) {
        instance = new FabricLoader(gameDir.toAbsolutePath().normalize(), mods);
    }

    public static FabricLoader getInstance() {
        FabricLoader loader = instance;
        if (loader == null) {
            throw new IllegalStateException("Fabric Loader has not been started by the launcher");
        }
        return loader;
    }

    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(this.mods.get(id));
    }

    public Path getGameDir() {
        return this.gameDir;
    }

    public Path getConfigDir() {
        return this.gameDir.resolve("config");
    }
}
