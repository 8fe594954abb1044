// Stand-in for Minecraft's JoinMultiplayerScreen (the game is not available here): the saved servers in a ServerSelectionList and a
// Back button; join() connects in the stand-in game protocol. The woven accessor and invoker mixins are stood in for by implementing them.
package net.minecraft.client.gui.screens.multiplayer;

import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.DisconnectedScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.ServerList;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;

import px86.friendmod.mixin.JoinMultiplayerScreenInvoker;
import px86.friendmod.mixin.MultiplayerScreenAccessor;

public class JoinMultiplayerScreen extends Screen implements MultiplayerScreenAccessor, JoinMultiplayerScreenInvoker {
    private static final int DEFAULT_PORT = 25565;

    private final Screen lastScreen;
    private ServerList servers;
    protected ServerSelectionList serverSelectionList;

    public JoinMultiplayerScreen(Screen lastScreen) {
        super(Component.literal("Play Multiplayer"));
        this.lastScreen = lastScreen;
    }

    @Override
    protected void init() {
        if (this.servers == null) {
            this.servers = new ServerList(this.minecraft);
            this.servers.load();
        }
        // Only the list and a Back button are added, while Minecraft's screen also has Join,
        // Direct Connect, Add, Edit, Delete and Refresh buttons.
        this.serverSelectionList = addRenderableWidget(new ServerSelectionList(this, this.minecraft, this.width, this.height - 96, 32));
        this.serverSelectionList.updateOnlineServers(this.servers);
        addRenderableWidget(Button.builder(Component.literal("Back"), button -> onClose())
            .bounds(this.width / 2 - 75, this.height - 28, 150, 20)
            .build());
    }

    public ServerList getServers() {
        return this.servers;
    }

    @Override
    public ServerSelectionList friendmod$getServerListWidget() {
        return this.serverSelectionList;
    }

    @Override
    public void friendmod$join(ServerData server) {
        join(server);
    }

    // Connects off the game thread and comes back to it to go in game, or to show why it failed.
    public void join(ServerData server) {
        Minecraft minecraft = this.minecraft != null ? this.minecraft : Minecraft.getInstance();
        String playerName = minecraft.getUser().getName();
        Thread connector = new Thread(() -> {
            try {
                String address = server.ip.trim();
                int colon = address.lastIndexOf(':');
                // An address with exactly one colon, not at the start, is split into host and
                // port, and any other gets port 25565. So a bracketed IPv6 address with a port,
                // which Minecraft's address parsing accepts, is left whole as the host here.
                boolean hasPort = colon > 0 && address.indexOf(':') == colon;
                String host = hasPort ? address.substring(0, colon) : address;
                int port = hasPort ? Integer.parseInt(address.substring(colon + 1)) : DEFAULT_PORT;
                Connection connection = Connection.connectToServer(host, port, playerName);
                minecraft.execute(() -> minecraft.joinServer(server, connection));
            } catch (IOException | RuntimeException exception) {
                String reason = exception.getMessage() == null ? exception.getClass().getSimpleName() : exception.getMessage();
                minecraft.execute(() -> minecraft.gui.setScreen(new DisconnectedScreen(this, Component.literal("Failed to connect to the server"), Component.literal(reason))));
            }
        }, "Server Connector");
        connector.setDaemon(true);
        connector.start();
    }

    @Override
    public void onClose() {
        this.minecraft.gui.setScreen(this.lastScreen);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        graphics.centeredText(this.font, this.title, this.width / 2, 20, 0xFFFFFFFF);
    }
}
