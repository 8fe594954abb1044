/*
 * Menu screen for one player's social and hosting actions: setting presence, hosting the current
 * local world for friends, toggling a Bedrock LAN bridge, opening the friends list, and closing.
 * Its buttons are built as a vertical stack in rebuildButtons, which runs again whenever a label
 * depends on changed state, either after a presence cycle or through the callback given to the
 * Bedrock LAN toggle. The services hand results back through the updateStatus and
 * updateHostedJoinCode callbacks. Each frame draws those values as text below the stack.
 */
package px86.friendmod.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import px86.friendmod.compat.Draw;
import px86.friendmod.compat.MinecraftCompat;
import px86.friendmod.service.FriendModServices;
import px86.friendmod.service.GeyserLanController;
import px86.friendmod.service.SocialManager;
import px86.friendmod.service.WorldSessionController;

public final class FriendModHomeScreen extends Screen {
	private final Screen parent;
	private final WorldSessionController sessionController = FriendModServices.worldSessionController();
	private final GeyserLanController geyserLanController = FriendModServices.geyserLanController();
	private final SocialManager socialManager = FriendModServices.socialManager();

	/**
	 * Shown as the bottom status line until a service callback or a presence change replaces it.
	 */
	private String statusMessage = "Ready";
	/**
	 * Empty means no share code has arrived yet, which hides the share-code lines in
	 * renderForeground.
	 */
	private String hostedJoinCode = "";
	private Button hostWorldButton;
	private Button bedrockLanButton;
	private Button presenceButton;

	public FriendModHomeScreen() {
		this(null);
	}

	public FriendModHomeScreen(Screen parent) {
		super(Component.literal("Friends"));
		this.parent = parent;
	}

	@Override
	protected void init() {
		super.init();
		rebuildButtons();
	}

	/**
	 * Clears every widget first, so repeated calls replace the buttons instead of stacking
	 * duplicates. Buttons are 180x20 and sit 26 px apart, starting 40 px above the vertical
	 * centre. When the presence row is left out, every later row moves up one slot. For example,
	 * Host sits at top + 0 instead of top + 26.
	 */
	private void rebuildButtons() {
		clearWidgets();
		int top = this.height / 2 - 40;
		int buttonX = this.width / 2 - 90;

		// The presence button is left out when this screen was opened from the pause screen.
		if (!this.isPauseScreenParent()) {
			this.presenceButton = addRenderableWidget(Button.builder(this.socialManager.presenceButtonLabel(), button -> {
				this.cyclePresenceMode();
			}).bounds(buttonX, top, 180, 20).build());
		} else {
			this.presenceButton = null;
		}

		this.hostWorldButton = addRenderableWidget(Button.builder(Component.translatable("text.friendmod.host"), button -> {
			// The two method references let the host flow report its progress and the join code to
			// this screen after the click returns.
			this.sessionController.beginHostFlow(this.minecraft, this::updateStatus, this::updateHostedJoinCode);
		}).bounds(buttonX, top + (this.presenceButton == null ? 0 : 26), 180, 20).build());

		this.bedrockLanButton = addRenderableWidget(Button.builder(this.bedrockLanLabel(), button -> {
			// Passing rebuildButtons as the callback lets the controller refresh this button's
			// starting, running or closed label when its state changes.
			this.geyserLanController.toggleBedrockLan(this.minecraft, this, this::updateStatus, this::rebuildButtons);
		}).bounds(buttonX, top + (this.presenceButton == null ? 26 : 52), 180, 20).build());

		addRenderableWidget(Button.builder(Component.literal("Friends"), button -> {
			MinecraftCompat.setScreen(this.minecraft, new FriendModSocialScreen(this));
		}).bounds(buttonX, top + (this.presenceButton == null ? 52 : 78), 180, 20).build());

		addRenderableWidget(Button.builder(Component.translatable("text.friendmod.close"), button -> {
			this.onClose();
		}).bounds(buttonX, top + (this.presenceButton == null ? 78 : 104), 180, 20).build());

		// Both hosting actions are only clickable while the client runs a local server, and they
		// are disabled when there is no client instance.
		this.hostWorldButton.active = this.minecraft != null && this.minecraft.isLocalServer();
		this.bedrockLanButton.active = this.minecraft != null && this.minecraft.isLocalServer();
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float delta) {
		// Draws the backdrop, then the widgets through super, then the text, so the text is drawn
		// over the widgets.
		this.extractTransparentBackground(guiGraphics);
		super.extractRenderState(guiGraphics, mouseX, mouseY, delta);
		this.renderForeground(new Draw(guiGraphics));
	}

	private void renderForeground(Draw context) {
		// Uses the same top as rebuildButtons, so top + 138 lands below the lowest button, which
		// ends at top + 124.
		int top = this.height / 2 - 40;

		if (!this.hostedJoinCode.isBlank()) {
			context.centeredText(this.font, Component.literal("Share Code: " + this.hostedJoinCode), this.width / 2, top + 138, 0xFFFFD966);
			context.centeredText(this.font, Component.literal("Copied to clipboard"), this.width / 2, top + 152, 0xFFA0FFA0);
		}

		Integer bedrockPort = this.geyserLanController.activeBedrockPort();
		if (bedrockPort != null) {
			context.centeredText(this.font, Component.literal("Bedrock Port: " + bedrockPort), this.width / 2, top + 166, 0xFF9FD7FF);
		}

		// The status line is pushed down to top + 180 when the Bedrock port line at top + 166 is
		// shown.
		context.centeredText(this.font, Component.literal(this.statusMessage), this.width / 2, top + (bedrockPort == null ? 174 : 180), 0xFFFFFFFF);
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}

	@Override
	public void onClose() {
		// Returns to the screen that opened this one. Only when there is no parent does it fall
		// back to the default close behaviour.
		if (this.minecraft != null && this.parent != null) {
			MinecraftCompat.setScreen(this.minecraft, this.parent);
			return;
		}

		super.onClose();
	}

	private void updateStatus(String message) {
		this.statusMessage = message;
	}

	private void updateHostedJoinCode(String code) {
		// A null code is stored as empty, so the isBlank check in renderForeground never sees
		// null.
		this.hostedJoinCode = code == null ? "" : code;
	}

	private void cyclePresenceMode() {
		// The service returns the new mode for the message, and the rebuild is needed because the
		// presence button's label was read when the button was built.
		this.updateStatus("Status set to " + this.socialManager.cyclePresenceMode() + ".");
		this.rebuildButtons();
	}

	private boolean isPauseScreenParent() {
		return this.parent instanceof PauseScreen;
	}

	/**
	 * Starting is checked before running, so a bridge that is still starting always shows the
	 * in-progress label.
	 */
	private Component bedrockLanLabel() {
		if (this.geyserLanController.isStarting()) {
			return Component.literal("Starting Bedrock LAN...");
		}

		if (this.geyserLanController.isRunning()) {
			return Component.literal("Close Bedrock LAN");
		}

		return Component.literal("Open to Bedrock LAN");
	}
}
