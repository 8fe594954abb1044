// Stand-in for Minecraft's LocalPlayer (the game is not available here): this client's player; system messages go to the chat.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public final class LocalPlayer extends AbstractClientPlayer {
    private final Minecraft minecraft;

    public LocalPlayer(Minecraft minecraft, GameProfile gameProfile) {
        super(gameProfile);
        this.minecraft = minecraft;
    }

    public void sendSystemMessage(Component message) {
        this.minecraft.gui.addChatMessage(message);
    }
}
