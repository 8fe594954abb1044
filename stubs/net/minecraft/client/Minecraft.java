// Stand-in for Minecraft's client (the game is not available here): a text-mode game with the GUI, the world the player is in
// (singleplayer with an integrated server, or a server joined in the stand-in protocol), a task queue and a 20 ticks a second loop.
package net.minecraft.client;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftSessionService;

import org.lwjgl.openal.AL;
import org.lwjgl.openal.ALC;
import org.lwjgl.openal.ALC10;
import org.lwjgl.openal.ALCCapabilities;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.gui.screens.DisconnectedScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.Services;
import net.minecraft.util.Util;
import net.minecraft.world.level.GameType;

/**
 * Runs the client as a headless loop with no window and no painting to a display, unlike the game.
 * Ticks and drawing share one thread at 20 passes a second, where the game draws frames apart from
 * its ticks. Queued tasks run in the gaps between passes.
 */
public final class Minecraft {
    private static final Logger LOGGER = LoggerFactory.getLogger(Minecraft.class);
    private static final long TICK_NANOS = TimeUnit.MILLISECONDS.toNanos(50);
    private static final ResourceKey OVERWORLD = new ResourceKey(Identifier.withDefaultNamespace("dimension"), Identifier.withDefaultNamespace("overworld"));
    private static volatile Minecraft instance;

    public final Gui gui;
    public final Font font = new Font();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    public LocalPlayer player;
    public ClientLevel level;
    public MultiPlayerGameMode gameMode;

    private final User user;
    private final List<ServerData> savedServers;
    private final Services services = new Services(new MinecraftSessionService());
    private final TextureManager textureManager = new TextureManager();
    private final LinkedBlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private IntegratedServer singleplayerServer;
    private ServerData currentServer;
    private ClientPacketListener connection;
    private volatile boolean running = true;
    private String lastRenderError;
    private long soundDevice;
    private long soundContext;

    public Minecraft(User user, List<ServerData> savedServers) {
        this.user = user;
        this.savedServers = List.copyOf(savedServers);
        this.gui = new Gui(this);
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public User getUser() {
        return this.user;
    }

    public Services services() {
        return this.services;
    }

    public TextureManager getTextureManager() {
        return this.textureManager;
    }

    public List<ServerData> savedServers() {
        return this.savedServers;
    }

    public boolean isLocalServer() {
        return this.singleplayerServer != null;
    }

    public IntegratedServer getSingleplayerServer() {
        return this.singleplayerServer;
    }

    public ServerData getCurrentServer() {
        return this.currentServer;
    }

    public ClientPacketListener getConnection() {
        return this.connection;
    }

    public boolean isWindowActive() {
        // Always true here because there is no window; in the game this follows whether the window
        // has focus.
        return true;
    }

    // Queued; run on the game thread between ticks.
    public void execute(Runnable task) {
        this.tasks.add(task);
    }

    public void loadSingleplayerWorld() {
        leaveWorld();
        this.singleplayerServer = new IntegratedServer(this, this.user.getName());
        enterWorld(null, Connection.local());
    }

    // Goes in game on a server the connection was opened to; its welcome line is shown in chat.
    public void joinServer(ServerData server, Connection connection) {
        leaveWorld();
        enterWorld(server, connection);
        this.player.sendSystemMessage(Component.literal(connection.welcomeMessage()));
        connection.startListening(() -> execute(() -> {
            if (this.connection != null && this.connection.getConnection() == connection) {
                disconnect(new DisconnectedScreen(new JoinMultiplayerScreen(new TitleScreen()), Component.literal("Connection Lost"), Component.literal("The server closed the connection")));
            }
        }));
    }

    public void disconnect(Screen nextScreen) {
        leaveWorld();
        this.gui.setScreen(nextScreen);
    }

    public void stop() {
        this.running = false;
        this.tasks.add(() -> {
        });
    }

    // The game loop: ticks 20 times a second and runs queued tasks in between, until stop().
    public void run() {
        openSound();
        long nextTick = System.nanoTime();
        try {
            while (this.running) {
                long now = System.nanoTime();
                if (now >= nextTick) {
                    runTick();
                    nextTick = Math.max(nextTick + TICK_NANOS, now);
                }
                Runnable task = this.tasks.poll(Math.max(0L, nextTick - System.nanoTime()), TimeUnit.NANOSECONDS);
                while (task != null && this.running) {
                    runTask(task);
                    task = this.tasks.poll();
                }
            }
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        } finally {
            leaveWorld();
            closeSound();
        }
    }

    // The sound engine: opens the default OpenAL device and makes a context current for everything that plays sound; with no device, sound is off.
    private void openSound() {
        try {
            this.soundDevice = ALC10.alcOpenDevice((ByteBuffer) null);
            if (this.soundDevice == 0L) {
                LOGGER.warn("No sound device could be opened, sound is off");
                return;
            }
            ALCCapabilities deviceCapabilities = ALC.createCapabilities(this.soundDevice);
            this.soundContext = ALC10.alcCreateContext(this.soundDevice, (IntBuffer) null);
            ALC10.alcMakeContextCurrent(this.soundContext);
            AL.createCapabilities(deviceCapabilities);
        } catch (RuntimeException | LinkageError error) {
            LOGGER.warn("Sound is off: {}", error.toString());
        }
    }

    private void closeSound() {
        if (this.soundDevice == 0L) {
            return;
        }
        ALC10.alcMakeContextCurrent(0L);
        if (this.soundContext != 0L) {
            ALC10.alcDestroyContext(this.soundContext);
        }
        ALC10.alcCloseDevice(this.soundDevice);
        this.soundDevice = 0L;
        this.soundContext = 0L;
    }

    private void tick() {
        Screen screen = this.gui.screen();
        if (screen != null) {
            screen.tick();
        }
        this.gui.toastManager().update();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    // Draws the open screen and the toasts into a recorder nobody reads: screens keep what they work out while drawing (hit boxes, playing video).
    private void render() {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
        Screen screen = this.gui.screen();
        if (screen != null) {
            // The mouse is always reported off screen at (-1, -1) with a partial tick of 0, where
            // the game passes the real cursor position and the frame's partial tick.
            screen.extractRenderState(graphics, -1, -1, 0.0F);
        }
        for (ToastManager.ShownToast shown : this.gui.toastManager().toasts()) {
            shown.toast().extractRenderState(new GuiGraphicsExtractor(), this.font, Util.getMillis() - shown.shownAt());
        }
    }

    private void runTick() {
        try {
            tick();
        } catch (RuntimeException exception) {
            LOGGER.error("Exception in client tick", exception);
        }
        try {
            render();
            this.lastRenderError = null;
        } catch (RuntimeException exception) {
            if (!String.valueOf(exception).equals(this.lastRenderError)) {
                LOGGER.error("Exception while drawing", exception);
                this.lastRenderError = String.valueOf(exception);
            }
        }
    }

    private void runTask(Runnable task) {
        try {
            task.run();
        } catch (RuntimeException exception) {
            LOGGER.error("Exception in a task on the game thread", exception);
        }
    }

    private void enterWorld(ServerData server, Connection link) {
        this.player = new LocalPlayer(this, new GameProfile(this.user.getProfileId(), this.user.getName()));
        // Spawn position, the overworld dimension and survival mode are fixed here; in the game
        // the server's login and position packets set them.
        this.player.setPos(0.0, 64.0, 0.0);
        this.level = new ClientLevel(OVERWORLD, List.of(this.player));
        this.gameMode = new MultiPlayerGameMode(GameType.SURVIVAL);
        this.currentServer = server;
        this.connection = new ClientPacketListener(server, link);
        this.gui.setScreen(null);
    }

    private void leaveWorld() {
        if (this.singleplayerServer != null) {
            this.singleplayerServer.halt();
            this.singleplayerServer = null;
        }
        if (this.connection != null) {
            this.connection.getConnection().disconnect();
            this.connection = null;
        }
        this.level = null;
        this.player = null;
        this.gameMode = null;
        this.currentServer = null;
        this.gui.clearChat();
    }
}
