/*
 * Shows a fixed-size toast with a title line and a message line; update hides it after a set time,
 * and extractRenderState draws the system toast sprite and both texts, each cut to fit, through
 * the Draw wrapper.
 */
package px86.friendmod.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.toasts.Toast;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import px86.friendmod.compat.Draw;

public final class FriendNotificationToast implements Toast {
	private static final Identifier BACKGROUND_TEXTURE = Identifier.withDefaultNamespace("toast/system");
	private static final int WIDTH = 160;
	private static final int HEIGHT = 32;
	private static final long DISPLAY_MILLIS = 2200L;

	/**
	 * A new object for each instance, returned as the token, so each toast has its own token.
	 */
	private final Object type = new Object();
	private final Component title;
	private final Component message;
	private Visibility visibility = Visibility.SHOW;

	public FriendNotificationToast(Component title, Component message) {
		this.title = title;
		this.message = message;
	}

	@Override
	public Visibility getWantedVisibility() {
		return this.visibility;
	}

	@Override
	public void update(ToastManager manager, long startTime) {
		// Hides once startTime reaches 2200 scaled by the display-time multiplier; for example,
		// with a multiplier of 1.5 the toast hides at 3300.
		if (startTime >= (long) (DISPLAY_MILLIS * manager.getNotificationDisplayTimeMultiplier())) {
			this.visibility = Visibility.HIDE;
		}
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor guiGraphics, Font textRenderer, long startTime) {
		renderToast(new Draw(guiGraphics), textRenderer);
	}

	private void renderToast(Draw context, Font textRenderer) {
		context.blitSprite(BACKGROUND_TEXTURE, 0, 0, WIDTH, HEIGHT);
		// Cuts each text to 142 pixels wide, so text drawn from x 16 ends by x 158, inside the
		// 160-wide sprite.
		String title = textRenderer.plainSubstrByWidth(this.title.getString(), 142);
		String message = textRenderer.plainSubstrByWidth(this.message.getString(), 142);
		context.text(textRenderer, title, 16, 7, 0xFFFFF7D1);
		context.text(textRenderer, message, 16, 18, 0xFFFFFFFF);
	}

	@Override
	public Object getToken() {
		return this.type;
	}

	@Override
	public int width() {
		return WIDTH;
	}

	@Override
	public int height() {
		return HEIGHT;
	}
}
