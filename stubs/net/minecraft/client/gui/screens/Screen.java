// Stand-in for Minecraft's Screen (the game is not available here): a full-window GUI of widgets; input goes to the widget under the
// pointer or the focused one, Esc closes. The woven ScreenAccessor mixin is stood in for by implementing it here.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import px86.friendmod.mixin.ScreenAccessor;

public abstract class Screen implements ScreenAccessor {
    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    public int width;
    public int height;
    private final List<AbstractWidget> children = new ArrayList<>();
    private GuiEventListener focused;
    private boolean dragging;

    protected Screen(Component title) {
        this.title = title;
    }

    public Component getTitle() {
        return this.title;
    }

    // Called by setScreen: clears the widgets and builds them again with init().
    public void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        clearWidgets();
        init();
    }

    protected void init() {
    }

    protected void rebuildWidgets() {
        clearWidgets();
        init();
    }

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        this.children.add(widget);
        return widget;
    }

    @Override
    public <T extends AbstractWidget> T friendmod$addDrawableChild(T widget) {
        return addRenderableWidget(widget);
    }

    protected void clearWidgets() {
        this.children.clear();
        this.focused = null;
    }

    public List<? extends GuiEventListener> children() {
        return Collections.unmodifiableList(this.children);
    }

    public GuiEventListener getFocused() {
        return this.focused;
    }

    public void setFocused(GuiEventListener listener) {
        if (this.focused != null && this.focused != listener) {
            this.focused.setFocused(false);
        }
        this.focused = listener;
        if (listener != null) {
            listener.setFocused(true);
        }
    }

    protected void setInitialFocus(GuiEventListener listener) {
        setFocused(listener);
    }

    public void tick() {
    }

    public boolean isPauseScreen() {
        return true;
    }

    public boolean shouldCloseOnEsc() {
        return true;
    }

    public void onClose() {
        this.minecraft.gui.setScreen(null);
    }

    /**
     * Only Esc and the focused widget are handled here, while Minecraft's Screen also moves focus
     * with Tab and the arrow keys.
     */
    public boolean keyPressed(KeyEvent event) {
        if (event.key() == 256 && shouldCloseOnEsc()) {
            onClose();
            return true;
        }
        return this.focused != null && this.focused.keyPressed(event);
    }

    public boolean charTyped(char character) {
        return this.focused != null && this.focused.charTyped(character);
    }

    // The first widget under the pointer that takes the click gets it and the focus.
    public boolean mouseClicked(MouseButtonEvent event, boolean doubled) {
        for (AbstractWidget child : List.copyOf(this.children)) {
            if (child.isMouseOver(event.x(), event.y()) && child.mouseClicked(event, doubled)) {
                if (this.children.contains(child)) {
                    setFocused(child);
                }
                this.dragging = event.button() == 0;
                return true;
            }
        }
        return false;
    }

    public boolean mouseReleased(MouseButtonEvent event) {
        this.dragging = false;
        return this.focused != null && this.focused.mouseReleased(event);
    }

    public boolean mouseDragged(MouseButtonEvent event, double offsetX, double offsetY) {
        return this.dragging && this.focused != null && this.focused.mouseDragged(event, offsetX, offsetY);
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        for (AbstractWidget child : List.copyOf(this.children)) {
            if (child.isMouseOver(mouseX, mouseY) && child.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount)) {
                return true;
            }
        }
        return false;
    }

    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        for (AbstractWidget child : List.copyOf(this.children)) {
            child.extractRenderState(graphics, mouseX, mouseY, delta);
        }
    }

    /**
     * This is a flat fill, while Minecraft's Screen draws a vertical gradient here.
     */
    public void extractTransparentBackground(GuiGraphicsExtractor graphics) {
        graphics.fill(0, 0, this.width, this.height, 0xC0101010);
    }
}
