/*
 * Keeps the client's social state in step with a backend and the local settings file. tick()
 * drives two polling loops: one pushes presence (status, current server, and optionally block
 * coordinates), and one fetches friend requests, friends, groups and every conversation to find
 * new incoming messages. Each loop is gated by a volatile in-flight flag and a next-attempt
 * timestamp, so at most one request chain of each kind runs, and a failure pushes the next try out
 * by a backoff. New messages mark a conversation unread and raise toasts on the game thread. The
 * remaining state covers server-list visibility: hidden and featured addresses, kept in
 * normalizeServerAddress form, and identity sets of injected ServerData objects. Each toggle
 * re-reads the properties file, changes one key and writes the file back.
 */
package px86.friendmod.service;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.network.chat.Component;

import px86.friendmod.FriendMod;
import px86.friendmod.client.FriendModSocialScreen;
import px86.friendmod.client.FriendNotificationToast;
import px86.friendmod.compat.MinecraftCompat;

/**
 * Fields touched by both the game thread and backend completion threads are either volatile or
 * guarded by synchronizing on the collection itself.
 */
public final class SocialManager {
    /**
     * Presence is resent after 15 s even when nothing has changed, as a keep-alive.
     */
    private static final long PRESENCE_REFRESH_MILLIS = 15_000L;
    /**
     * The shorter 2 s interval applies only while coordinates are being shared on a remote server,
     * so waypoints stay current.
     */
    private static final long PRESENCE_LOCATION_REFRESH_MILLIS = 2_000L;
    /**
     * After a failed presence chain, tick skips presence entirely until 60 s have passed.
     */
    private static final long PRESENCE_FAILURE_BACKOFF_MILLIS = 60_000L;
    /**
     * Chat and friend state is re-polled every 3 s, with a 15 s pause after a failed poll.
     */
    private static final long CHAT_REFRESH_MILLIS = 3_000L;
    private static final long CHAT_FAILURE_BACKOFF_MILLIS = 15_000L;
    private static final Path SETTINGS_PATH = FabricLoader.getInstance().getConfigDir().resolve("friendmod-social.properties");
    /**
     * Keys in the properties file; each save method rewrites one of them and leaves the others as
     * they were read.
     */
    private static final String PRESENCE_MODE_KEY = "presence_mode";
    private static final String SHOW_FRIEND_SERVERS_KEY = "show_friend_servers";
    private static final String HIDDEN_FRIEND_SERVERS_KEY = "hidden_friend_servers";
    private static final String SHOW_FEATURED_SERVERS_KEY = "show_featured_servers";
    private static final String HIDDEN_FEATURED_SERVERS_KEY = "hidden_featured_servers";
    private static final String LAST_SEEN_NEWS_ID_KEY = "last_seen_news_id";
    private static final String SHARE_FRIEND_WAYPOINTS_KEY = "share_friend_waypoints";

    private final BackendClient backendClient;

    /**
     * These last-presence values record what the backend last accepted. They are written only on
     * success, so a failed send still looks like a change on the next attempt. The empty initial
     * status differs from every status that resolveEffectiveStatus returns, which forces a send on
     * the first eligible tick.
     */
    private volatile String lastPresenceStatus = "";
    private volatile String lastPresenceServerName = null;
    private volatile String lastPresenceServerAddress = null;
    private volatile String lastPresenceWorldId = null;
    private volatile Integer lastPresenceBlockX = null;
    private volatile Integer lastPresenceBlockY = null;
    private volatile Integer lastPresenceBlockZ = null;
    private List<BackendClient.GroupResult> rememberedGroups;
    /**
     * The time of the last presence attempt, success or not; it drives the periodic refresh.
     */
    private volatile long lastPresenceAt;
    /**
     * Zero means no backoff is in effect; otherwise it holds the epoch millis before which
     * presence is not tried.
     */
    private volatile long nextPresenceAttemptAt;
    private volatile boolean presenceUpdateInFlight;
    private volatile long lastChatRefreshAt;
    private volatile long nextChatRefreshAttemptAt;
    private volatile boolean chatRefreshInFlight;
    /**
     * Maps a normalized friend name or group key to the id of the newest incoming message already
     * seen. It is the baseline collectNewIncomingMessages cuts from, and it is guarded by its own
     * monitor.
     */
    private final Map<String, String> lastIncomingMessageIdByFriend;
    /**
     * Normalized names or group keys with unseen incoming messages; this set's monitor also guards
     * the read in hasFriendsButtonAttention.
     */
    private final Set<String> unreadFriendNames;
    private volatile PresenceMode presenceMode;
    private volatile boolean showFriendServers;
    private volatile boolean showFeaturedServers;
    private volatile boolean shareFriendWaypoints;
    private volatile String lastSeenNewsId;
    /**
     * Hidden friend servers are persisted under HIDDEN_FRIEND_SERVERS_KEY. Hidden featured servers
     * are persisted too, and are cleared when the featured toggle is turned back on.
     */
    private final Set<String> hiddenFriendServers;
    private final Set<String> hiddenFeaturedServers;
    /**
     * Overlay hides live in memory only and are dropped by expireHiddenFriendOverlays once an
     * address is no longer active.
     */
    private final Set<String> hiddenFriendOverlayAddresses;
    /**
     * Normalized join address to featured entry; its monitor also guards reads and writes of the
     * featuredServers list.
     */
    private final Map<String, BackendClient.FeaturedServerResult> featuredServersByAddress;
    /**
     * Identity-based sets: a ServerData counts only if it is the same object that was marked, not
     * an equal copy.
     */
    private final Set<ServerData> injectedFeaturedServers;
    private final Set<ServerData> injectedFriendServers;
    private List<BackendClient.FeaturedServerResult> featuredServers;
    private List<BackendClient.FriendResult> rememberedFriends;
    private volatile int pendingFriendRequestCount;
    /**
     * False until one full poll of all conversations completes; before that,
     * handleConversationUpdate only seeds baselines and raises no unread marks or toasts.
     */
    private volatile boolean chatStateInitialized;

    /**
     * Settings are read once here; a missing or unreadable file leaves every toggle at its default
     * (presence AUTO, all three toggles on, no hidden servers).
     */
    public SocialManager(BackendClient backendClient) {
        this.backendClient = backendClient;
        this.lastIncomingMessageIdByFriend = new HashMap<>();
        this.unreadFriendNames = new HashSet<>();
        Properties settings = loadSettings();
        this.presenceMode = PresenceMode.fromStoredValue(settings.getProperty(PRESENCE_MODE_KEY));
        this.showFriendServers = loadShowFriendServers(settings);
        this.showFeaturedServers = loadShowFeaturedServers(settings);
        this.shareFriendWaypoints = loadShareFriendWaypoints(settings);
        this.lastSeenNewsId = settings.getProperty(LAST_SEEN_NEWS_ID_KEY, "");
        this.hiddenFriendServers = new HashSet<>(loadHiddenFriendServers(settings));
        this.hiddenFeaturedServers = new HashSet<>(loadHiddenFeaturedServers(settings));
        this.hiddenFriendOverlayAddresses = new HashSet<>();
        this.featuredServersByAddress = new HashMap<>();
        this.injectedFeaturedServers = Collections.newSetFromMap(new IdentityHashMap<>());
        this.injectedFriendServers = Collections.newSetFromMap(new IdentityHashMap<>());
        this.featuredServers = List.of();
        this.rememberedFriends = List.of();
        this.rememberedGroups = List.of();
    }

    /**
     * Runs both polling loops. It does nothing until a non-blank username is available.
     */
    public void tick(Minecraft client) {
        String local = resolvePlayerName(client);
        if (local == null) {
            return;
        }

        long now = System.currentTimeMillis();
        if (now >= nextPresenceAttemptAt) {
            // The status is resolved each tick, so AUTO follows window focus changes as they
            // happen.
            String desiredStatus = this.presenceMode.resolveEffectiveStatus(client);
            // An "offline" status (INVISIBLE mode) reports no server and, through shareWaypoints
            // below, no location.
            String currentServerName = "offline".equals(desiredStatus) ? null : normalizeServerValue(currentServerName(client));
            String currentServerAddress = "offline".equals(desiredStatus) ? null : normalizeServerValue(currentServerAddress(client));
            boolean shareWaypoints = this.shareFriendWaypoints && !"offline".equals(desiredStatus);
            String worldId = shareWaypoints ? currentWorldId(client) : null;
            // Coordinates are sent only when sharing is on, the status is not offline, a dimension
            // id resolved and a player entity exists; otherwise all three are null.
            Integer blockX = shareWaypoints && worldId != null && client.player != null ? client.player.getBlockX() : null;
            Integer blockY = shareWaypoints && worldId != null && client.player != null ? client.player.getBlockY() : null;
            Integer blockZ = shareWaypoints && worldId != null && client.player != null ? client.player.getBlockZ() : null;
            boolean locationChanged = !Objects.equals(worldId, this.lastPresenceWorldId)
                || !Objects.equals(blockX, this.lastPresenceBlockX)
                || !Objects.equals(blockY, this.lastPresenceBlockY)
                || !Objects.equals(blockZ, this.lastPresenceBlockZ);
            boolean serverChanged = !Objects.equals(currentServerName, this.lastPresenceServerName)
                || !Objects.equals(currentServerAddress, this.lastPresenceServerAddress);
            // Example: sharing on and connected to a remote server gives 2000 ms; singleplayer
            // (address null) or sharing off gives 15000 ms.
            long refreshAfter = shareWaypoints && currentServerAddress != null
                ? PRESENCE_LOCATION_REFRESH_MILLIS
                : PRESENCE_REFRESH_MILLIS;
            // Example: status unchanged, same server and block, lastPresenceAt 16 s ago,
            // refreshAfter 15 s, nothing in flight, so the update is sent. Moving one block sends
            // at once, because locationChanged is true.
            boolean shouldUpdatePresence = !this.presenceUpdateInFlight
                && (
                    !desiredStatus.equals(this.lastPresenceStatus)
                        || serverChanged
                        || locationChanged
                        || now - this.lastPresenceAt >= refreshAfter
                );
            if (shouldUpdatePresence) {
                // The attempt time is recorded before sending, so a failure still waits
                // refreshAfter unless something changes; the failure backoff also applies.
                this.lastPresenceAt = now;
                this.presenceUpdateInFlight = true;
                // These callbacks run on whichever thread completes the backend future, which is
                // why the fields they write are volatile.
                this.backendClient.ensureAuthenticated(client)
                    .thenCompose(auth -> this.backendClient.updatePresence(auth, desiredStatus, currentServerName, currentServerAddress, worldId, blockX, blockY, blockZ))
                    .thenRun(() -> {
                        this.lastPresenceStatus = desiredStatus;
                        this.lastPresenceServerName = currentServerName;
                        this.lastPresenceServerAddress = currentServerAddress;
                        this.lastPresenceWorldId = worldId;
                        this.lastPresenceBlockX = blockX;
                        this.lastPresenceBlockY = blockY;
                        this.lastPresenceBlockZ = blockZ;
                        // Success clears any earlier failure backoff.
                        this.nextPresenceAttemptAt = 0L;
                    })
                    .whenComplete((ignored, throwable) -> {
                        if (throwable != null) {
                            this.nextPresenceAttemptAt = System.currentTimeMillis() + PRESENCE_FAILURE_BACKOFF_MILLIS;
                        }
                        // The flag is cleared on both paths, so a failed chain does not block
                        // later attempts once the backoff ends.
                        this.presenceUpdateInFlight = false;
                    });
            }
        }

        // Before initialization the 3 s spacing is skipped, so the first poll reruns as soon as
        // the previous one finishes. A backoff after failure still applies.
        if (!this.chatRefreshInFlight && now >= this.nextChatRefreshAttemptAt && (now - this.lastChatRefreshAt >= CHAT_REFRESH_MILLIS || !this.chatStateInitialized)) {
            this.chatRefreshInFlight = true;
            this.lastChatRefreshAt = now;
            // The calls run strictly in order: requests, then friends, then groups, then all
            // conversations. A failure at any step skips the rest and leaves the previously
            // remembered lists in place.
            this.backendClient.ensureAuthenticated(client)
                .thenCompose(auth -> this.backendClient.getFriendRequests(auth)
                    .thenCompose(requests -> {
                        this.pendingFriendRequestCount = requests.size();
                        return this.backendClient.getFriends(auth)
                            .thenCompose(friends -> {
                                this.rememberFriends(friends);
                                return this.backendClient.getGroups(auth)
                                    .thenCompose(groups -> {
                                        this.rememberGroups(groups);
                                        return this.pollIncomingMessages(client, auth, friends, groups);
                                    });
                            });
                    }))
                .whenComplete((ignored, throwable) -> client.execute(() -> {
                    if (throwable != null) {
                        this.nextChatRefreshAttemptAt = System.currentTimeMillis() + CHAT_FAILURE_BACKOFF_MILLIS;
                    } else {
                        this.nextChatRefreshAttemptAt = 0L;
                    }
                    this.chatRefreshInFlight = false;
                }));
        }
    }

    /**
     * The public backend operations below each authenticate first and then chain one call; an
     * authentication failure completes the returned future exceptionally.
     */
    public CompletableFuture<BackendClient.AuthenticatedSession> ensureAuthenticated(Minecraft client) {
        return this.backendClient.ensureAuthenticated(client);
    }

    public CompletableFuture<List<BackendClient.FriendResult>> getFriends(Minecraft client) {
        return this.ensureAuthenticated(client).thenCompose(this.backendClient::getFriends);
    }

    public CompletableFuture<Void> unfriend(Minecraft client, String friendName) {
        return this.ensureAuthenticated(client).thenCompose(auth -> this.backendClient.unfriend(auth, friendName));
    }

    public CompletableFuture<BackendClient.FriendRequestResult> sendFriendRequest(Minecraft client, String friendName) {
        return this.ensureAuthenticated(client).thenCompose(auth -> this.backendClient.sendFriendRequest(auth, friendName));
    }

    public CompletableFuture<List<BackendClient.FriendRequestResult>> getFriendRequests(Minecraft client) {
        return this.ensureAuthenticated(client).thenCompose(this.backendClient::getFriendRequests);
    }

    public CompletableFuture<BackendClient.FriendRequestResult> respondToFriendRequest(Minecraft client, String requestId, boolean accept) {
        return this.ensureAuthenticated(client).thenCompose(auth -> this.backendClient.respondToFriendRequest(auth, requestId, accept));
    }

    public CompletableFuture<List<BackendClient.FriendWorldResult>> getFriendWorlds(Minecraft client) {
        return this.ensureAuthenticated(client).thenCompose(this.backendClient::getFriendWorlds);
    }

    public CompletableFuture<List<BackendClient.ChatMessageResult>> getChatMessages(Minecraft client, String friendName) {
        return this.ensureAuthenticated(client).thenCompose(auth -> this.backendClient.getChatMessages(auth, friendName));
    }

    /**
     * After a successful send the conversation is treated as read; a failed send leaves it unread.
     */
    public CompletableFuture<BackendClient.ChatMessageResult> sendChatMessage(Minecraft client, String friendName, String message) {
        return this.ensureAuthenticated(client)
            .thenCompose(auth -> this.backendClient.sendChatMessage(auth, friendName, message))
            .thenApply(result -> {
                this.markResponded(friendName);
                return result;
            });
    }

    public CompletableFuture<BackendClient.ChatMessageResult> sendWorldInvite(Minecraft client, String friendName, String sessionId) {
        return this.ensureAuthenticated(client)
            .thenCompose(auth -> this.backendClient.sendWorldInvite(auth, friendName, sessionId))
            .thenApply(result -> {
                this.markResponded(friendName);
                return result;
            });
    }

    public CompletableFuture<BackendClient.ChatMessageResult> sendServerInvite(Minecraft client, String friendName, String serverName, String serverAddress) {
        return this.ensureAuthenticated(client)
            .thenCompose(auth -> this.backendClient.sendServerInvite(auth, friendName, serverName, serverAddress))
            .thenApply(result -> {
                this.markResponded(friendName);
                return result;
            });
    }

    /**
     * Names are compared trimmed and lowercased, so "Alex " and "alex" clear the same entry.
     */
    public void markChatRead(String friendName) {
        synchronized (this.unreadFriendNames) {
            this.unreadFriendNames.remove(normalizeName(friendName));
        }
    }

    /**
     * Besides clearing the unread mark, this moves the baseline to the newest incoming message
     * shown, so the next poll does not treat those messages as new.
     */
    public void markConversationRead(String friendName, List<BackendClient.ChatMessageResult> messages) {
        String normalizedFriend = normalizeName(friendName);
        BackendClient.ChatMessageResult latestIncoming = latestIncomingMessage(friendName, messages);
        if (latestIncoming != null) {
            synchronized (this.lastIncomingMessageIdByFriend) {
                this.lastIncomingMessageIdByFriend.put(normalizedFriend, latestIncoming.messageId());
            }
        }
        synchronized (this.unreadFriendNames) {
            this.unreadFriendNames.remove(normalizedFriend);
        }
    }

    /**
     * Responding is handled the same as reading.
     */
    public void markResponded(String friendName) {
        this.markChatRead(friendName);
    }

    public boolean hasUnreadMessages(String friendName) {
        synchronized (this.unreadFriendNames) {
            return this.unreadFriendNames.contains(normalizeName(friendName));
        }
    }

    /**
     * Pending friend requests alone are enough to light the button, even with no unread chats.
     */
    public boolean hasFriendsButtonAttention() {
        synchronized (this.unreadFriendNames) {
            return this.pendingFriendRequestCount > 0 || !this.unreadFriendNames.isEmpty();
        }
    }

    public PresenceMode currentPresenceMode() {
        return this.presenceMode;
    }

    public Component presenceButtonLabel() {
        return Component.literal("Status: " + this.presenceMode.buttonLabel());
    }

    /**
     * Advances in declaration order and wraps: AUTO, ONLINE, AWAY, INVISIBLE, DO_NOT_DISTURB, then
     * AUTO. It returns the long label.
     */
    public String cyclePresenceMode() {
        PresenceMode[] modes = PresenceMode.values();
        PresenceMode nextMode = modes[(this.presenceMode.ordinal() + 1) % modes.length];
        this.presenceMode = nextMode;
        savePresenceMode(nextMode);
        // Clearing both timestamps drops any failure backoff and makes the next tick eligible to
        // send the new status at once.
        this.nextPresenceAttemptAt = 0L;
        this.lastPresenceAt = 0L;
        return nextMode.displayLabel();
    }

    /**
     * Null or blank ids count as unseen.
     */
    public boolean hasSeenNews(String newsId) {
        return newsId != null && !newsId.isBlank() && newsId.equals(this.lastSeenNewsId);
    }

    /**
     * Writes to disk only when the id actually changes.
     */
    public void markNewsSeen(String newsId) {
        if (newsId == null || newsId.isBlank() || newsId.equals(this.lastSeenNewsId)) {
            return;
        }
        this.lastSeenNewsId = newsId;
        saveLastSeenNewsId(newsId);
    }

    public boolean showFriendServers() {
        return this.showFriendServers;
    }

    public Component friendServerVisibilityButtonLabel() {
        return Component.literal("Show Friend Servers: " + (this.showFriendServers ? "On" : "Off"));
    }

    /**
     * The new value is saved to disk right away; the setter returns it for the button to show.
     */
    public boolean toggleShowFriendServers() {
        this.showFriendServers = !this.showFriendServers;
        saveShowFriendServers(this.showFriendServers);
        return this.showFriendServers;
    }

    /**
     * Addresses that normalize to empty are ignored, and the file is rewritten only when the
     * address was not already hidden.
     */
    public void hideDisplayedServer(String address) {
        String normalized = normalizeServerAddress(address);
        if (normalized.isEmpty()) {
            return;
        }
        synchronized (this.hiddenFriendServers) {
            if (this.hiddenFriendServers.add(normalized)) {
                saveHiddenFriendServers(this.hiddenFriendServers);
            }
        }
    }

    /**
     * Stores an immutable copy, so later changes to the caller's list are not seen; null becomes
     * an empty list.
     */
    public void rememberFriends(List<BackendClient.FriendResult> friends) {
        this.rememberedFriends = friends == null ? List.of() : List.copyOf(friends);
    }

    public List<BackendClient.FriendResult> rememberedFriends() {
        return this.rememberedFriends;
    }

    public void rememberGroups(List<BackendClient.GroupResult> groups) {
        this.rememberedGroups = groups == null ? List.of() : List.copyOf(groups);
    }

    public List<BackendClient.GroupResult> rememberedGroups() {
        return this.rememberedGroups;
    }

    public CompletableFuture<List<BackendClient.GroupResult>> getGroups(Minecraft client) {
        return this.ensureAuthenticated(client).thenCompose(this.backendClient::getGroups);
    }

    public CompletableFuture<BackendClient.GroupResult> createGroup(Minecraft client, String name, List<String> memberNames) {
        return this.ensureAuthenticated(client).thenCompose(auth -> this.backendClient.createGroup(auth, name, memberNames));
    }

    public CompletableFuture<BackendClient.GroupResult> addGroupMember(Minecraft client, String groupId, String playerName) {
        return this.ensureAuthenticated(client).thenCompose(auth -> this.backendClient.addGroupMember(auth, groupId, playerName));
    }

    public CompletableFuture<Void> leaveGroup(Minecraft client, String groupId) {
        return this.ensureAuthenticated(client).thenCompose(auth -> this.backendClient.leaveGroup(auth, groupId));
    }

    public CompletableFuture<List<BackendClient.ChatMessageResult>> getGroupMessages(Minecraft client, String groupId) {
        return this.ensureAuthenticated(client).thenCompose(auth -> this.backendClient.getGroupMessages(auth, groupId));
    }

    public CompletableFuture<BackendClient.ChatMessageResult> sendGroupMessage(Minecraft client, String groupId, String message) {
        return this.ensureAuthenticated(client).thenCompose(auth -> this.backendClient.sendGroupMessage(auth, groupId, message));
    }

    public CompletableFuture<BackendClient.ChatMessageResult> sendGroupWorldInvite(Minecraft client, String groupId, String sessionId) {
        return this.ensureAuthenticated(client).thenCompose(auth -> this.backendClient.sendGroupWorldInvite(auth, groupId, sessionId));
    }

    public CompletableFuture<BackendClient.ChatMessageResult> sendGroupServerInvite(Minecraft client, String groupId, String serverName, String serverAddress) {
        return this.ensureAuthenticated(client).thenCompose(auth -> this.backendClient.sendGroupServerInvite(auth, groupId, serverName, serverAddress));
    }

    /**
     * Null servers are ignored; marks persist until clearInjectedFriends.
     */
    public void markInjectedFriend(ServerData server) {
        if (server == null) {
            return;
        }
        synchronized (this.injectedFriendServers) {
            this.injectedFriendServers.add(server);
        }
    }

    public boolean isInjectedFriend(ServerData server) {
        if (server == null) {
            return false;
        }
        synchronized (this.injectedFriendServers) {
            return this.injectedFriendServers.contains(server);
        }
    }

    public void clearInjectedFriends() {
        synchronized (this.injectedFriendServers) {
            this.injectedFriendServers.clear();
        }
    }

    /**
     * The address is normalized before storing, so "Host" and "host:25565" hide the same overlay.
     */
    public void hideFriendOverlay(String address) {
        String normalized = normalizeServerAddress(address);
        if (normalized.isEmpty()) return;
        synchronized (this.hiddenFriendOverlayAddresses) {
            this.hiddenFriendOverlayAddresses.add(normalized);
        }
    }

    public boolean isFriendOverlayHidden(String address) {
        String normalized = normalizeServerAddress(address);
        if (normalized.isEmpty()) return false;
        synchronized (this.hiddenFriendOverlayAddresses) {
            return this.hiddenFriendOverlayAddresses.contains(normalized);
        }
    }

    /**
     * Entries are compared exactly as stored, so the caller's addresses must already be in
     * normalizeServerAddress form to keep an overlay hidden.
     */
    public void expireHiddenFriendOverlays(Set<String> activeFriendAddresses) {
        synchronized (this.hiddenFriendOverlayAddresses) {
            this.hiddenFriendOverlayAddresses.removeIf(address -> !activeFriendAddresses.contains(address));
        }
    }

    public boolean showFeaturedServers() {
        return this.showFeaturedServers;
    }

    public Component featuredServerVisibilityButtonLabel() {
        return Component.literal("Featured: " + (this.showFeaturedServers ? "On" : "Off"));
    }

    /**
     * Turning featured servers back on also un-hides every featured server and persists the
     * emptied list; turning them off keeps the hidden list.
     */
    public boolean toggleShowFeaturedServers() {
        this.showFeaturedServers = !this.showFeaturedServers;
        if (this.showFeaturedServers) {
            synchronized (this.hiddenFeaturedServers) {
                this.hiddenFeaturedServers.clear();
                saveHiddenFeaturedServers(this.hiddenFeaturedServers);
            }
        }
        saveShowFeaturedServers(this.showFeaturedServers);
        return this.showFeaturedServers;
    }

    public boolean shareFriendWaypoints() {
        return this.shareFriendWaypoints;
    }

    public Component friendWaypointButtonLabel() {
        return Component.literal("Share Waypoint: " + (this.shareFriendWaypoints ? "On" : "Off"));
    }

    /**
     * Forgetting the last location makes locationChanged true on the next tick, so the change
     * takes effect on the backend right away.
     */
    public boolean toggleShareFriendWaypoints() {
        this.shareFriendWaypoints = !this.shareFriendWaypoints;
        saveShareFriendWaypoints(this.shareFriendWaypoints);
        this.nextPresenceAttemptAt = 0L;
        this.lastPresenceAt = 0L;
        this.lastPresenceWorldId = null;
        this.lastPresenceBlockX = null;
        this.lastPresenceBlockY = null;
        this.lastPresenceBlockZ = null;
        return this.shareFriendWaypoints;
    }

    /**
     * Replaces the whole catalogue. Entries that are null or have a blank address are dropped. If
     * two entries normalize to the same address, both stay in the list but the map keeps the later
     * one.
     */
    public void rememberFeaturedServers(List<BackendClient.FeaturedServerResult> featuredServers) {
        List<BackendClient.FeaturedServerResult> visible = new ArrayList<>();
        synchronized (this.featuredServersByAddress) {
            this.featuredServersByAddress.clear();
            if (featuredServers != null) {
                for (BackendClient.FeaturedServerResult featured : featuredServers) {
                    if (featured == null || featured.address() == null || featured.address().isBlank()) {
                        continue;
                    }
                    visible.add(featured);
                    String joinAddress = normalizeServerAddress(featured.address());
                    if (!joinAddress.isEmpty()) {
                        this.featuredServersByAddress.put(joinAddress, featured);
                    }
                }
            }
            // The list and map are swapped under one lock, so featuredServers() never sees a list
            // that does not match the map.
            this.featuredServers = List.copyOf(visible);
        }
    }

    public List<BackendClient.FeaturedServerResult> featuredServers() {
        synchronized (this.featuredServersByAddress) {
            return this.featuredServers;
        }
    }

    /**
     * Returns a new list each call. An entry is shown only if neither its address nor its
     * visibleAddress is hidden.
     */
    public List<BackendClient.FeaturedServerResult> visibleFeaturedServers() {
        if (!this.showFeaturedServers) {
            return List.of();
        }
        List<BackendClient.FeaturedServerResult> visible = new ArrayList<>();
        for (BackendClient.FeaturedServerResult featured : this.featuredServers()) {
            if (!this.isFeaturedServerHidden(featured.address()) && !this.isFeaturedServerHidden(featured.visibleAddress())) {
                visible.add(featured);
            }
        }
        return visible;
    }

    /**
     * Both checks resolve through the normalized-address map, so any spelling that normalizes to a
     * known join address matches.
     */
    public boolean isFeaturedServer(String address) {
        return this.featuredServer(address) != null;
    }

    public boolean isFeaturedJoinAddress(String address) {
        return this.featuredServer(address) != null;
    }

    public boolean isInjectedFeatured(ServerData server) {
        if (server == null) {
            return false;
        }
        synchronized (this.injectedFeaturedServers) {
            return this.injectedFeaturedServers.contains(server);
        }
    }

    public void markInjectedFeatured(ServerData server) {
        if (server == null) {
            return;
        }
        synchronized (this.injectedFeaturedServers) {
            this.injectedFeaturedServers.add(server);
        }
    }

    public void clearInjectedFeatured() {
        synchronized (this.injectedFeaturedServers) {
            this.injectedFeaturedServers.clear();
        }
    }

    public BackendClient.FeaturedServerResult featuredServer(String address) {
        String normalized = normalizeServerAddress(address);
        if (normalized.isEmpty()) {
            return null;
        }
        synchronized (this.featuredServersByAddress) {
            return this.featuredServersByAddress.get(normalized);
        }
    }

    /**
     * Only ServerData objects marked by markInjectedFeatured qualify; their ip is then looked up
     * like any address.
     */
    public BackendClient.FeaturedServerResult featuredServer(ServerData server) {
        if (!this.isInjectedFeatured(server)) {
            return null;
        }
        return this.featuredServer(server.ip);
    }

    /**
     * Hides the given spelling, plus the entry's address and displayAddress when it is known, so a
     * later check by any of them matches. The file is rewritten only if at least one of them is
     * new.
     */
    public void hideFeaturedServer(String address) {
        BackendClient.FeaturedServerResult featured = this.featuredServer(address);
        synchronized (this.hiddenFeaturedServers) {
            boolean changed = this.hiddenFeaturedServers.add(normalizeServerAddress(address));
            if (featured != null) {
                changed = this.hiddenFeaturedServers.add(normalizeServerAddress(featured.address())) || changed;
                changed = this.hiddenFeaturedServers.add(normalizeServerAddress(featured.displayAddress())) || changed;
            }
            if (changed) {
                saveHiddenFeaturedServers(this.hiddenFeaturedServers);
            }
        }
    }

    /**
     * Matches the given address directly first, then through the featured entry's other addresses.
     */
    public boolean isFeaturedServerHidden(String address) {
        String normalized = normalizeServerAddress(address);
        if (normalized.isEmpty()) {
            return false;
        }
        synchronized (this.hiddenFeaturedServers) {
            if (this.hiddenFeaturedServers.contains(normalized)) {
                return true;
            }
        }
        // The hidden-set lock is released before this lookup, so the two monitors are never held
        // together here.
        BackendClient.FeaturedServerResult featured = this.featuredServer(address);
        if (featured == null) {
            return false;
        }
        synchronized (this.hiddenFeaturedServers) {
            return this.hiddenFeaturedServers.contains(normalizeServerAddress(featured.address()))
                || this.hiddenFeaturedServers.contains(normalizeServerAddress(featured.displayAddress()));
        }
    }

    /**
     * Only the persisted friend-server hide list is consulted, not the in-memory overlay hides.
     */
    public boolean isDisplayedServerHidden(String address) {
        String normalized = normalizeServerAddress(address);
        if (normalized.isEmpty()) {
            return false;
        }
        synchronized (this.hiddenFriendServers) {
            return this.hiddenFriendServers.contains(normalized);
        }
    }

    public static String normalizeServerAddress(String value) {
        if (value == null) {
            return "";
        }
        String trimmed = value.trim();
        if (trimmed.isEmpty()) {
            return "";
        }

        try {
            java.net.URI uri = trimmed.contains("://") ? java.net.URI.create(trimmed) : java.net.URI.create("tcp://" + trimmed);
            String host = uri.getHost();
            int port = uri.getPort();
            // When URI finds no host, or parsing throws, the trimmed lowercase text is used as is,
            // without the default port.
            if (host == null || host.isBlank()) {
                return trimmed.toLowerCase();
            }
            return host.toLowerCase() + ":" + (port > 0 ? port : 25565);
        } catch (IllegalArgumentException exception) {
            return trimmed.toLowerCase();
        }
    }

    /**
     * Null for a missing client or user or a blank name; tick treats null as not ready.
     */
    public String resolvePlayerName(Minecraft client) {
        if (client == null || client.getUser() == null) {
            return null;
        }
        String username = client.getUser().getName();
        return username == null || username.isBlank() ? null : username;
    }

    /**
     * Only remote servers count, through currentServer, and a blank name becomes null.
     */
    private static String currentServerName(Minecraft client) {
        ServerData server = currentServer(client);
        if (server == null || server.name == null || server.name.isBlank()) {
            return null;
        }
        return server.name;
    }

    private static String currentServerAddress(Minecraft client) {
        ServerData server = currentServer(client);
        if (server == null || server.ip == null || server.ip.isBlank()) {
            return null;
        }
        return server.ip;
    }

    /**
     * Any runtime failure in the compat lookup yields null, which also disables coordinate sharing
     * for that tick.
     */
    private static String currentWorldId(Minecraft client) {
        if (client == null || client.level == null) {
            return null;
        }
        try {
            return normalizeServerValue(MinecraftCompat.dimensionId(client));
        } catch (RuntimeException exception) {
            return null;
        }
    }

    /**
     * Null in singleplayer, so an integrated server is never reported as a server.
     */
    private static ServerData currentServer(Minecraft client) {
        if (client == null || client.level == null || client.isLocalServer()) {
            return null;
        }
        return client.getCurrentServer();
    }

    /**
     * Collapses blank strings to null, so "" and null compare equal in the change checks.
     */
    private static String normalizeServerValue(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * Fetches every friend and group conversation at once. The returned future completes after all
     * of them, and only then does chatStateInitialized become true. If any fetch fails, allOf
     * fails, initialization stays false, and the next poll seeds again.
     */
    private CompletableFuture<Void> pollIncomingMessages(
        Minecraft client,
        BackendClient.AuthenticatedSession auth,
        List<BackendClient.FriendResult> friends,
        List<BackendClient.GroupResult> groups
    ) {
        List<CompletableFuture<Void>> tasks = new ArrayList<>();
        for (BackendClient.FriendResult friend : friends) {
            tasks.add(this.backendClient.getChatMessages(auth, friend.playerName())
                .thenAccept(messages -> this.handleConversationUpdate(client, friend.playerName(), messages)));
        }
        for (BackendClient.GroupResult group : groups) {
            tasks.add(this.backendClient.getGroupMessages(auth, group.groupId())
                .thenAccept(messages -> this.handleConversationUpdate(client, groupConversationKey(group.groupId()), messages)));
        }
        // With no friends and no groups there is nothing to seed, so initialization completes at
        // once.
        if (tasks.isEmpty()) {
            this.chatStateInitialized = true;
            return CompletableFuture.completedFuture(null);
        }
        return CompletableFuture.allOf(tasks.toArray(CompletableFuture[]::new))
            .thenRun(() -> this.chatStateInitialized = true);
    }

    /**
     * The "group:" prefix keeps group keys apart from player names in the shared maps;
     * isIncomingMessage tests for it with groupConversationKey("").
     */
    public static String groupConversationKey(String groupId) {
        return "group:" + groupId;
    }

    /**
     * Runs on the backend completion thread. The baseline is updated before the initialization
     * check, so the first full poll records each conversation's newest incoming id without
     * notifying.
     */
    private void handleConversationUpdate(Minecraft client, String friendName, List<BackendClient.ChatMessageResult> messages) {
        BackendClient.ChatMessageResult latestIncoming = latestIncomingMessage(friendName, messages);
        if (latestIncoming == null) {
            return;
        }
        String normalizedFriend = normalizeName(friendName);
        String previousMessageId;
        // put returns the previous baseline, which decides below which messages count as new.
        synchronized (this.lastIncomingMessageIdByFriend) {
            previousMessageId = this.lastIncomingMessageIdByFriend.put(normalizedFriend, latestIncoming.messageId());
        }
        if (!this.chatStateInitialized) {
            return;
        }
        // Example: the earlier baseline was "b" and incoming ids are a, b, c, so only c is new; if
        // the baseline was already c, nothing is new and no UI work is queued.
        List<BackendClient.ChatMessageResult> newIncomingMessages = collectNewIncomingMessages(friendName, messages, previousMessageId);
        if (newIncomingMessages.isEmpty()) {
            return;
        }
        // Screen checks and toasts must happen on the game thread.
        client.execute(() -> {
            try {
                // A conversation already open on the social screen is marked read instead of
                // unread.
                if (isViewingFriendConversation(currentScreenOrNull(client), friendName)) {
                    this.markChatRead(friendName);
                    return;
                }
                synchronized (this.unreadFriendNames) {
                    this.unreadFriendNames.add(normalizedFriend);
                }
                // Do Not Disturb still records the unread mark but suppresses the toasts.
                if (this.presenceMode == PresenceMode.DO_NOT_DISTURB) {
                    return;
                }

                for (BackendClient.ChatMessageResult newIncomingMessage : newIncomingMessages) {
                    showIncomingMessageToast(client, newIncomingMessage.fromPlayerName(), newIncomingMessage);
                }
            } catch (RuntimeException exception) {
                FriendMod.LOGGER.warn("Failed to show incoming chat notification", exception);
            }
        });
    }

    /**
     * Treats the last matching element as the newest, scanning backwards. It returns null when no
     * message in the list is incoming.
     */
    private BackendClient.ChatMessageResult latestIncomingMessage(String friendName, List<BackendClient.ChatMessageResult> messages) {
        for (int index = messages.size() - 1; index >= 0; index--) {
            BackendClient.ChatMessageResult message = messages.get(index);
            if (isIncomingMessage(friendName, message)) {
                return message;
            }
        }
        return null;
    }

    /**
     * Returns the incoming messages after previousMessageId, in list order.
     */
    private List<BackendClient.ChatMessageResult> collectNewIncomingMessages(
        String friendName,
        List<BackendClient.ChatMessageResult> messages,
        String previousMessageId
    ) {
        List<BackendClient.ChatMessageResult> incomingMessages = new ArrayList<>();
        for (BackendClient.ChatMessageResult message : messages) {
            if (isIncomingMessage(friendName, message)) {
                incomingMessages.add(message);
            }
        }
        if (incomingMessages.isEmpty()) {
            return List.of();
        }
        // With no baseline yet, every incoming message counts as new.
        if (previousMessageId == null || previousMessageId.isBlank()) {
            return incomingMessages;
        }

        // Example: incoming ids x, y, z and baseline y returns [z]; baseline z returns empty.
        for (int index = 0; index < incomingMessages.size(); index++) {
            if (previousMessageId.equals(incomingMessages.get(index).messageId())) {
                if (index + 1 >= incomingMessages.size()) {
                    return List.of();
                }
                return incomingMessages.subList(index + 1, incomingMessages.size());
            }
        }

        // If the baseline is not among the returned messages, nothing is treated as new, so a long
        // gap raises no toasts.
        return List.of();
    }

    // In a group anyone but the local player is incoming; in a friend's conversation only that friend.
    private boolean isIncomingMessage(String conversationKey, BackendClient.ChatMessageResult message) {
        // Group senders are compared with the local username, case-insensitively.
        if (conversationKey.startsWith(groupConversationKey(""))) {
            return !message.fromPlayerName().equalsIgnoreCase(resolvePlayerName(Minecraft.getInstance()));
        }
        // For a friend key, only messages from that player count, matched case-insensitively.
        return message.fromPlayerName().equalsIgnoreCase(conversationKey);
    }

    private static Screen currentScreenOrNull(Minecraft client) {
        try {
            return MinecraftCompat.screen(client);
        } catch (RuntimeException exception) {
            FriendMod.LOGGER.warn("Failed to resolve current screen for chat notifications", exception);
            return null;
        }
    }

    /**
     * Only the social screen is checked; the viewed name is compared case-insensitively.
     */
    private static boolean isViewingFriendConversation(Screen screen, String friendName) {
        if (screen instanceof FriendModSocialScreen socialScreen) {
            String viewedFriend = socialScreen.viewedFriendName();
            return viewedFriend != null && viewedFriend.equalsIgnoreCase(friendName);
        }
        return false;
    }

    /**
     * An invite always shows a fixed preview. Other text has its newlines turned into spaces and
     * is trimmed; a null message shows an empty preview.
     */
    private static void showIncomingMessageToast(Minecraft client, String friendName, BackendClient.ChatMessageResult message) {
        String preview;
        if (message.invite() != null) {
            preview = friendName + " invited you";
        } else {
            preview = message.message() == null ? "" : message.message().replace('\n', ' ').trim();
        }
        // Example: a 100-character preview becomes its first 77 characters plus "...", 80 in all.
        if (preview.length() > 80) {
            preview = preview.substring(0, 77) + "...";
        }
        MinecraftCompat.toastManager(client).addToast(new FriendNotificationToast(Component.literal(friendName), Component.literal(preview)));
    }

    /**
     * Null becomes "", so it never matches a real name.
     */
    private static String normalizeName(String value) {
        return value == null ? "" : value.trim().toLowerCase();
    }

    /**
     * A missing file or a read error yields empty properties, so the defaults apply and nothing is
     * logged.
     */
    private static Properties loadSettings() {
        Properties properties = new Properties();
        if (!Files.exists(SETTINGS_PATH)) {
            return properties;
        }

        try (InputStream input = Files.newInputStream(SETTINGS_PATH)) {
            properties.load(input);
            return properties;
        } catch (IOException exception) {
            return new Properties();
        }
    }

    /**
     * A missing or blank value means on. Any other text is parsed with Boolean.parseBoolean, so
     * only "true" in any case means on and typos mean off. The next two loaders follow the same
     * rule.
     */
    private static boolean loadShowFriendServers(Properties properties) {
        String value = properties.getProperty(SHOW_FRIEND_SERVERS_KEY);
        if (value == null || value.isBlank()) {
            return true;
        }
        return Boolean.parseBoolean(value);
    }

    private static boolean loadShowFeaturedServers(Properties properties) {
        String value = properties.getProperty(SHOW_FEATURED_SERVERS_KEY);
        if (value == null || value.isBlank()) {
            return true;
        }
        return Boolean.parseBoolean(value);
    }

    private static boolean loadShareFriendWaypoints(Properties properties) {
        String value = properties.getProperty(SHARE_FRIEND_WAYPOINTS_KEY);
        if (value == null || value.isBlank()) {
            return true;
        }
        return Boolean.parseBoolean(value);
    }

    private static Set<String> loadHiddenFeaturedServers(Properties properties) {
        return loadAddressSet(properties.getProperty(HIDDEN_FEATURED_SERVERS_KEY, ""));
    }

    private static Set<String> loadHiddenFriendServers(Properties properties) {
        return loadAddressSet(properties.getProperty(HIDDEN_FRIEND_SERVERS_KEY, ""));
    }

    /**
     * Parses a comma-separated list into normalized addresses. Example: "A, b:1," gives
     * {"a:25565", "b:1"}; empty parts are dropped.
     */
    private static Set<String> loadAddressSet(String value) {
        Set<String> addresses = new HashSet<>();
        if (value == null || value.isBlank()) {
            return addresses;
        }

        for (String part : value.split(",")) {
            String normalized = normalizeServerAddress(part);
            if (!normalized.isEmpty()) {
                addresses.add(normalized);
            }
        }

        return addresses;
    }

    /**
     * Each save re-reads the file first, so keys written elsewhere survive; only the one key
     * changes.
     */
    private static void savePresenceMode(PresenceMode mode) {
        Properties properties = loadSettings();
        properties.setProperty(PRESENCE_MODE_KEY, mode.name());
        saveSettings(properties);
    }

    private static void saveShowFriendServers(boolean showFriendServers) {
        Properties properties = loadSettings();
        properties.setProperty(SHOW_FRIEND_SERVERS_KEY, Boolean.toString(showFriendServers));
        saveSettings(properties);
    }

    private static void saveHiddenFriendServers(Set<String> hiddenFriendServers) {
        Properties properties = loadSettings();
        properties.setProperty(HIDDEN_FRIEND_SERVERS_KEY, String.join(",", hiddenFriendServers));
        saveSettings(properties);
    }

    private static void saveLastSeenNewsId(String newsId) {
        Properties properties = loadSettings();
        properties.setProperty(LAST_SEEN_NEWS_ID_KEY, newsId);
        saveSettings(properties);
    }

    private static void saveShowFeaturedServers(boolean showFeaturedServers) {
        Properties properties = loadSettings();
        properties.setProperty(SHOW_FEATURED_SERVERS_KEY, Boolean.toString(showFeaturedServers));
        saveSettings(properties);
    }

    private static void saveShareFriendWaypoints(boolean shareFriendWaypoints) {
        Properties properties = loadSettings();
        properties.setProperty(SHARE_FRIEND_WAYPOINTS_KEY, Boolean.toString(shareFriendWaypoints));
        saveSettings(properties);
    }

    private static void saveHiddenFeaturedServers(Set<String> hiddenFeaturedServers) {
        Properties properties = loadSettings();
        properties.setProperty(HIDDEN_FEATURED_SERVERS_KEY, String.join(",", hiddenFeaturedServers));
        saveSettings(properties);
    }

    /**
     * Creates the config directory if needed. Write failures are logged rather than thrown, so the
     * in-memory setting stays changed even when the file does not.
     */
    private static void saveSettings(Properties properties) {
        try {
            Files.createDirectories(SETTINGS_PATH.getParent());
            try (OutputStream output = Files.newOutputStream(SETTINGS_PATH)) {
                properties.store(output, "FriendMod social settings");
            }
        } catch (IOException exception) {
            FriendMod.LOGGER.warn("Failed to save FriendMod social settings", exception);
        }
    }

    /**
     * Declaration order is the order cyclePresenceMode steps through, and constants are stored by
     * name().
     */
    public enum PresenceMode {
        AUTO("Auto", "Auto"),
        ONLINE("Online", "Online"),
        AWAY("Away", "Away"),
        INVISIBLE("Invisible", "Invisible"),
        DO_NOT_DISTURB("DND", "Do Not Disturb");

        private final String buttonLabel;
        private final String displayLabel;

        PresenceMode(String buttonLabel, String displayLabel) {
            this.buttonLabel = buttonLabel;
            this.displayLabel = displayLabel;
        }

        public String buttonLabel() {
            return this.buttonLabel;
        }

        public String displayLabel() {
            return this.displayLabel;
        }

        /**
         * Input is trimmed and uppercased before valueOf, so "do_not_disturb" maps to
         * DO_NOT_DISTURB. Null, blank or unknown values fall back to AUTO.
         */
        private static PresenceMode fromStoredValue(String value) {
            if (value == null || value.isBlank()) {
                return AUTO;
            }
            try {
                return PresenceMode.valueOf(value.trim().toUpperCase());
            } catch (IllegalArgumentException exception) {
                return AUTO;
            }
        }

        /**
         * Maps the mode to the status string sent to the backend. INVISIBLE reports "offline",
         * which tick also treats as "send no server or location".
         */
        private String resolveEffectiveStatus(Minecraft client) {
            return switch (this) {
                // AUTO reports "away" whenever the game window is not focused or the client is
                // null.
                case AUTO -> client != null && client.isWindowActive() ? "online" : "away";
                case ONLINE -> "online";
                case AWAY -> "away";
                case INVISIBLE -> "offline";
                case DO_NOT_DISTURB -> "do_not_disturb";
            };
        }
    }
}
