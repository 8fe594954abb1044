// Stand-in for Minecraft's PauseScreen (the game is not available here): Back to Game, the inactive Friends button, Disconnect (leaves the world).
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.FriendsButton;
import net.minecraft.network.chat.Component;

public class PauseScreen extends Screen {
    public PauseScreen() {
        super(Component.literal("Game Menu"));
    }

    @Override
    protected void init() {
        // Lays out only these three buttons; Minecraft's pause screen also offers Options,
        // Advancements, Statistics and Open to LAN, among others.
        int left = this.width / 2 - 102;
        int top = this.height / 4 - 16;
        addRenderableWidget(Button.builder(Component.literal("Back to Game"), button -> this.minecraft.gui.setScreen(null))
            .bounds(left, top + 24, 204, 20)
            .build());
        addRenderableWidget(new FriendsButton(left, top + 48, 204, 20));
        addRenderableWidget(Button.builder(Component.literal("Disconnect"), button -> this.minecraft.disconnect(new TitleScreen()))
            .bounds(left, top + 96, 204, 20)
            .build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        extractTransparentBackground(graphics);
        graphics.centeredText(this.font, this.title, this.width / 2, 16, 0xFFFFFFFF);
        super.extractRenderState(graphics, mouseX, mouseY, delta);
    }
}
