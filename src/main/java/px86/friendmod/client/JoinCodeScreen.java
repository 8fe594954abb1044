/*
 * Shows a non-pausing screen where the player types a join code of up to six characters and starts
 * a join through the shared world session controller. The Join button passes the field's current
 * text and this screen's updateStatus method to beginJoinFlow. Any string sent back through that
 * callback replaces the status line, which is drawn each frame below the buttons. Back, or any
 * other close, switches the client back to the screen that opened this one.
 */
package px86.friendmod.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import px86.friendmod.compat.Draw;
import px86.friendmod.compat.MinecraftCompat;
import px86.friendmod.service.FriendModServices;

public final class JoinCodeScreen extends Screen {
    private final Screen parent;
    private EditBox joinCodeField;
    private String statusMessage = "Enter a join code.";

    public JoinCodeScreen(Screen parent) {
        super(Component.literal("Join by Code"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        int centerX = this.width / 2;
        // The layout is built from y, which sits 32 px above mid-height: with height 240, y is 88,
        // so the field spans 88 to 108, Join starts at 118 and Back at 144.
        int y = this.height / 2 - 32;
        int panelLeft = centerX - 100;

        joinCodeField = addRenderableWidget(new EditBox(this.font, panelLeft, y, 200, 20, Component.literal("Join code")));
        joinCodeField.setMaxLength(6);
        joinCodeField.setSuggestion("ABC123");
        setInitialFocus(joinCodeField);

        addRenderableWidget(Button.builder(
                Component.literal("Join"),
                button -> FriendModServices.worldSessionController()
                        .beginJoinFlow(this.minecraft, joinCodeField.getValue(), this::updateStatus))
                .bounds(panelLeft, y + 30, 200, 20)
                .build());
        addRenderableWidget(Button.builder(
                Component.literal("Back"),
                button -> onClose())
                .bounds(panelLeft, y + 56, 200, 20)
                .build());
    }

    @Override
    public void onClose() {
        // Closing does nothing when no client is attached; otherwise the screen given to the
        // constructor becomes current again.
        if (minecraft != null) {
            MinecraftCompat.setScreen(minecraft, parent);
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        extractTransparentBackground(context);
        super.extractRenderState(context, mouseX, mouseY, delta);
        Draw draw = new Draw(context);
        draw.pushScale(1.35F);
        // The coordinates are divided by the 1.35 scale so that the enlarged title still lands
        // centred at height/2 - 68. width/2.7 equals (width/2)/1.35: with width 400 it gives 148,
        // which scales back to about 200.
        draw.centeredText(this.font, this.title, Math.round(this.width / 2.7F), Math.round((this.height / 2 - 68) / 1.35F), 0xffffffff);
        draw.pop();
        draw.centeredText(this.font, Component.literal("Enter a 6-character code from a friend"), this.width / 2, this.height / 2 - 46, 0xffa0a0a0);
        draw.centeredText(this.font, Component.literal(this.statusMessage), this.width / 2, this.height / 2 + 84, 0xffffffff);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    private void updateStatus(String status) {
        this.statusMessage = status;
    }
}
