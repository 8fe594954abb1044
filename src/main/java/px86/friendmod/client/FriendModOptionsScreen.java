/*
 * Options submenu with three on/off settings held by the social manager: showing friend servers,
 * showing featured servers, and sharing friend waypoints. Each toggle button flips its setting,
 * then reads the label again onto the same button, so the screen never needs to be rebuilt. Back
 * returns to the parent screen.
 */
package px86.friendmod.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import px86.friendmod.compat.Draw;
import px86.friendmod.compat.MinecraftCompat;
import px86.friendmod.service.FriendModServices;
import px86.friendmod.service.SocialManager;

public final class FriendModOptionsScreen extends Screen {
	private final Screen parent;
	private final SocialManager socialManager = FriendModServices.socialManager();

	public FriendModOptionsScreen(Screen parent) {
		super(Component.literal("Options"));
		this.parent = parent;
	}

	@Override
	protected void init() {
		super.init();
		rebuildButtons();
	}

	private void rebuildButtons() {
		clearWidgets();
		int left = this.width / 2 - 110;
		int top = this.height / 2 - 52;

		addRenderableWidget(Button.builder(this.socialManager.friendServerVisibilityButtonLabel(), button -> {
			this.socialManager.toggleShowFriendServers();
			// The label is read after the toggle, so the button shows the new state.
			button.setMessage(this.socialManager.friendServerVisibilityButtonLabel());
		}).bounds(left, top, 220, 20).build());

		addRenderableWidget(Button.builder(this.socialManager.featuredServerVisibilityButtonLabel(), button -> {
			this.socialManager.toggleShowFeaturedServers();
			button.setMessage(this.socialManager.featuredServerVisibilityButtonLabel());
		}).bounds(left, top + 26, 220, 20).build());

		addRenderableWidget(Button.builder(this.socialManager.friendWaypointButtonLabel(), button -> {
			this.socialManager.toggleShareFriendWaypoints();
			button.setMessage(this.socialManager.friendWaypointButtonLabel());
		}).bounds(left, top + 52, 220, 20).build());

		addRenderableWidget(Button.builder(Component.literal("Back"), button -> {
			// Placed 34 px below the last toggle instead of 26, leaving a visual gap before Back.
			this.onClose();
		}).bounds(left, top + 86, 220, 20).build());
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float delta) {
		this.extractTransparentBackground(guiGraphics);
		super.extractRenderState(guiGraphics, mouseX, mouseY, delta);
		this.renderForeground(new Draw(guiGraphics));
	}

	private void renderForeground(Draw context) {
		context.pushScale(1.25F);
		// The 1.25 scale is undone in the coordinates: width / 2.5 is the centre, and the title
		// sits 84 px above the middle, above the first toggle at 52 px.
		context.centeredText(this.font, this.title, Math.round(this.width / 2.5F), Math.round((this.height / 2 - 84) / 1.25F), 0xFFFFFFFF);
		context.pop();
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}

	@Override
	public void onClose() {
		// Only switches screens when both a client and a parent exist.
		if (this.minecraft != null && this.parent != null) {
			MinecraftCompat.setScreen(this.minecraft, this.parent);
		}
	}
}
