// Stand-in for Minecraft's DisconnectedScreen (the game is not available here): why a connection failed or ended, and a Back button.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class DisconnectedScreen extends Screen {
    private final Screen parent;
    private final Component reason;

    public DisconnectedScreen(Screen parent, Component title, Component reason) {
        super(title);
        this.parent = parent;
        this.reason = reason;
    }

    @Override
    protected void init() {
        addRenderableWidget(Button.builder(Component.literal("Back"), button -> onClose())
            .bounds(this.width / 2 - 100, this.height / 2 + 20, 200, 20)
            .build());
    }

    @Override
    public void onClose() {
        this.minecraft.gui.setScreen(this.parent);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        graphics.centeredText(this.font, this.title, this.width / 2, this.height / 2 - 30, 0xFFAAAAAA);
        // The reason is one unwrapped centred line here, unlike Minecraft, which wraps a long
        // reason over several lines.
        graphics.centeredText(this.font, this.reason, this.width / 2, this.height / 2 - 10, 0xFFFFFFFF);
        super.extractRenderState(graphics, mouseX, mouseY, delta);
    }
}
