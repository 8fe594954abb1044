/*
 * Gathers one-line static wrappers around client and server calls, so callers reach all of them
 * through this one class. They cover the current screen, toasts, LAN publishing, game mode,
 * clipboard, chat messages, server joining, and dimension and profile names.
 */
package px86.friendmod.compat;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.GameType;

public final class MinecraftCompat {
    private MinecraftCompat() {
    }

    public static Screen screen(Minecraft minecraft) {
        return minecraft.gui.screen();
    }

    public static void setScreen(Minecraft minecraft, Screen screen) {
        minecraft.gui.setScreen(screen);
    }

    public static ToastManager toastManager(Minecraft minecraft) {
        return minecraft.gui.toastManager();
    }

    public static boolean publishLan(IntegratedServer server, GameType gameType, int port) {
        // The scope is always LAN and the boolean argument is always false; the returned boolean
        // is publishServer's own result.
        return server.publishServer(MinecraftServer.MultiplayerScope.LAN, gameType, false, port);
    }

    public static MultiPlayerGameMode gameMode(Minecraft client) {
        return client.gameMode;
    }

    public static void setClipboard(Minecraft client, String value) {
        client.keyboardHandler.setClipboard(value);
    }

    public static void sendSystemMessage(Minecraft client, Component message) {
        client.player.sendSystemMessage(message);
    }

    public static void joinServer(JoinMultiplayerScreen screen, ServerData server) {
        screen.join(server);
    }

    public static String dimensionId(Minecraft client) {
        // Without a client or a loaded level there is no dimension, so the empty string is
        // returned. Otherwise the result is the dimension key's identifier text, such as
        // minecraft:overworld.
        if (client == null || client.level == null) {
            return "";
        }
        return client.level.dimension().identifier().toString();
    }

    public static String profileName(GameProfile profile) {
        return profile.name();
    }
}
