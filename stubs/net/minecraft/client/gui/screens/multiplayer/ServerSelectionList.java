// Stand-in for Minecraft's ServerSelectionList (the game is not available here): the multiplayer server list; entries are drawn as
// name and address, and clicking one joins it.
package net.minecraft.client.gui.screens.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.ServerList;
import net.minecraft.network.chat.Component;

public final class ServerSelectionList extends AbstractWidget {
    private static final int ROW_WIDTH = 305;
    private static final int ROW_HEIGHT = 36;

    private final JoinMultiplayerScreen screen;
    private final Minecraft minecraft;
    private final List<OnlineServerEntry> entries = new ArrayList<>();

    public ServerSelectionList(JoinMultiplayerScreen screen, Minecraft minecraft, int width, int height, int top) {
        super(0, top, width, height, Component.empty());
        this.screen = screen;
        this.minecraft = minecraft;
    }

    public void updateOnlineServers(ServerList servers) {
        this.entries.clear();
        for (int index = 0; index < servers.size(); index++) {
            this.entries.add(new OnlineServerEntry(servers.get(index), index));
        }
    }

    public List<OnlineServerEntry> children() {
        return List.copyOf(this.entries);
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubled) {
        // A single click on an entry joins it, while Minecraft's list selects on a single click
        // and joins on a double click.
        for (OnlineServerEntry entry : this.entries) {
            if (entry.isMouseOver(event.x(), event.y())) {
                this.screen.join(entry.getServerData());
                return;
            }
        }
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        graphics.enableScissor(this.x, this.y, this.x + this.width, this.y + this.height);
        for (OnlineServerEntry entry : this.entries) {
            entry.extractContent(graphics, mouseX, mouseY, entry.isMouseOver(mouseX, mouseY), delta);
        }
        graphics.disableScissor();
    }

    public final class OnlineServerEntry {
        private final ServerData serverData;
        private final int index;

        private OnlineServerEntry(ServerData serverData, int index) {
            this.serverData = serverData;
            this.index = index;
        }

        public ServerData getServerData() {
            return this.serverData;
        }

        public int getX() {
            return ServerSelectionList.this.x + (ServerSelectionList.this.width - ROW_WIDTH) / 2;
        }

        public int getY() {
            // Rows are placed by index with no scroll offset, so this list cannot scroll the way
            // Minecraft's does.
            return ServerSelectionList.this.y + 4 + this.index * ROW_HEIGHT;
        }

        public int getWidth() {
            return ROW_WIDTH;
        }

        public int getHeight() {
            return ROW_HEIGHT - 4;
        }

        public int getContentX() {
            return getX() + 35;
        }

        public int getContentY() {
            return getY() + 1;
        }

        public int getContentRight() {
            return getX() + getWidth();
        }

        public boolean isMouseOver(double mouseX, double mouseY) {
            return mouseX >= getX() && mouseX < getX() + getWidth() && mouseY >= getY() && mouseY < getY() + getHeight();
        }

        /**
         * Only the name and address are drawn here, without the icon, ping, message of the day and
         * player count that Minecraft shows.
         */
        public void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean hovered, float delta) {
            graphics.text(ServerSelectionList.this.minecraft.font, Component.literal(this.serverData.name), getContentX(), getContentY(), 0xFFFFFFFF);
            graphics.text(ServerSelectionList.this.minecraft.font, Component.literal(this.serverData.ip), getContentX(), getContentY() + 12, 0xFF808080);
        }
    }
}
