/*
 * Shows one news item in a centred, scrollable panel: a scaled title, an optional "since" line,
 * then the item's text word-wrapped to the panel width. init wraps the text, works out the scroll
 * range in pixels and places the Close button. Rendering clips the wrapped lines to the text area
 * and draws a scrollbar when the text overflows. The mouse wheel moves scrollOffset within
 * 0..scrollMax. Closing by button or Escape records the news id as seen through the social
 * manager, then returns to the parent screen.
 */
package px86.friendmod.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

import px86.friendmod.compat.Draw;
import px86.friendmod.compat.MinecraftCompat;
import px86.friendmod.service.BackendClient;
import px86.friendmod.service.FriendModServices;

public final class FriendModNewsScreen extends Screen {
	private static final int PANEL_WIDTH = 320;
	/**
	 * Pixel height of one wrapped line, used both for drawing and for the scroll arithmetic.
	 */
	private static final int LINE_HEIGHT = 12;

	private final Screen parent;
	private final BackendClient.NewsResult news;
	/**
	 * Pixel distance the text is scrolled up, always kept within 0..scrollMax.
	 */
	private int scrollOffset;
	private int scrollMax;
	private List<String> wrappedLines = List.of();

	public FriendModNewsScreen(Screen parent, BackendClient.NewsResult news) {
		super(Component.literal("What's New in FriendMod"));
		this.parent = parent;
		this.news = news;
	}

	@Override
	protected void init() {
		super.init();
		// Wrapping happens in init because it needs the font and runs again on each init. For
		// example, 30 wrapped lines are 360 px against a 162 px text area (panel 240 minus 78),
		// giving scrollMax 198. The following clamp keeps an earlier offset valid if the range has
		// shrunk.
		wrappedLines = wrapNewsLines();
		scrollMax = Math.max(0, wrappedLines.size() * LINE_HEIGHT - textAreaHeight());
		scrollOffset = Math.min(scrollOffset, scrollMax);

		int panelLeft = (this.width - PANEL_WIDTH) / 2;
		int panelTop = panelTop();

		addRenderableWidget(Button.builder(Component.literal("Close"), button -> {
			this.onClose();
		}).bounds(panelLeft + 70, panelTop + panelHeight() - 28, 160, 20).build());
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float delta) {
		this.extractTransparentBackground(guiGraphics);
		// The panel is drawn before super, so the Close button is drawn on top of the panel.
		this.renderForeground(new Draw(guiGraphics));
		super.extractRenderState(guiGraphics, mouseX, mouseY, delta);
	}

	private void renderForeground(Draw context) {
		int panelLeft = (this.width - PANEL_WIDTH) / 2;
		int panelTop = panelTop();
		int panelRight = panelLeft + PANEL_WIDTH;
		int panelBottom = panelTop + panelHeight();

		context.fill(panelLeft - 2, panelTop - 2, panelRight + 2, panelBottom + 2, 0xFF2A2A2A);
		context.fill(panelLeft, panelTop, panelRight, panelBottom, 0xFF141414);

		context.pushScale(1.2f);
		// Under a 1.2 scale the coordinates are divided by 1.2, and width / 2.4 equals (width / 2)
		// / 1.2, so the title stays horizontally centred.
		context.centeredText(this.font, this.title, Math.round(this.width / 2.4f), Math.round((panelTop + 10) / 1.2f), 0xFFFFD966);
		context.pop();

		if (this.news.since() != null && !this.news.since().isBlank()) {
			context.centeredText(this.font, Component.literal("since " + this.news.since()), this.width / 2, panelTop + 26, 0xFFB0B0B0);
		}

		int textTop = panelTop + 42;
		int textBottom = panelBottom - 36;
		// The scissor clips lines that are partly scrolled past the top or bottom of the text
		// area.
		context.enableScissor(panelLeft + 12, textTop, panelRight - 12, textBottom);
		int y = textTop - this.scrollOffset;
		for (String line : this.wrappedLines) {
			// Skips lines wholly outside the area, while the scissor trims lines that are only
			// partly outside.
			if (y + LINE_HEIGHT >= textTop && y <= textBottom) {
				context.text(this.font, Component.literal(line), panelLeft + 16, y, 0xFFE8E8E8);
			}
			y += LINE_HEIGHT;
		}
		context.disableScissor();

		if (this.scrollMax > 0) {
			int trackTop = textTop;
			int trackBottom = textBottom;
			int trackHeight = trackBottom - trackTop;
			// The thumb's share of the track equals the visible share of the text, with a minimum
			// of 16 px. With the 360 px example, the thumb is 162 / 360 * 162, or about 72 px. Its
			// travel is 90 px, so an offset of 99 out of 198 puts it 45 px down the track.
			int thumbHeight = Math.max(16, (int) ((double) this.textAreaHeight() / Math.max(this.wrappedLines.size() * LINE_HEIGHT, 1) * trackHeight));
			// A minimum of 1 keeps the travel from reaching zero when the thumb fills the track.
			int thumbTravel = Math.max(1, trackHeight - thumbHeight);
			int thumbY = trackTop + (int) ((double) this.scrollOffset / this.scrollMax * thumbTravel);
			context.fill(panelRight - 10, trackTop, panelRight - 7, trackBottom, 0x33000000);
			context.fill(panelRight - 11, thumbY, panelRight - 6, thumbY + thumbHeight, 0x88FFFFFF);
		}
	}

	@Override
	public boolean keyPressed(KeyEvent keyInput) {
		// Escape goes through onClose, so the news is marked seen on this path as well.
		if (keyInput.key() == GLFW.GLFW_KEY_ESCAPE) {
			this.onClose();
			return true;
		}
		return super.keyPressed(keyInput);
	}

	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
		if (this.scrollMax > 0) {
			// A positive wheel amount scrolls up. One notch moves LINE_HEIGHT pixels, clamped, so
			// an offset of 24 with an amount of 1.0 becomes 12.
			this.scrollOffset = Math.max(0, Math.min(this.scrollMax, this.scrollOffset - (int) Math.round(verticalAmount * LINE_HEIGHT)));
			return true;
		}
		return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}

	@Override
	public void onClose() {
		// Marks the news as seen before the parent check, and the screen is switched only when a
		// client and a parent both exist.
		FriendModServices.socialManager().markNewsSeen(this.news.id());
		if (this.minecraft != null && this.parent != null) {
			MinecraftCompat.setScreen(this.minecraft, this.parent);
		}
	}

	/**
	 * Each source line becomes its wrapped pieces followed by one blank separator line. The last
	 * separator is then removed, so the text does not end in a gap.
	 */
	private List<String> wrapNewsLines() {
		List<String> wrapped = new ArrayList<>();
		int maxWidth = PANEL_WIDTH - 40;
		for (String line : this.news.lines()) {
			wrapped.addAll(this.wrapLine(line, maxWidth));
			wrapped.add("");
		}
		if (!wrapped.isEmpty() && wrapped.get(wrapped.size() - 1).isEmpty()) {
			wrapped.remove(wrapped.size() - 1);
		}
		return wrapped;
	}

	private List<String> wrapLine(String value, int maxWidth) {
		// A null or blank source line yields one empty line, so it still takes up vertical space.
		String remaining = value == null ? "" : value.trim();
		if (remaining.isEmpty()) {
			return List.of("");
		}

		List<String> lines = new ArrayList<>();
		while (!remaining.isEmpty()) {
			if (this.font.width(remaining) <= maxWidth) {
				lines.add(remaining);
				break;
			}

			// Break at the last space that fits, or mid-word when there is none.
			int breakAt = remaining.length();
			// Grows a prefix until it overflows and keeps the longest prefix that fit, which is at
			// least one character so the loop always advances. For example, if only "hello wor"
			// fits in "hello world", breakAt is 8 and the last space is at 5, giving "hello" and
			// then "world".
			for (int index = 1; index <= remaining.length(); index++) {
				if (this.font.width(remaining.substring(0, index)) > maxWidth) {
					breakAt = Math.max(1, index - 1);
					int space = remaining.lastIndexOf(' ', breakAt);
					if (space > 0) {
						breakAt = space;
					}
					break;
				}
			}

			String line = remaining.substring(0, breakAt).trim();
			lines.add(line);
			// Trimming drops the space at the break, so the next line does not start with a blank.
			remaining = remaining.substring(breakAt).trim();
		}
		return lines;
	}

	private int panelTop() {
		// Centres the panel vertically, but never less than 20 px from the top.
		return Math.max(20, (this.height - this.panelHeight()) / 2);
	}

	private int panelHeight() {
		// At most 240 px tall, shrinking on short windows to leave a 20 px margin above and below.
		return Math.min(240, this.height - 40);
	}

	private int textAreaHeight() {
		// 78 is the 42 px above the text plus the 36 px below it. The floor of one line keeps the
		// scroll math positive on tiny windows.
		return Math.max(LINE_HEIGHT, this.panelHeight() - 78);
	}
}
