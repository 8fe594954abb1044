// Stand-in for Minecraft's Gui (the game is not available here): the open screen, the toasts and the chat lines of a 427x240 (GUI-scaled) window.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;

public final class Gui {
    public static final int GUI_WIDTH = 427;
    public static final int GUI_HEIGHT = 240;

    private final Minecraft minecraft;
    private final ToastManager toastManager = new ToastManager();
    private final List<Component> chat = new ArrayList<>();
    private Screen screen;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Screen screen() {
        return this.screen;
    }

    // No screen in game means playing; out of game it means the title screen.
    public void setScreen(Screen screen) {
        if (screen == null && this.minecraft.level == null) {
            screen = new TitleScreen();
        }
        this.screen = screen;
        if (screen == null) {
            return;
        }
        screen.init(this.minecraft, GUI_WIDTH, GUI_HEIGHT);
        if (this.screen == screen) {
            ScreenEvents.AFTER_INIT.invoker().afterInit(this.minecraft, screen, GUI_WIDTH, GUI_HEIGHT);
        }
    }

    public ToastManager toastManager() {
        return this.toastManager;
    }

    public void addChatMessage(Component message) {
        this.chat.add(message);
    }

    public List<Component> chatMessages() {
        return List.copyOf(this.chat);
    }

    public void clearChat() {
        this.chat.clear();
    }
}
