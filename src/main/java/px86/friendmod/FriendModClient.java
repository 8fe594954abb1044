/*
 * Fabric client entry point that hooks the client tick and screen-initialization events. After
 * each tick it advances four service controllers and relabels the Friends and featured-toggle
 * buttons, which are kept in static fields from when they were built. When the multiplayer, title
 * or pause screen initializes, it adds its own buttons and takes over any existing Friends button.
 * On the multiplayer screen it fetches featured servers and friends asynchronously. Back on the
 * client thread it rebuilds the displayed server list: featured entries first, then saved entries
 * (renamed when friends play there), then one synthetic entry per remaining friend address.
 */
package px86.friendmod;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.FriendsButton;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.ServerList;
import net.minecraft.network.chat.Component;

import px86.friendmod.client.FriendModHomeScreen;
import px86.friendmod.client.FriendModNewsScreen;
import px86.friendmod.client.FriendModSocialScreen;
import px86.friendmod.client.JoinCodeScreen;
import px86.friendmod.compat.MinecraftCompat;
import px86.friendmod.mixin.MultiplayerScreenAccessor;
import px86.friendmod.mixin.ScreenAccessor;
import px86.friendmod.service.BackendClient;
import px86.friendmod.service.FriendModServices;
import px86.friendmod.service.SocialManager;

public final class FriendModClient implements ClientModInitializer {
    /**
     * These hold the most recently built buttons so the tick handler can relabel them. Nothing
     * here resets them to null, so they keep pointing at the last built buttons after their
     * screens close.
     */
    private static Button titleFriendsButton;
    private static Button multiplayerFriendsButton;
    private static Button multiplayerFeaturedButton;

    @Override
    public void onInitializeClient() {
        // The four controllers tick in this fixed order, and updateFriendsButtons runs last so
        // labels reflect the state the social manager reached on this same tick.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            FriendModServices.socialManager().tick(client);
            FriendModServices.worldSessionController().tick(client);
            FriendModServices.geyserLanController().tick(client);
            FriendModServices.friendLocatorController().tick(client);
            updateFriendsButtons();
        });

        // The checks are independent ifs, not else-ifs, and hookMenuFriendsButtons runs for every
        // screen because it filters screen types itself.
        ScreenEvents.AFTER_INIT.register((client, screen, scaledWidth, scaledHeight) -> {
            if (screen instanceof JoinMultiplayerScreen joinScreen) {
                addMultiplayerButtons(screen);
                refreshFriendWorlds(client, joinScreen);
            }
            if (screen instanceof TitleScreen) {
                addTitleMenuButton(screen);
                maybeShowNews(client, screen);
            }
            if (screen instanceof PauseScreen) {
                addPauseMenuButton(screen);
            }
            hookMenuFriendsButtons(screen);
        });
    }

    private static void addMultiplayerButtons(Screen screen) {
        // The three buttons sit in one row at y=8 with 4-pixel gaps: x 8 to 92, 96 to 176, and 180
        // to 272.
        Button friendsButton = Button.builder(friendsButtonLabel(), button -> MinecraftCompat.setScreen(Minecraft.getInstance(), new FriendModSocialScreen(screen)))
            .bounds(8, 8, 84, 20)
            .build();
        AbstractWidget joinCodeButton = Button.builder(Component.literal("Join Code"), button -> MinecraftCompat.setScreen(Minecraft.getInstance(), new JoinCodeScreen(screen)))
            .bounds(96, 8, 80, 20)
            .build();
        Button featuredButton = Button.builder(FriendModServices.socialManager().featuredServerVisibilityButtonLabel(), button -> {
                // Toggles visibility and resets the label at once instead of waiting for the next
                // tick, then re-fetches so the list reflects the new setting.
                FriendModServices.socialManager().toggleShowFeaturedServers();
                button.setMessage(FriendModServices.socialManager().featuredServerVisibilityButtonLabel());
                if (screen instanceof JoinMultiplayerScreen joinScreen) {
                    refreshFriendWorlds(Minecraft.getInstance(), joinScreen);
                }
            })
            .bounds(180, 8, 92, 20)
            .build();
        multiplayerFriendsButton = friendsButton;
        multiplayerFeaturedButton = featuredButton;
        addScreenWidget(screen, friendsButton);
        addScreenWidget(screen, joinCodeButton);
        addScreenWidget(screen, featuredButton);
    }

    private static void maybeShowNews(Minecraft client, Screen titleScreen) {
        SocialManager socialManager = FriendModServices.socialManager();
        String modVersion = FriendMod.modVersion();
        // The future may complete off the render thread, so client.execute moves the handling onto
        // the client thread before any screen is touched.
        FriendModServices.backendClient().getNews().thenAccept(posts -> client.execute(() -> {
            // Only the first post whose version string exactly equals the running mod version is
            // considered; if none matches, news is null and nothing opens.
            BackendClient.NewsResult news = posts.stream()
                .filter(post -> modVersion.equals(post.version()))
                .findFirst()
                .orElse(null);
            if (news == null || socialManager.hasSeenNews(news.id())) {
                return;
            }
            // The request can finish after the user has left the menu, so the news screen replaces
            // only a title screen, with the original title screen as its parent.
            if (!(MinecraftCompat.screen(client) instanceof TitleScreen)) {
                return;
            }
            MinecraftCompat.setScreen(client, new FriendModNewsScreen(titleScreen, news));
        }));
    }

    /**
     * Re-fetches from the network, whereas rebuildServerOverlays replays the lists last stored by
     * applyServerOverlays without any request.
     */
    public static void refreshServerOverlays(Minecraft client, JoinMultiplayerScreen screen) {
        refreshFriendWorlds(client, screen);
    }

    public static void rebuildServerOverlays(Minecraft client, JoinMultiplayerScreen screen) {
        SocialManager socialManager = FriendModServices.socialManager();
        applyServerOverlays(client, screen, socialManager.featuredServers(), socialManager.rememberedFriends());
    }

    private static void refreshFriendWorlds(Minecraft client, JoinMultiplayerScreen screen) {
        SocialManager socialManager = FriendModServices.socialManager();
        // A disabled category becomes an already-completed empty list, so thenCombine below still
        // fires once the enabled request finishes.
        CompletableFuture<List<BackendClient.FeaturedServerResult>> featuredFuture = socialManager.showFeaturedServers()
            ? FriendModServices.backendClient().getFeaturedServers()
            : CompletableFuture.<List<BackendClient.FeaturedServerResult>>completedFuture(List.of());
        CompletableFuture<List<BackendClient.FriendResult>> friendsFuture = socialManager.showFriendServers()
            ? socialManager.getFriends(client)
            : CompletableFuture.<List<BackendClient.FriendResult>>completedFuture(List.of());

        // thenCombine waits for both futures; exceptionally logs a failure in either fetch, while
        // errors during the later apply step are caught separately on the client thread.
        featuredFuture.thenCombine(friendsFuture, (featured, friends) -> {
            client.execute(() -> {
                try {
                    // Results are dropped if a different screen is now showing, so a stale
                    // response never rewrites another screen's list.
                    if (MinecraftCompat.screen(client) != screen) {
                        return;
                    }

                    applyServerOverlays(client, screen, featured, friends);
                } catch (RuntimeException exception) {
                    FriendMod.LOGGER.warn("Failed to apply featured or friend servers", exception);
                }
            });
            return null;
        }).exceptionally(throwable -> {
            FriendMod.LOGGER.warn("Failed to load featured or friend servers", throwable);
            return null;
        });
    }

    /**
     * Builds the list in three passes and uses renderedAddresses, keyed by normalized address, so
     * each address appears once. Example: with a featured server A, saved servers A and B, and
     * friends on B and C, the result is featured A, saved B renamed with the friend count, and a
     * synthetic C; the saved A is skipped as already rendered.
     */
    private static void applyServerOverlays(
        Minecraft client,
        JoinMultiplayerScreen screen,
        List<BackendClient.FeaturedServerResult> featuredServers,
        List<BackendClient.FriendResult> friends
    ) {
        SocialManager socialManager = FriendModServices.socialManager();
        // Both lists are stored before use so rebuildServerOverlays can later redraw without a new
        // request.
        socialManager.rememberFeaturedServers(featuredServers);
        socialManager.rememberFriends(friends);
        // Injection marks are cleared first so only entries created in this pass carry them.
        socialManager.clearInjectedFriends();
        socialManager.clearInjectedFeatured();
        ServerList combined = new ServerList(client);
        Set<String> renderedAddresses = new HashSet<>();
        for (BackendClient.FeaturedServerResult featured : socialManager.visibleFeaturedServers()) {
            ServerData featuredServer = new ServerData(featured.name(), featured.address(), ServerData.Type.OTHER);
            socialManager.markInjectedFeatured(featuredServer);
            combined.add(featuredServer, false);
            renderedAddresses.add(SocialManager.normalizeServerAddress(featured.address()));
        }

        // LinkedHashMap keeps the order friends were returned, which fixes the order of synthetic
        // entries. Friends whose addresses normalize to the same key share one list.
        Map<String, List<BackendClient.FriendResult>> friendsByAddress = new LinkedHashMap<>();
        for (BackendClient.FriendResult friend : friends) {
            String address = preferredJoinAddress(friend);
            // Only currentServerAddress counts as joinable, so a friend with just a world address
            // and no server address gets no entry here.
            if (address == null || address.isBlank()) {
                continue;
            }
            friendsByAddress
                .computeIfAbsent(SocialManager.normalizeServerAddress(address), ignored -> new ArrayList<>())
                .add(friend);
        }

        ServerList existing = screen.getServers();
        for (int index = 0; index < existing.size(); index++) {
            ServerData existingServer = existing.get(index);
            String normalizedAddress = SocialManager.normalizeServerAddress(existingServer.ip);
            // Featured entries are left out of the rebuilt list but still count as rendered
            if (socialManager.showFeaturedServers() && socialManager.isFeaturedJoinAddress(existingServer.ip)) {
                renderedAddresses.add(normalizedAddress);
                continue;
            }
            // A saved address already used by a featured entry or an earlier saved entry is
            // dropped, so the first occurrence wins.
            if (renderedAddresses.contains(normalizedAddress)) {
                continue;
            }
            List<BackendClient.FriendResult> matchingFriends = friendsByAddress.get(normalizedAddress);
            if (matchingFriends == null || matchingFriends.isEmpty()) {
                combined.add(existingServer, false);
                renderedAddresses.add(normalizedAddress);
                continue;
            }

            // The copy is renamed, leaving the ServerData object from the screen's own list
            // unchanged.
            ServerData decorated = copyServer(existingServer);
            decorated.name = decorateServerName(existingServer.name, matchingFriends);
            combined.add(decorated, false);
            renderedAddresses.add(normalizedAddress);
        }

        // Receives every normalized friend address found in this pass, before
        // isFriendOverlayHidden is consulted in the loop below.
        socialManager.expireHiddenFriendOverlays(friendsByAddress.keySet());

        // Synthetic entries are added only for friend addresses not already shown by a featured or
        // saved entry and not hidden by the user.
        for (Map.Entry<String, List<BackendClient.FriendResult>> entry : friendsByAddress.entrySet()) {
            if (renderedAddresses.contains(entry.getKey())
                || socialManager.isFriendOverlayHidden(entry.getKey())) {
                continue;
            }

            List<BackendClient.FriendResult> matchingFriends = entry.getValue();
            // Lists are created only when a friend is added, so index 0 always exists; the first
            // friend supplies both the address and the label.
            BackendClient.FriendResult firstFriend = matchingFriends.get(0);
            // The friend's raw address, not the normalized map key, becomes the entry's connect
            // address.
            String address = preferredJoinAddress(firstFriend);
            if (address == null || address.isBlank()) {
                continue;
            }

            String label = syntheticServerLabel(firstFriend, matchingFriends.size());
            ServerData overlay = new ServerData(label, address, ServerData.Type.OTHER);
            socialManager.markInjectedFriend(overlay);
            combined.add(overlay, false);
        }

        ((MultiplayerScreenAccessor) screen).friendmod$getServerListWidget().updateOnlineServers(combined);
    }

    /**
     * Example: three friends on a saved server named "Lobby" without world addresses give "Lobby
     * (3 Friends Playing)"; if every friend has a world address, world naming is used instead.
     */
    private static String decorateServerName(String baseName, List<BackendClient.FriendResult> matchingFriends) {
        if (isFriendWorld(matchingFriends)) {
            return decorateWorldName(baseName, matchingFriends);
        }
        int friendCount = matchingFriends.size();
        return baseName + " (" + friendCount + " " + (friendCount == 1 ? "Friend" : "Friends") + " Playing)";
    }

    /**
     * World entries prefer the host name, then the player name; server entries fall back from
     * server name to world host to player name. Example: world address set, null host, player
     * "Alex", two friends gives "Alex's World (2 Friends)".
     */
    private static String syntheticServerLabel(BackendClient.FriendResult friend, int friendCount) {
        if (friend.currentWorldAddress() != null && !friend.currentWorldAddress().isBlank()) {
            String hostName = friend.currentWorldHost();
            if (hostName == null || hostName.isBlank()) {
                hostName = friend.playerName();
            }
            if (friendCount <= 1) {
                return hostName + "'s World";
            }
            return hostName + "'s World (" + friendCount + " Friends)";
        }

        String baseName = friend.currentServerName();
        if (baseName == null || baseName.isBlank()) {
            baseName = friend.currentWorldHost();
        }
        if (baseName == null || baseName.isBlank()) {
            baseName = friend.playerName();
        }
        return baseName + " (" + friendCount + " " + (friendCount == 1 ? "Friend" : "Friends") + " Playing)";
    }

    /**
     * An empty list yields false, and a single friend without a world address makes the whole
     * group count as a server.
     */
    private static boolean isFriendWorld(List<BackendClient.FriendResult> matchingFriends) {
        return !matchingFriends.isEmpty() && matchingFriends.stream().allMatch(friend -> friend.currentWorldAddress() != null && !friend.currentWorldAddress().isBlank());
    }

    private static String decorateWorldName(String baseName, List<BackendClient.FriendResult> matchingFriends) {
        BackendClient.FriendResult firstFriend = matchingFriends.get(0);
        String hostName = firstFriend.currentWorldHost();
        if (hostName == null || hostName.isBlank()) {
            hostName = firstFriend.playerName();
        }
        if (matchingFriends.size() <= 1) {
            return hostName + "'s World";
        }
        return hostName + "'s World (" + matchingFriends.size() + " Friends)";
    }

    /**
     * Null and blank addresses both come back as null, so callers need only one check.
     */
    private static String preferredJoinAddress(BackendClient.FriendResult friend) {
        if (friend.currentServerAddress() != null && !friend.currentServerAddress().isBlank()) {
            return friend.currentServerAddress();
        }
        return null;
    }

    private static void addPauseMenuButton(Screen screen) {
        AbstractWidget friendModButton = Button.builder(Component.literal("FriendMod"), button -> MinecraftCompat.setScreen(Minecraft.getInstance(), new FriendModHomeScreen(screen)))
            .bounds(12, 12, 110, 20)
            .build();
        addScreenWidget(screen, friendModButton);
    }

    private static void addTitleMenuButton(Screen screen) {
        Button friendModButton = Button.builder(friendsButtonLabel(), button -> MinecraftCompat.setScreen(Minecraft.getInstance(), new FriendModSocialScreen(screen)))
            .bounds(12, 12, 100, 20)
            .build();
        titleFriendsButton = friendModButton;
        addScreenWidget(screen, friendModButton);
    }

    /**
     * Runs every tick; the null checks cover the time before the matching screen has first been
     * built.
     */
    private static void updateFriendsButtons() {
        Component label = friendsButtonLabel();
        if (titleFriendsButton != null) {
            titleFriendsButton.setMessage(label);
        }
        if (multiplayerFriendsButton != null) {
            multiplayerFriendsButton.setMessage(label);
        }
        if (multiplayerFeaturedButton != null) {
            multiplayerFeaturedButton.setMessage(FriendModServices.socialManager().featuredServerVisibilityButtonLabel());
        }
    }

    private static ServerData copyServer(ServerData source) {
        // The copy is always typed OTHER whatever the source type was, and the name and icon are
        // copied before the rest of the data.
        ServerData copy = new ServerData(source.name, source.ip, ServerData.Type.OTHER);
        copy.copyNameIconFrom(source);
        copy.copyFrom(source);
        return copy;
    }

    private static Component friendsButtonLabel() {
        // The "* Friends" form is also matched by isMenuFriendsButton, so the mod's own title
        // button is recognized either way.
        return Component.literal(FriendModServices.socialManager().hasFriendsButtonAttention() ? "* Friends" : "Friends");
    }

    private static void addScreenWidget(Screen screen, AbstractWidget widget) {
        ((ScreenAccessor) screen).friendmod$addDrawableChild(widget);
    }

    /**
     * Besides a FriendsButton, any button labeled Friends counts, including the title button this
     * class adds. On a pause screen it opens the home screen; on a title screen, the social
     * screen.
     */
    private static void hookMenuFriendsButtons(Screen screen) {
        if (!(screen instanceof TitleScreen) && !(screen instanceof PauseScreen)) {
            return;
        }

        Button.OnPress onPress = button -> MinecraftCompat.setScreen(
            Minecraft.getInstance(),
            screen instanceof PauseScreen ? new FriendModHomeScreen(screen) : new FriendModSocialScreen(screen)
        );

        for (GuiEventListener child : screen.children()) {
            if (!(child instanceof Button button) || !isMenuFriendsButton(button)) {
                continue;
            }

            // Forced active so the button can be pressed even if the screen built it disabled.
            button.active = true;
            replaceButtonPress(button, onPress);
        }
    }

    private static boolean isMenuFriendsButton(Button button) {
        if (button instanceof FriendsButton) {
            return true;
        }

        // Matching ignores case and surrounding spaces, so " friends " also qualifies.
        String message = button.getMessage().getString().trim();
        return "Friends".equalsIgnoreCase(message) || "* Friends".equalsIgnoreCase(message);
    }

    // Swaps the button's press handler through reflection, trying each matching field until one can be set
    private static void replaceButtonPress(Button button, Button.OnPress onPress) {
        // Walks from Button up its superclasses, stopping before Object; the first OnPress field
        // that accepts the value wins. If none does, the button keeps its old handler and nothing
        // is reported.
        for (Class<?> type = Button.class; type != null && type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (field.getType() != Button.OnPress.class) {
                    continue;
                }
                field.setAccessible(true);
                try {
                    field.set(button, onPress);
                    return;
                } catch (ReflectiveOperationException ignored) {
                }
            }
        }
    }
}
