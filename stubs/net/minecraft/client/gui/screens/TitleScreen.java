// Stand-in for Minecraft's TitleScreen (the game is not available here): Singleplayer (loads a world at once), Multiplayer, the inactive Friends button, Quit Game.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.FriendsButton;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.network.chat.Component;

public class TitleScreen extends Screen {
    public TitleScreen() {
        super(Component.literal("Title Screen"));
    }

    @Override
    protected void init() {
        int left = this.width / 2 - 100;
        int top = this.height / 4 + 48;
        // Minecraft's title screen opens the world selection screen for this button instead of
        // loading a world straight away.
        addRenderableWidget(Button.builder(Component.literal("Singleplayer"), button -> this.minecraft.loadSingleplayerWorld())
            .bounds(left, top, 200, 20)
            .build());
        addRenderableWidget(Button.builder(Component.literal("Multiplayer"), button -> this.minecraft.gui.setScreen(new JoinMultiplayerScreen(this)))
            .bounds(left, top + 24, 200, 20)
            .build());
        addRenderableWidget(new FriendsButton(left, top + 48, 200, 20));
        addRenderableWidget(Button.builder(Component.literal("Quit Game"), button -> this.minecraft.stop())
            .bounds(left, top + 84, 200, 20)
            .build());
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        // Minecraft draws its logo image and a splash text here, not a plain centred word.
        graphics.centeredText(this.font, Component.literal("Minecraft"), this.width / 2, 30, 0xFFFFFFFF);
        super.extractRenderState(graphics, mouseX, mouseY, delta);
    }
}
