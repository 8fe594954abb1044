// Stand-in for Minecraft's ToastManager (the game is not available here): the toasts on show; each tick updates them and drops those that hide.
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.Util;

public final class ToastManager {
    private final List<ShownToast> toasts = new ArrayList<>();

    public void addToast(Toast toast) {
        this.toasts.add(new ShownToast(toast, Util.getMillis()));
    }

    public double getNotificationDisplayTimeMultiplier() {
        return 1.0;
    }

    public void update() {
        long now = Util.getMillis();
        for (ShownToast shown : List.copyOf(this.toasts)) {
            shown.toast().update(this, now - shown.shownAt());
        }
        this.toasts.removeIf(shown -> shown.toast().getWantedVisibility() == Toast.Visibility.HIDE);
    }

    public List<ShownToast> toasts() {
        return List.copyOf(this.toasts);
    }

    public record ShownToast(Toast toast, long shownAt) {
    }
}
