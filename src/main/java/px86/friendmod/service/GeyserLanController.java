/*
 * Manages one Geyser Standalone child process tied to the integrated server. toggleBedrockLan
 * either stops the current process, or opens the world to LAN, picks a UDP port, writes Geyser's
 * config.yml and launches the jar with this JVM's java binary. A daemon watcher thread reads the
 * process output to move the state from starting to running and to notice when the process exits,
 * and posts status back through client.execute. tick stops the process once the player is no
 * longer in a local world. The process field marks ownership: a watcher acts only while the field
 * still holds its own process.
 */
package px86.friendmod.service;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.server.IntegratedServer;

import px86.friendmod.FriendMod;
import px86.friendmod.compat.MinecraftCompat;

// Runs Geyser Standalone beside the open singleplayer world so Bedrock players on the LAN can join it.
public final class GeyserLanController {
    /**
     * Tried first; pickBedrockPort falls back to a system-chosen port when this one cannot be
     * bound.
     */
    private static final int DEFAULT_BEDROCK_PORT = 19132;
    private static final String GEYSER_JAR = "Geyser-Standalone.jar";

    /**
     * These fields are volatile because the watcher thread and the calling thread both read and
     * write them. process is non-null from launch until stop, including the starting phase.
     */
    private volatile Process process;
    private volatile boolean starting;
    private volatile boolean running;
    private volatile Integer bedrockPort;

    /**
     * onStatus receives user-facing text, and onChanged asks the caller to refresh its UI. Opening
     * needs a loaded singleplayer world and the Geyser jar; when either is missing, the method
     * only reports why.
     */
    public void toggleBedrockLan(Minecraft client, Screen screen, Consumer<String> onStatus, Runnable onChanged) {
        // When a process exists, with or without Done reported yet, the call acts as the close
        // half of the toggle.
        if (this.process != null) {
            stop();
            onStatus.accept("Bedrock LAN closed.");
            onChanged.run();
            return;
        }

        // Geyser needs an integrated server to forward to; a null client is treated the same as
        // having no world.
        IntegratedServer integratedServer = client == null ? null : client.getSingleplayerServer();
        if (integratedServer == null || !client.isLocalServer()) {
            onStatus.accept("Load a singleplayer world before opening Bedrock LAN.");
            return;
        }

        Path geyserDir = FabricLoader.getInstance().getConfigDir().resolve("friendmod").resolve("geyser");
        // The jar must already sit in the friendmod/geyser folder of the config directory. That
        // folder is also Geyser's working directory, where config.yml is written.
        if (!Files.isRegularFile(geyserDir.resolve(GEYSER_JAR))) {
            onStatus.accept("Put " + GEYSER_JAR + " in " + geyserDir + " to open Bedrock LAN.");
            return;
        }

        try {
            // Returns the Java port that is written below as Geyser's remote port.
            int lanPort = LocalLanSupport.ensureLanOpen(client, integratedServer);
            int port = pickBedrockPort();
            // config.yml is overwritten on each start. For example, Bedrock port 19132 and LAN
            // port 51234 produce bedrock.port 19132 and remote.port 51234 on 127.0.0.1.
            Files.writeString(geyserDir.resolve("config.yml"), "bedrock:\n  port: " + port + "\nremote:\n  address: 127.0.0.1\n  port: " + lanPort + "\n");
            // Uses the java binary of the running JVM, so Geyser starts without relying on a java
            // on PATH.
            Path java = Path.of(System.getProperty("java.home"), "bin", "java");
            // Merging stderr into stdout lets the single watcher read all output, so no second
            // pipe is left unread.
            Process started = new ProcessBuilder(java.toString(), "-jar", GEYSER_JAR)
                .directory(geyserDir.toFile())
                .redirectErrorStream(true)
                .start();
            // State is recorded only after the process started. After an IOException nothing is
            // recorded, so the next toggle tries a fresh start.
            this.process = started;
            this.bedrockPort = port;
            this.starting = true;
            // The watcher receives the Process object itself rather than the field, so it can tell
            // whether it still owns the session.
            Thread reader = new Thread(() -> watch(client, screen, started, port, onStatus, onChanged), "friendmod-geyser");
            reader.setDaemon(true);
            reader.start();
        } catch (IOException exception) {
            onStatus.accept("Failed to start Bedrock LAN: " + exception.getMessage());
            return;
        }
        onStatus.accept("Starting Bedrock LAN...");
        onChanged.run();
    }

    public void tick(Minecraft client) {
        // Stops Geyser when the world unloads, the client is no longer on a local server, or the
        // integrated server is gone.
        if (this.process != null && (client == null || client.level == null || !client.isLocalServer() || client.getSingleplayerServer() == null)) {
            stop();
        }
    }

    public boolean isStarting() {
        return this.starting;
    }

    public boolean isRunning() {
        return this.running;
    }

    /**
     * Null while starting or stopped, so a port is shown only after Geyser printed its Done line.
     */
    public Integer activeBedrockPort() {
        return this.running ? this.bedrockPort : null;
    }

    // Reports starting -> running on Geyser's "Done" line, and closed when the process ends.
    private void watch(Minecraft client, Screen screen, Process watched, int port, Consumer<String> onStatus, Runnable onChanged) {
        try (BufferedReader output = new BufferedReader(new InputStreamReader(watched.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = output.readLine()) != null) {
                // Matches a start-up line such as "Done (0.412s)!". The identity check ignores
                // output from a process that was already stopped or replaced.
                if (line.contains("Done (") && this.process == watched) {
                    this.starting = false;
                    this.running = true;
                    report(client, screen, onStatus, onChanged, "Bedrock LAN is open on port " + port + ".");
                }
            }
        } catch (IOException exception) {
            // An IOException is treated like end of output, and the code falls through to the exit
            // handling below.
            FriendMod.LOGGER.debug("Geyser output ended", exception);
        }
        // Reached when output ends, for example because the process exited. Only the owning
        // watcher stops and reports, so a stop made through toggle or tick, which clears the field
        // first, is not reported a second time.
        if (this.process == watched) {
            stop();
            report(client, screen, onStatus, onChanged, "Bedrock LAN stopped.");
        }
    }

    private static void report(Minecraft client, Screen screen, Consumer<String> onStatus, Runnable onChanged, String status) {
        // Status text is delivered on the game thread through client.execute. onChanged is skipped
        // when the current screen is no longer the one that started the toggle, so a screen that
        // was left is not refreshed.
        client.execute(() -> {
            onStatus.accept(status);
            if (MinecraftCompat.screen(client) == screen) {
                onChanged.run();
            }
        });
    }

    private void stop() {
        // The fields are cleared before the blocking wait, so readers and the watcher see the
        // session as over at once.
        Process stopping = this.process;
        this.process = null;
        this.starting = false;
        this.running = false;
        this.bedrockPort = null;
        if (stopping == null) {
            return;
        }
        try {
            // Sends Geyser's stop console command and then closes the child's standard input.
            OutputStream input = stopping.getOutputStream();
            input.write("stop\n".getBytes(StandardCharsets.UTF_8));
            input.close();
        } catch (IOException ignored) {
        }
        try {
            // Blocks the calling thread, which is the toggle or tick caller, for up to 5 seconds
            // before killing the process.
            if (!stopping.waitFor(5, TimeUnit.SECONDS)) {
                stopping.destroyForcibly();
            }
        } catch (InterruptedException exception) {
            // When interrupted, the process is killed at once and the interrupt flag is restored
            // for the caller.
            stopping.destroyForcibly();
            Thread.currentThread().interrupt();
        }
    }

    private static int pickBedrockPort() throws IOException {
        // Binds 19132 on loopback and releases it immediately, to check whether it is free.
        try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), DEFAULT_BEDROCK_PORT))) {
            return DEFAULT_BEDROCK_PORT;
        } catch (IOException taken) {
            // Port 0 lets the operating system choose a free port, and its number is read before
            // the socket closes, e.g. 54012.
            try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0))) {
                return socket.getLocalPort();
            }
        }
    }
}
