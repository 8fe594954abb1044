/*
 * Decorates online entries in the multiplayer server list after vanilla has drawn them. Entries
 * that the social manager marks as injected featured servers get a gold outline and, if it fits,
 * an uppercase badge beside the server name. The tail hook reads the entry's bounds and content
 * area and passes them to the last overload, which makes every check and does all the drawing.
 */
package px86.friendmod.mixin;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.multiplayer.ServerSelectionList;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import px86.friendmod.compat.Draw;
import px86.friendmod.service.BackendClient;
import px86.friendmod.service.FriendModServices;
import px86.friendmod.service.SocialManager;

@Mixin(ServerSelectionList.OnlineServerEntry.class)
public abstract class OnlineServerEntryMixin {
    @Shadow
    public abstract ServerData getServerData();

    @Inject(method = "extractContent", at = @At("TAIL"))
    private void friendmod$decorateFeaturedServer(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean hovered, float delta, CallbackInfo callbackInfo) {
        decorateFeaturedServer(new Draw(graphics));
    }

    private void decorateFeaturedServer(Draw graphics) {
        // The cast through Object is needed because the mixin class has no compile-time relation
        // to the entry type it is merged into.
        ServerSelectionList.OnlineServerEntry entry = (ServerSelectionList.OnlineServerEntry) (Object) this;
        int x = entry.getX();
        int y = entry.getY();
        decorateFeaturedServer(graphics, x, y, entry.getWidth(), entry.getHeight(), entry.getContentX(), entry.getContentY(), entry.getContentRight());
    }

    private void decorateFeaturedServer(Draw graphics, int x, int y, int width, int height) {
        // Here the content is taken to start 35 px right of and 1 px below the entry corner, and
        // to end at the entry's right edge.
        decorateFeaturedServer(graphics, x, y, width, height, x + 35, y + 1, x + width);
    }

    private void decorateFeaturedServer(Draw graphics, int x, int y, int width, int height, int contentX, int contentY, int contentRight) {
        ServerData server = getServerData();
        if (server == null || server.ip == null) {
            return;
        }

        SocialManager socialManager = FriendModServices.socialManager();
        if (!socialManager.showFeaturedServers() || !socialManager.isInjectedFeatured(server)) {
            return;
        }

        BackendClient.FeaturedServerResult featured = socialManager.featuredServer(server);
        int outlineColor = 0xffffc44d;
        // The outline is inset by one pixel on every side. It is drawn even when the font check
        // below returns early.
        graphics.outline(x + 1, y + 1, width - 2, height - 2, outlineColor);

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.font == null) {
            return;
        }

        // Without backend data the badge reads FEATURED; otherwise it shows the backend label in
        // upper case.
        String badge = featured == null ? "FEATURED" : featured.badgeLabel().toUpperCase();
        String name = server.name == null ? "" : server.name;
        int textY = contentY;
        int textX = contentX + minecraft.font.width(name) + 6;
        // 78 px are kept free at the right. For example, contentX 100 and a name 60 px wide give
        // textX 166, and with contentRight 400 the badge must end by 322.
        int availableEnd = contentRight - 78;
        // Only draw the badge when it fits before the right-hand status area
        if (textX + minecraft.font.width(badge) <= availableEnd) {
            graphics.text(minecraft.font, Component.literal(badge), textX, textY, 0xffffe08a);
        }
    }
}
