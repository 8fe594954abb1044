/*
 * Screen for sending friend requests by player name and for accepting or rejecting pending ones.
 * init builds the widgets and then starts an asynchronous load of the requests. Every backend call
 * returns a future whose completion is posted to the client thread with minecraft.execute before
 * any field or widget is touched. After a successful load, the widget list is rebuilt with one
 * Accept/Reject row per request. The typed name, cursor and focus are carried across each rebuild.
 * The bottom line shows progress and errors, with errors formatted by formatError.
 */
package px86.friendmod.client;

import java.util.List;
import java.util.concurrent.CompletionException;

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

public final class FriendRequestsScreen extends Screen {
	private final Screen parent;
	private final SocialManager socialManager = FriendModServices.socialManager();

	private EditBox friendNameField;
	private List<BackendClient.FriendRequestResult> friendRequests = List.of();
	/**
	 * Holds the typed name across rebuilds, because rebuildWidgets replaces the EditBox with a new
	 * one.
	 */
	private String pendingFriendName = "";
	private String statusMessage = "Loading requests...";

	public FriendRequestsScreen(Screen parent) {
		super(Component.literal("Add Friends"));
		this.parent = parent;
	}

	@Override
	protected void init() {
		super.init();
		this.rebuildWidgets();
		this.reloadRequests();
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}

	@Override
	public void onClose() {
		if (this.minecraft != null) {
			MinecraftCompat.setScreen(this.minecraft, this.parent);
		}
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float delta) {
		this.extractTransparentBackground(guiGraphics);
		super.extractRenderState(guiGraphics, mouseX, mouseY, delta);
		this.renderForeground(new Draw(guiGraphics));
	}

	private void renderForeground(Draw context) {
		int left = 16;
		int top = 40;

		context.pushScale(1.25F);
		// Coordinates are in the 1.25-scaled space, so the title lands at about (16, 39) on
		// screen.
		context.text(this.font, this.title, 13, 31, 0xFFFFFFFF);
		context.pop();

		context.text(this.font, Component.literal("Send a request"), left, top + 34, 0xFFFFD966);
		context.text(this.font, Component.literal("Pending requests"), left, top + 96, 0xFFFFD966);

		if (!this.statusMessage.isBlank()) {
			context.text(this.font, Component.literal(this.statusMessage), left, this.height - 18, 0xFFFFFFFF);
		}

		if (this.friendRequests.isEmpty()) {
			// Drawn where the first request row would start, at top + 122.
			context.text(this.font, Component.literal("No pending requests."), left, top + 122, 0xFFA0A0A0);
		}
	}

	@Override
	public boolean keyPressed(KeyEvent keyInput) {
		if (submitOnEnter(keyInput.key())) return true;
		return super.keyPressed(keyInput);
	}

	private boolean submitOnEnter(int keyCode) {
		// Both Enter keys submit, but only while the name field has focus. Otherwise the key falls
		// through to super.
		if (keyCode != GLFW.GLFW_KEY_ENTER && keyCode != GLFW.GLFW_KEY_KP_ENTER) return false;
		if (this.friendNameField == null || !this.friendNameField.isFocused()) return false;
		this.sendFriendRequest();
		return true;
	}

	protected void rebuildWidgets() {
		// Focus, cursor and text must be read before clearWidgets, since the old field is dropped
		// and a new one is created.
		boolean inputFocused = this.friendNameField != null && this.friendNameField.isFocused();
		int cursor = this.friendNameField != null ? this.friendNameField.getCursorPosition() : 0;
		if (this.friendNameField != null) this.pendingFriendName = this.friendNameField.getValue();

		this.clearWidgets();

		int left = 16;
		int top = 40;

		this.addRenderableWidget(Button.builder(Component.literal("Back"), button -> this.onClose()).bounds(left, 10, 70, 20).build());

		this.friendNameField = this.addRenderableWidget(new EditBox(this.font, left, top + 54, 180, 20, Component.literal("Friend name")));
		this.friendNameField.setMaxLength(16);
		this.friendNameField.setValue(this.pendingFriendName);
		// The cursor is clamped to the restored text length.
		this.friendNameField.moveCursorTo(Math.min(cursor, this.pendingFriendName.length()), false);
		this.addRenderableWidget(Button.builder(Component.literal("Send Request"), button -> this.sendFriendRequest()).bounds(left + 186, top + 54, 110, 20).build());

		// Shows at most six requests, in rows 24 px apart starting at top + 122. Any further
		// requests get no buttons.
		for (int index = 0; index < Math.min(this.friendRequests.size(), 6); index++) {
			BackendClient.FriendRequestResult request = this.friendRequests.get(index);
			int rowY = top + 122 + index * 24;
			// Each lambda captures its own request, so every row answers the right requestId.
			this.addRenderableWidget(Button.builder(Component.literal("Accept " + request.fromPlayerName()), button -> this.respondToRequest(request.requestId(), true)).bounds(left, rowY, 160, 20).build());
			this.addRenderableWidget(Button.builder(Component.literal("Reject"), button -> this.respondToRequest(request.requestId(), false)).bounds(left + 166, rowY, 70, 20).build());
		}

		// Restores focus so typing can continue after an asynchronous refresh rebuilds the field.
		if (inputFocused) this.setFocused(this.friendNameField);
	}

	private void reloadRequests() {
		if (this.minecraft == null) return;
		this.statusMessage = "Refreshing requests...";
		// Widget and field changes run inside minecraft.execute, so they happen on the client
		// thread whichever thread completes the future.
		this.socialManager.getFriendRequests(this.minecraft).whenComplete((requests, throwable) -> this.minecraft.execute(() -> {
			if (throwable != null) {
				// On failure the old request list and widgets are kept and only the status
				// changes.
				this.statusMessage = formatError("refresh requests", throwable);
				return;
			}

			this.friendRequests = requests;
			// Clears the text only if it is still the refreshing message. sendFriendRequest and
			// respondToRequest set their result text just after starting a reload, and that text
			// must survive the reload's completion.
			if (this.statusMessage.equals("Refreshing requests...")) this.statusMessage = "";
			this.rebuildWidgets();
		}));
	}

	private void sendFriendRequest() {
		if (this.minecraft == null || this.friendNameField == null) return;

		// The name is trimmed before both the blank check and the send.
		String friendName = this.friendNameField.getValue().trim();
		if (friendName.isBlank()) {
			this.statusMessage = "Enter a friend name first.";
			return;
		}

		this.socialManager.sendFriendRequest(this.minecraft, friendName).whenComplete((ignored, throwable) -> this.minecraft.execute(() -> {
			if (throwable != null) {
				this.statusMessage = formatError("send friend request", throwable);
				return;
			}

			// Both the pending copy and the field are cleared, so the next rebuild does not
			// restore the name that was just sent.
			this.pendingFriendName = "";
			this.friendNameField.setValue("");
			this.reloadRequests();
			// Set after reloadRequests so it replaces the refreshing message, which the reload
			// then leaves alone.
			this.statusMessage = "Friend request sent to " + friendName + ".";
		}));
	}

	private void respondToRequest(String requestId, boolean accept) {
		if (this.minecraft == null) return;
		this.socialManager.respondToFriendRequest(this.minecraft, requestId, accept).whenComplete((ignored, throwable) -> this.minecraft.execute(() -> {
			if (throwable != null) {
				this.statusMessage = formatError(accept ? "accept request" : "reject request", throwable);
				return;
			}

			this.reloadRequests();
			this.statusMessage = accept ? "Friend request accepted." : "Friend request rejected.";
		}));
	}

	private static String formatError(String action, Throwable throwable) {
		// Unwraps a CompletionException so the cause's message is shown. For example, a wrapped
		// exception with the message "timeout" becomes "Failed to send friend request: timeout". A
		// null or blank message gives the short form.
		Throwable root = throwable instanceof CompletionException && throwable.getCause() != null ? throwable.getCause() : throwable;
		String message = root.getMessage();
		if (message != null && !message.isBlank()) return "Failed to " + action + ": " + message;
		return "Failed to " + action + ".";
	}
}
