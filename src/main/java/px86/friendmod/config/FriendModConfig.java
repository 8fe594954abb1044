/*
 * Reads the backend base URI from the api_base_url key of friendmod.properties in Fabric's config
 * directory on every call. It falls back to a local default when the file or the key is absent.
 */
package px86.friendmod.config;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.fabricmc.loader.api.FabricLoader;

import px86.friendmod.FriendMod;

public final class FriendModConfig {
    private static final String DEFAULT_API_BASE_URL = "http://localhost:8787/";
    private static final String API_BASE_URL_KEY = "api_base_url";

    private FriendModConfig() {
    }

    public static URI apiBaseUrl() {
        Path path = FabricLoader.getInstance().getConfigDir().resolve("friendmod.properties");
        Properties properties = new Properties();
        if (Files.exists(path)) {
            try (InputStream input = Files.newInputStream(path)) {
                properties.load(input);
            } catch (IOException exception) {
                // A read failure is only logged: keys loaded before the failure stay, and the
                // default covers the rest.
                FriendMod.LOGGER.warn("Failed to read {}", path, exception);
            }
        }
        // trim removes trailing spaces, which the properties format keeps in values.
        String value = properties.getProperty(API_BASE_URL_KEY, DEFAULT_API_BASE_URL).trim();
        // Paths resolve against the base, so it must end with a slash
        return URI.create(value.endsWith("/") ? value : value + "/");
    }
}
