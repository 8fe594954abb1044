// Stand-in for Fabric Loader's client launcher (Fabric and the game are not available here): makes the user, reads fabric.mod.json,
// calls the client entrypoints, opens the title screen and runs the game, with text commands for keyboard, mouse and screen.
package net.fabricmc.loader.launch;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.lwjgl.system.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.metadata.ModMetadata;
import net.fabricmc.loader.api.metadata.Version;
import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.multiplayer.ServerSelectionList;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;

public final class ClientLauncher {
    private static final Logger LOGGER = LoggerFactory.getLogger(ClientLauncher.class);
    private static final String USAGE = "usage: --username NAME --gameDir DIR [--server NAME=ADDRESS]...";
    private static boolean booted;

    private final Minecraft minecraft;
    private Thread gameThread;

    private ClientLauncher(String username, Path gameDir, List<String> servers) throws Exception {
        Files.createDirectories(gameDir.resolve("config"));
        List<LoadedMod> mods = readMods();
        FabricLoader.init(gameDir, new ArrayList<>(mods));
        // Natives are unpacked into the game dir, as the game's launcher does: clients started together don't write the same files
        Configuration.SHARED_LIBRARY_EXTRACT_PATH.set(gameDir.resolve("natives").toAbsolutePath().toString());
        UUID profileId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + username).getBytes(StandardCharsets.UTF_8));
        String accessToken = UUID.randomUUID().toString().replace("-", "");
        this.minecraft = new Minecraft(new User(username, profileId, accessToken), parseServers(servers));
        LOGGER.info("Setting user: {}", username);
        // Only the client entrypoints are created and called. Fabric Loader also runs the main
        // entrypoints of every mod before the client ones.
        for (LoadedMod mod : mods) {
            for (String entrypoint : mod.clientEntrypoints()) {
                ClientModInitializer initializer = (ClientModInitializer) Class.forName(entrypoint).getDeclaredConstructor().newInstance();
                initializer.onInitializeClient();
            }
        }
        this.minecraft.gui.setScreen(new TitleScreen());
    }

    public static void main(String[] args) throws Exception {
        String username = null;
        Path gameDir = null;
        List<String> servers = new ArrayList<>();
        for (int index = 0; index < args.length; index++) {
            String value = index + 1 < args.length ? args[index + 1] : null;
            switch (args[index]) {
                // The game's own main ignores unrecognized arguments, but here any unknown
                // argument exits with status 2. --server here adds a server-list entry instead of
                // connecting.
                case "--username" -> username = value;
                case "--gameDir" -> gameDir = value == null ? null : Path.of(value);
                case "--server" -> servers.add(value);
                default -> {
                    System.err.println("unknown argument " + args[index] + "\n" + USAGE);
                    System.exit(2);
                }
            }
            index++;
        }
        if (username == null || username.isBlank() || gameDir == null || servers.contains(null)) {
            System.err.println(USAGE);
            System.exit(2);
        }

        ClientLauncher launcher = start(username, gameDir, servers);
        launcher.gameThread = Thread.currentThread();
        Thread input = new Thread(launcher::readCommands, "Command input");
        input.setDaemon(true);
        input.start();
        launcher.minecraft.run();
        input.join(1000);
        System.out.flush();
        System.exit(0);
    }

    // Boots the game in this JVM on a thread of its own (once per JVM: the game and the mod keep static state) and returns once the title screen is open.
    public static ClientLauncher boot(String username, Path gameDir, List<String> servers) {
        CompletableFuture<ClientLauncher> started = new CompletableFuture<>();
        Thread thread = new Thread(() -> {
            ClientLauncher launcher;
            try {
                launcher = start(username, gameDir, servers);
            } catch (Throwable throwable) {
                started.completeExceptionally(throwable);
                return;
            }
            launcher.gameThread = Thread.currentThread();
            started.complete(launcher);
            launcher.minecraft.run();
        }, "Render thread");
        thread.setDaemon(true);
        thread.start();
        try {
            return started.join();
        } catch (CompletionException exception) {
            throw new IllegalStateException("The game failed to start", exception.getCause());
        }
    }

    // Runs one command line as typed on standard input and returns its output, ending with a line "ok" or "error <reason>".
    public String run(String commandLine) {
        String line = commandLine.strip();
        String[] words = line.split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        if (words[0].equals("wait")) {
            try {
                Thread.sleep(Math.round(Double.parseDouble(rest) * 1000.0));
                return "ok\n";
            } catch (NumberFormatException exception) {
                return "error wait takes a number of seconds\n";
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
                return "error interrupted\n";
            }
        }
        if (!this.gameThread.isAlive()) {
            return "error the game has stopped\n";
        }
        CompletableFuture<String> result = new CompletableFuture<>();
        this.minecraft.execute(() -> {
            try {
                StringBuilder output = new StringBuilder();
                command(words[0], rest, output);
                result.complete(output + "ok\n");
            } catch (IllegalArgumentException exception) {
                result.complete("error " + exception.getMessage() + "\n");
            } catch (RuntimeException exception) {
                LOGGER.error("Command failed: {}", line, exception);
                result.complete("error " + exception + "\n");
            }
        });
        try {
            return result.orTimeout(30, TimeUnit.SECONDS).join();
        } catch (CompletionException exception) {
            return "error the game did not run the command\n";
        }
    }

    public void stop() {
        this.minecraft.stop();
        if (Thread.currentThread() != this.gameThread) {
            try {
                this.gameThread.join(10_000);
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private static synchronized ClientLauncher start(String username, Path gameDir, List<String> servers) throws Exception {
        if (booted) {
            throw new IllegalStateException("The game has already been started in this JVM");
        }
        booted = true;
        return new ClientLauncher(username, gameDir, servers);
    }

    private void readCommands() {
        PrintStream out = System.out;
        try (BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = input.readLine()) != null) {
                if (line.isBlank()) {
                    continue;
                }
                out.print("> " + line.strip() + "\n" + run(line));
                out.flush();
                if (line.strip().equals("quit")) {
                    return;
                }
            }
        } catch (IOException exception) {
            LOGGER.error("Failed to read commands", exception);
        }
        this.minecraft.stop();
    }

    // Runs on the game thread.
    private void command(String name, String rest, StringBuilder output) {
        Screen screen = this.minecraft.gui.screen();
        switch (name) {
            case "show" -> show(output);
            case "click" -> click(screen, rest);
            case "type" -> {
                requireScreen(screen);
                for (char character : rest.toCharArray()) {
                    Screen current = this.minecraft.gui.screen();
                    if (current != null) {
                        current.charTyped(character);
                    }
                }
            }
            case "key" -> {
                int key = parseInt(rest);
                if (screen != null) {
                    screen.keyPressed(new KeyEvent(key));
                } else if (key == 256 && this.minecraft.level != null) {
                    this.minecraft.gui.setScreen(new PauseScreen());
                }
            }
            case "scroll" -> {
                String[] parts = numbers(rest, 3);
                requireScreen(screen);
                screen.mouseScrolled(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]), 0.0, Double.parseDouble(parts[2]));
            }
            case "move" -> {
                String[] parts = numbers(rest, 3);
                if (this.minecraft.player == null) {
                    throw new IllegalArgumentException("not in game");
                }
                this.minecraft.player.setPos(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]), Double.parseDouble(parts[2]));
            }
            case "quit" -> this.minecraft.stop();
            default -> throw new IllegalArgumentException("unknown command " + name);
        }
    }

    private void show(StringBuilder output) {
        Screen screen = this.minecraft.gui.screen();
        if (screen == null) {
            output.append("screen none\n");
        } else {
            output.append("screen ").append(screen.getClass().getSimpleName()).append(' ').append(quote(screen.getTitle().getString())).append('\n');
            for (GuiEventListener child : screen.children()) {
                widget(child, screen.getFocused() == child, output);
            }
            GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
            screen.extractRenderState(graphics, -1, -1, 0.0F);
            for (GuiGraphicsExtractor.Drawn drawn : graphics.drawn()) {
                switch (drawn.kind()) {
                    case TEXT -> output.append("text ").append(quote(drawn.value())).append(' ').append(drawn.x()).append(',').append(drawn.y())
                        .append(String.format(" #%08X", drawn.color())).append('\n');
                    case TEXTURE -> output.append("texture ").append(drawn.value()).append(' ').append(bounds(drawn.x(), drawn.y(), drawn.width(), drawn.height())).append('\n');
                    case FACE -> output.append("face ").append(drawn.value()).append(' ').append(drawn.x()).append(',').append(drawn.y()).append(' ').append(drawn.width()).append('\n');
                    default -> {
                    }
                }
            }
        }
        for (ToastManager.ShownToast shown : this.minecraft.gui.toastManager().toasts()) {
            GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
            shown.toast().extractRenderState(graphics, this.minecraft.font, Util.getMillis() - shown.shownAt());
            output.append("toast");
            graphics.drawn(GuiGraphicsExtractor.Kind.TEXT).forEach(text -> output.append(' ').append(quote(text.value())));
            output.append('\n');
        }
        for (Component line : this.minecraft.gui.chatMessages()) {
            output.append("chat ").append(quote(line.getString())).append('\n');
        }
        output.append("clipboard ").append(quote(this.minecraft.keyboardHandler.getClipboard())).append('\n');
        if (this.minecraft.getConnection() != null) {
            this.minecraft.getConnection().getWaypointManager().forEachWaypoint(this.minecraft.player, waypoint -> waypoint.id().ifLeft(id -> {
                output.append("waypoint ").append(id);
                if (waypoint.position() != null) {
                    output.append(' ').append(waypoint.position().x()).append(' ').append(waypoint.position().y()).append(' ').append(waypoint.position().z());
                }
                output.append('\n');
            }));
        }
        Util.getPlatform().openedUris().forEach(uri -> output.append("opened ").append(uri).append('\n'));
        if (this.minecraft.level != null) {
            ServerData server = this.minecraft.getCurrentServer();
            if (server != null) {
                output.append("server ").append(quote(server.name)).append(' ').append(server.ip).append('\n');
            } else {
                output.append("world ").append(this.minecraft.level.dimension().identifier()).append('\n');
            }
            output.append("player ").append(this.minecraft.getUser().getName()).append(' ').append(this.minecraft.player.getBlockX())
                .append(' ').append(this.minecraft.player.getBlockY()).append(' ').append(this.minecraft.player.getBlockZ()).append('\n');
            if (this.minecraft.getSingleplayerServer() != null && this.minecraft.getSingleplayerServer().getPort() > 0) {
                output.append("lan ").append(this.minecraft.getSingleplayerServer().getPort()).append('\n');
            }
        }
    }

    private static void widget(GuiEventListener child, boolean focused, StringBuilder output) {
        if (child instanceof ServerSelectionList list) {
            for (ServerSelectionList.OnlineServerEntry entry : list.children()) {
                output.append("entry ").append(quote(entry.getServerData().name)).append(' ').append(quote(entry.getServerData().ip)).append(' ')
                    .append(bounds(entry.getX(), entry.getY(), entry.getWidth(), entry.getHeight())).append('\n');
            }
            return;
        }
        if (!(child instanceof AbstractWidget widget)) {
            return;
        }
        String where = quote(widget.getMessage().getString()) + " " + bounds(widget.getX(), widget.getY(), widget.getWidth(), widget.getHeight());
        if (widget instanceof EditBox box) {
            output.append("editbox ").append(where).append(" value=").append(quote(box.getValue()));
            if (box.getSuggestion() != null) {
                output.append(" suggestion=").append(quote(box.getSuggestion()));
            }
        } else {
            output.append(widget instanceof Button ? "button " : "widget ").append(where).append(widget.active ? " active" : " inactive");
        }
        output.append(focused ? " focused\n" : "\n");
    }

    private void click(Screen screen, String target) {
        requireScreen(screen);
        String[] parts = target.split("\\s+");
        int x;
        int y;
        if (parts.length == 2 && parts[0].matches("-?\\d+") && parts[1].matches("-?\\d+")) {
            x = Integer.parseInt(parts[0]);
            y = Integer.parseInt(parts[1]);
        } else {
            int[] centre = findTarget(screen, target, true);
            if (centre == null) {
                centre = findTarget(screen, target, false);
            }
            if (centre == null) {
                throw new IllegalArgumentException("no widget " + quote(target));
            }
            x = centre[0];
            y = centre[1];
        }
        MouseButtonEvent event = new MouseButtonEvent(x, y, 0);
        screen.mouseClicked(event, false);
        Screen now = this.minecraft.gui.screen();
        if (now != null) {
            now.mouseReleased(event);
        }
    }

    // The centre of the first widget (or server list entry) whose label is the target, or starts with it.
    private static int[] findTarget(Screen screen, String target, boolean exact) {
        for (GuiEventListener child : screen.children()) {
            if (child instanceof ServerSelectionList list) {
                for (ServerSelectionList.OnlineServerEntry entry : list.children()) {
                    if (matches(entry.getServerData().name, target, exact)) {
                        return new int[]{entry.getX() + entry.getWidth() / 2, entry.getY() + entry.getHeight() / 2};
                    }
                }
            } else if (child instanceof AbstractWidget widget && matches(widget.getMessage().getString(), target, exact)) {
                return new int[]{widget.getX() + widget.getWidth() / 2, widget.getY() + widget.getHeight() / 2};
            }
        }
        return null;
    }

    private static boolean matches(String label, String target, boolean exact) {
        return label != null && (exact ? label.equals(target) : label.startsWith(target));
    }

    private static Screen requireScreen(Screen screen) {
        if (screen == null) {
            throw new IllegalArgumentException("no screen is open");
        }
        return screen;
    }

    private static int parseInt(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException exception) {
            throw new IllegalArgumentException("not a number: " + value);
        }
    }

    private static String[] numbers(String value, int count) {
        String[] parts = value.trim().split("\\s+");
        if (parts.length != count) {
            throw new IllegalArgumentException("expected " + count + " numbers");
        }
        for (String part : parts) {
            try {
                Double.parseDouble(part);
            } catch (NumberFormatException exception) {
                throw new IllegalArgumentException("not a number: " + part);
            }
        }
        return parts;
    }

    private static String bounds(int x, int y, int width, int height) {
        return x + "," + y + " " + width + "x" + height;
    }

    private static String quote(String value) {
        String text = value == null ? "" : value;
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }

    private static List<ServerData> parseServers(List<String> servers) {
        List<ServerData> parsed = new ArrayList<>();
        for (String server : servers) {
            int equals = server.indexOf('=');
            if (equals <= 0 || equals == server.length() - 1) {
                throw new IllegalArgumentException("--server takes NAME=ADDRESS, not " + server);
            }
            parsed.add(new ServerData(server.substring(0, equals), server.substring(equals + 1), ServerData.Type.OTHER));
        }
        return parsed;
    }

    /**
     * Reads only the fabric.mod.json files on the classpath, and from each only id, version and
     * client entrypoints. Fabric Loader also scans the mods folder and reads dependencies, mixin
     * configs and the other entrypoint kinds.
     */
    private static List<LoadedMod> readMods() throws IOException {
        List<LoadedMod> mods = new ArrayList<>();
        Enumeration<URL> files = ClientLauncher.class.getClassLoader().getResources("fabric.mod.json");
        while (files.hasMoreElements()) {
            URL file = files.nextElement();
            try (InputStream stream = file.openStream(); Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                List<String> entrypoints = new ArrayList<>();
                JsonObject declared = json.has("entrypoints") ? json.getAsJsonObject("entrypoints") : new JsonObject();
                if (declared.has("client")) {
                    for (JsonElement entry : declared.getAsJsonArray("client")) {
                        // In the object form only value is read, and any adapter is ignored. Each
                        // value must be a plain class name: Fabric's default adapter also accepts
                        // Class::member references, which Class.forName cannot load.
                        entrypoints.add(entry.isJsonObject() ? entry.getAsJsonObject().get("value").getAsString() : entry.getAsString());
                    }
                }
                LoadedMod mod = new LoadedMod(json.get("id").getAsString(), json.get("version").getAsString(), List.copyOf(entrypoints));
                LOGGER.info("Loading mod {} {}", mod.id(), mod.version());
                mods.add(mod);
            }
        }
        return mods;
    }

    private record LoadedMod(String id, String version, List<String> clientEntrypoints) implements ModContainer, ModMetadata, Version {
        @Override
        public ModMetadata getMetadata() {
            return this;
        }

        @Override
        public String getId() {
            return this.id;
        }

        @Override
        public Version getVersion() {
            return this;
        }

        @Override
        public String getFriendlyString() {
            return this.version;
        }
    }
}
