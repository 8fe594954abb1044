/*
 * Shows a form that either creates a group from comma-separated names or adds one player to an
 * existing group, depending on whether existingGroup is null. Submitting by button, or by Enter in
 * the field, calls SocialManager asynchronously. The result is handled on the client thread: a
 * failure shows its message in the status line, and success returns to the parent screen. Friends'
 * names are shown as a hint in create mode only.
 */
package px86.friendmod.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

import px86.friendmod.compat.Draw;
import px86.friendmod.compat.MinecraftCompat;
import px86.friendmod.service.BackendClient;
import px86.friendmod.service.FriendModServices;
import px86.friendmod.service.SocialManager;

public final class FriendModGroupCreateScreen extends Screen {
    private final Screen parent;
    /**
     * Used only to show friend names as a hint; null becomes an empty list.
     */
    private final List<BackendClient.FriendResult> friends;
    private final BackendClient.GroupResult existingGroup;
    private final SocialManager socialManager = FriendModServices.socialManager();
    private EditBox nameField;
    private String statusMessage;

    public FriendModGroupCreateScreen(Screen parent, List<BackendClient.FriendResult> friends) {
        this(parent, friends, null);
    }

    public FriendModGroupCreateScreen(Screen parent,
                                      List<BackendClient.FriendResult> friends,
                                      BackendClient.GroupResult existingGroup) {
        super(Component.literal(existingGroup == null ? "New Group" : "Add to Group"));
        this.parent = parent;
        this.friends = friends == null ? List.of() : friends;
        this.existingGroup = existingGroup;
        this.statusMessage = existingGroup == null
            ? "Add your friends, separated by commas."
            : "Type a friend's name to add.";
    }

    @Override
    protected void init() {
        super.init();
        // Clears widgets from any earlier init so rebuilding the layout doesn't duplicate them.
        this.clearWidgets();

        this.addRenderableWidget(Button.builder(Component.literal("Back"), button -> this.onClose())
            .bounds(12, 10, 70, 20)
            .build());

        nameField = this.addRenderableWidget(new EditBox(
            this.font,
            16,
            80,
            this.width - 32,
            20,
            Component.literal(existingGroup == null ? "Members" : "Player")
        ));
        // The longer limit fits a comma-separated list, while the add mode takes a single name.
        nameField.setMaxLength(existingGroup == null ? 96 : 16);

        this.addRenderableWidget(Button.builder(Component.literal(existingGroup == null ? "Create" : "Add"), button -> submit())
            .bounds(16, 108, 80, 20)
            .build());
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Going back shows the parent screen instead of closing all screens.
     */
    @Override
    public void onClose() {
        if (minecraft != null) {
            MinecraftCompat.setScreen(minecraft, parent);
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        this.extractTransparentBackground(context);
        super.extractRenderState(context, mouseX, mouseY, delta);
        renderForeground(new Draw(context));
    }

    private void renderForeground(Draw context) {
        context.pushScale(1.25F);
        context.text(font, title, 13, 31, -1);
        context.pop();

        String hint = existingGroup == null ? "Member names" : "Add " + existingGroup.name();
        context.text(font, Component.literal(hint), 16, 64, 0xFFFFD966);

        if (existingGroup == null && !friends.isEmpty()) {
            List<String> names = new ArrayList<>();
            for (BackendClient.FriendResult friend : friends) {
                names.add(friend.playerName());
            }
            context.text(font, Component.literal("Friends: " + String.join(", ", names)), 16, 140, 0xFFA0A0A0);
        }

        if (statusMessage != null && !statusMessage.isBlank()) {
            // The status line sits 18 pixels above the bottom edge and is hidden when blank.
            context.text(font, Component.literal(statusMessage), 16, height - 18, 0xFFFFFFFF);
        }
    }

    @Override
    public boolean keyPressed(KeyEvent keyInput) {
        if (submitOnEnter(keyInput.key())) {
            return true;
        }
        return super.keyPressed(keyInput);
    }

    /**
     * Enter submits only while the name field is focused; other keys and unfocused Enter fall
     * through to default handling.
     */
    private boolean submitOnEnter(int keyCode) {
        if ((keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) && nameField != null && nameField.isFocused()) {
            submit();
            return true;
        }
        return false;
    }

    private void submit() {
        if (minecraft == null || nameField == null) {
            return;
        }
        String value = nameField.getValue().trim();
        if (value.isBlank()) {
            statusMessage = "Type at least one name.";
            return;
        }
        if (existingGroup != null) {
            // The whole trimmed value is sent as one player name.
            socialManager.addGroupMember(minecraft, existingGroup.groupId(), value)
                .whenComplete((ignored, throwable) -> minecraft.execute(() -> {
                    if (throwable != null) {
                        statusMessage = throwable.getMessage() == null ? "Couldn't add them." : throwable.getMessage();
                        return;
                    }
                    this.onClose();
                }));
            return;
        }
        List<String> members = new ArrayList<>();
        // Blank entries are dropped, e.g. " Alex, ,Sam " gives Alex and Sam.
        for (String part : value.split(",")) {
            String name = part.trim();
            if (!name.isBlank()) {
                members.add(name);
            }
        }
        socialManager.createGroup(minecraft, null, members)
            .whenComplete((group, throwable) -> minecraft.execute(() -> {
                if (throwable != null) {
                    statusMessage = throwable.getMessage() == null
                        ? "Couldn't create the group."
                        : throwable.getMessage();
                    return;
                }
                this.onClose();
            }));
    }
}
