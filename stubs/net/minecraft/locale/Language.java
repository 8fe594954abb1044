// Stand-in for Minecraft's Language (the game is not available here): en_us translations from every assets/<namespace>/lang/en_us.json on the classpath.
package net.minecraft.locale;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Language {
    private static final Logger LOGGER = LoggerFactory.getLogger(Language.class);
    private static final Pattern LANG_FILE = Pattern.compile("assets/[^/]+/lang/en_us\\.json");
    private static Language instance;

    private final Map<String, String> translations = new HashMap<>();

    /**
     * Reads the en_us.json of every namespace on the classpath, whereas Minecraft's default
     * language reads only the minecraft one.
     */
    private Language() {
        ClassLoader loader = Language.class.getClassLoader();
        try {
            Enumeration<URL> roots = loader.getResources("assets");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if ("jar".equals(root.getProtocol())) {
                    loadFromJar((JarURLConnection) root.openConnection());
                } else if ("file".equals(root.getProtocol())) {
                    loadFromDirectory(Path.of(root.toURI()));
                }
            }
        } catch (IOException | URISyntaxException exception) {
            LOGGER.warn("Failed to load language files", exception);
        }
    }

    /**
     * Builds the table lazily on the first call; in Minecraft the default instance is loaded up
     * front and can be replaced when the player picks a language.
     */
    public static synchronized Language getInstance() {
        if (instance == null) {
            instance = new Language();
        }
        return instance;
    }

    public String getOrDefault(String key) {
        return this.translations.getOrDefault(key, key);
    }

    private void loadFromDirectory(Path assets) throws IOException {
        try (Stream<Path> namespaces = Files.list(assets)) {
            for (Path file : namespaces.map(namespace -> namespace.resolve("lang/en_us.json")).filter(Files::isRegularFile).toList()) {
                try (InputStream input = Files.newInputStream(file)) {
                    load(input);
                }
            }
        }
    }

    private void loadFromJar(JarURLConnection connection) throws IOException {
        connection.setUseCaches(false);
        try (JarFile jar = connection.getJarFile()) {
            for (JarEntry entry : jar.stream().filter(entry -> LANG_FILE.matcher(entry.getName()).matches()).toList()) {
                try (InputStream input = jar.getInputStream(entry)) {
                    load(input);
                }
            }
        }
    }

    private void load(InputStream input) {
        try (Reader reader = new InputStreamReader(input, StandardCharsets.UTF_8)) {
            for (Map.Entry<String, JsonElement> entry : JsonParser.parseReader(reader).getAsJsonObject().entrySet()) {
                this.translations.put(entry.getKey(), entry.getValue().getAsString());
            }
        } catch (IOException | RuntimeException exception) {
            LOGGER.warn("Failed to read a language file", exception);
        }
    }
}
