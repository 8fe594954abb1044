// Stand-in for the game's menu Friends button (the game is not available here): labelled "Friends", inactive, pressing it does nothing of its own.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public final class FriendsButton extends Button {
    public FriendsButton(int x, int y, int width, int height) {
        super(x, y, width, height, Component.literal("Friends"), button -> {
        });
        this.active = false;
    }
}
