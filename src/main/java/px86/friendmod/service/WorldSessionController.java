/*
 * Runs both sides of playing with friends through a backend and a relay. Hosting opens the
 * singleplayer world to LAN, creates a backend session, shows and copies the join code, then
 * starts a worker thread that sends heartbeats and keeps up to four relay tunnels bridged to the
 * LAN port. Joining either looks up a join code or uses a session id, gets a relay host, port and
 * guest token, starts a local bridge and points the multiplayer screen at it. The server flow
 * skips the backend and connects straight to an address. The controller holds at most one hosted
 * session and one guest bridge, and it closes the old one before a new one is stored.
 */
package px86.friendmod.service;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CompletionException;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.Component;

import px86.friendmod.compat.MinecraftCompat;

public final class WorldSessionController {
    /**
     * Finds the first standalone run of exactly three digits, e.g. "HTTP 503 Service Unavailable"
     * gives 503; the word boundaries stop a match inside a longer number such as 12345.
     */
    private static final Pattern HTTP_STATUS_PATTERN = Pattern.compile("\\b(\\d{3})\\b");

    private final BackendClient backendClient;

    /**
     * Null when not hosting; stopHostedSession clears it and activeInvite reads it.
     */
    private HostedWorldSession activeHostedSession;
    /**
     * The last guest bridge started; it is closed before a new one opens and when a connect
     * attempt fails.
     */
    private RelayStreamBridge.GuestBridge activeGuestBridge;

    public WorldSessionController(BackendClient backendClient) {
        this.backendClient = backendClient;
    }

    /**
     * The checks run in order and the first failure ends the flow with a message. onJoinCode first
     * gets "" so that an old code is cleared before the new one arrives.
     */
    public void beginHostFlow(Minecraft client, Consumer<String> onStatus, Consumer<String> onJoinCode) {
        if (client == null || client.player == null) {
            onStatus.accept("Load a singleplayer world before hosting.");
            return;
        }
        if (!client.isLocalServer()) {
            onStatus.accept("Host flow is only available from a local singleplayer world.");
            return;
        }

        IntegratedServer integratedServer = client.getSingleplayerServer();
        if (integratedServer == null) {
            onStatus.accept("Integrated server is not available.");
            return;
        }

        final int lanPort;
        try {
            // The returned port is the one the integrated server listens on, and every host tunnel
            // forwards relay traffic to it.
            lanPort = LocalLanSupport.ensureLanOpen(client, integratedServer);
        } catch (IOException exception) {
            onStatus.accept("Failed to open the LAN port: " + exception.getMessage());
            return;
        }

        // Removes any earlier session's voice relay, tunnels and backend session before a new one
        // is requested.
        stopHostedSession();
        onJoinCode.accept("");
        onStatus.accept("Opening your world...");

        BackendClient.SessionIdentity auth;
        try {
            // Auth is read before the request so that the player name is on hand in the callback;
            // a missing login surfaces its exception message as is.
            auth = backendClient.requireSessionAuth(client);
        } catch (IllegalStateException exception) {
            onStatus.accept(exception.getMessage());
            return;
        }

        // The future may complete on another thread, so client.execute moves the handling onto the
        // client thread before UI and fields are touched.
        backendClient.createSession(client).whenComplete((result, throwable) -> client.execute(() -> {
            if (throwable != null) {
                onStatus.accept(formatError("create session", throwable));
                return;
            }

            String joinCode = result.joinCode();
            MinecraftCompat.setClipboard(client, joinCode);
            MinecraftCompat.sendSystemMessage(client, Component.literal("FriendMod code: " + joinCode));
            onJoinCode.accept(joinCode);

            // Stops again in case another host request finished while this one was in flight, so
            // only one worker runs.
            stopHostedSession();
            activeHostedSession = new HostedWorldSession(
                backendClient,
                client,
                result.sessionId(),
                result.joinCode(),
                auth.playerName(),
                lanPort,
                status -> client.execute(() -> onStatus.accept(status))
            );
            activeHostedSession.start(result);
            FriendModServices.voiceRelayController().activate(client, result.sessionId(), result.relayHost(), result.relayPort());
            // A null relay port means no relay has been assigned yet; the worker keeps polling
            // until it gets one.
            if (result.relayPort() == null) {
                onStatus.accept("Share code " + joinCode + ". Getting everything ready.");
            } else {
                onStatus.accept("Share code " + joinCode + ". Your world is ready.");
            }
        }));
    }

    /**
     * Once the client no longer has a local world, for example after quitting to the title screen,
     * the hosted session is stopped so that its tunnels and backend session don't outlive the
     * world.
     */
    public void tick(Minecraft client) {
        if (activeHostedSession == null) {
            return;
        }

        if (client == null || client.level == null || !client.isLocalServer() || client.getSingleplayerServer() == null) {
            stopHostedSession();
        }
    }

    public void beginJoinFlow(Minecraft client, String joinCode, Consumer<String> onStatus) {
        if (client == null) {
            onStatus.accept("Minecraft client is not ready.");
            return;
        }
        if (client.level != null) {
            onStatus.accept("Leave your current world before joining a friend.");
            return;
        }

        // " ab12cd " becomes "AB12CD" and passes the length check; null becomes "" and is
        // rejected.
        String normalizedJoinCode = joinCode == null ? "" : joinCode.trim().toUpperCase();
        if (normalizedJoinCode.length() != 6) {
            onStatus.accept("Enter a 6-character join code.");
            return;
        }

        onStatus.accept("Looking up session...");
        // An exception thrown inside thenCompose completes the chain exceptionally, wrapped in a
        // CompletionException. formatError unwraps it, and because "not ready yet" has no
        // three-digit code the user sees "Error joining world: Error".
        backendClient.lookupSession(normalizedJoinCode)
            .thenCompose(result -> {
                if (!result.hostConnected()) {
                    throw new IllegalStateException("That host is not ready yet.");
                }
                return backendClient.joinSession(client, result.sessionId());
            })
            .whenComplete((result, throwable) -> client.execute(() -> {
                if (throwable != null) {
                    onStatus.accept(formatError("look up session", throwable));
                    return;
                }

                // The result here comes from joinSession, so it carries the host name used in the
                // status text.
                connectThroughGuestBridge(client, result, result.hostPlayerName(), onStatus);
            }));
    }

    /**
     * Joins by session id without a code lookup; hostPlayerName is used only in status messages.
     */
    public void beginJoinFriendFlow(Minecraft client, String sessionId, String hostPlayerName, Consumer<String> onStatus) {
        if (client == null) {
            onStatus.accept("Minecraft client is not ready.");
            return;
        }
        if (client.level != null) {
            onStatus.accept("Leave your current world before joining a friend.");
            return;
        }
        if (sessionId == null || sessionId.isBlank()) {
            onStatus.accept("That friend is unavailable right now.");
            return;
        }

        onStatus.accept("Joining " + hostPlayerName + "...");
        backendClient.joinSession(client, sessionId)
            .whenComplete((result, throwable) -> client.execute(() -> {
                if (throwable != null) {
                    onStatus.accept(formatError("join friend", throwable));
                    return;
                }

                connectThroughGuestBridge(client, result, hostPlayerName, onStatus);
            }));
    }

    /**
     * No backend or relay is involved. A blank name falls back to "Friend Server" for the entry
     * and to "server" in the status text.
     */
    public void beginJoinServerFlow(Minecraft client, String serverName, String serverAddress, Consumer<String> onStatus) {
        if (client == null) {
            onStatus.accept("Minecraft client is not ready.");
            return;
        }
        if (client.level != null) {
            onStatus.accept("Leave your current world before joining a friend.");
            return;
        }
        if (serverAddress == null || serverAddress.isBlank()) {
            onStatus.accept("That friend is unavailable right now.");
            return;
        }

        ServerData target = new ServerData(
            serverName == null || serverName.isBlank() ? "Friend Server" : serverName,
            serverAddress,
            ServerData.Type.OTHER
        );

        // The join is queued through client.execute, so it runs after the connecting screen has
        // been set.
        JoinMultiplayerScreen connectingScreen = new JoinMultiplayerScreen(new TitleScreen());
        MinecraftCompat.setScreen(client, connectingScreen);
        client.execute(() -> MinecraftCompat.joinServer(connectingScreen, target));
        onStatus.accept("Joining " + (serverName == null || serverName.isBlank() ? "server" : serverName) + "...");
    }

    /**
     * Returns null when not hosting; otherwise it builds a new snapshot of the session id, code
     * and host name.
     */
    public ActiveInvite activeInvite() {
        if (activeHostedSession == null) {
            return null;
        }
        return new ActiveInvite(activeHostedSession.sessionId, activeHostedSession.joinCode, activeHostedSession.playerName);
    }

    /**
     * The voice relay is deactivated and the tunnels and worker are stopped first. The backend
     * close is then fired without waiting, and exceptionally swallows its failure so it never
     * reaches the caller. The field is cleared last.
     */
    private void stopHostedSession() {
        if (activeHostedSession != null) {
            FriendModServices.voiceRelayController().deactivate(activeHostedSession.sessionId);
            activeHostedSession.stop();
            backendClient.closeSession(activeHostedSession.client, activeHostedSession.sessionId)
                .exceptionally(ignored -> null);
            activeHostedSession = null;
        }
    }

    private void connectThroughGuestBridge(Minecraft client, BackendClient.JoinSessionResult result, String hostPlayerName, Consumer<String> onStatus) {
        // The relay host, port and guest token must all be present, or no bridge is started.
        if (result.relayHost() == null || result.relayHost().isBlank() || result.relayPort() == null || result.guestToken() == null || result.guestToken().isBlank()) {
            onStatus.accept("That world is unavailable right now.");
            return;
        }

        // Only one local guest listener exists at a time.
        closeGuestBridge();
        try {
            RelayStreamBridge.GuestBridge bridge = RelayStreamBridge.startGuestBridge(
                result.relayHost(),
                result.relayPort(),
                result.guestToken()
            );
            // Stored before connecting so that a later join or a failure can close it.
            activeGuestBridge = bridge;

            // The game connects to the local end of the relay bridge.
            ServerData target = new ServerData(
                "FriendMod Relay",
                "127.0.0.1:" + bridge.localPort(),
                ServerData.Type.OTHER
            );

            JoinMultiplayerScreen connectingScreen = new JoinMultiplayerScreen(new TitleScreen());
            MinecraftCompat.setScreen(client, connectingScreen);
            client.execute(() -> MinecraftCompat.joinServer(connectingScreen, target));
            onStatus.accept("Joining " + hostPlayerName + "...");
        } catch (IOException exception) {
            closeGuestBridge();
            onStatus.accept("Error joining world: Error");
        }
    }

    private void closeGuestBridge() {
        if (activeGuestBridge != null) {
            activeGuestBridge.close();
            activeGuestBridge = null;
        }
    }

    /**
     * Unwraps one level of CompletionException, the form futures use to deliver failures. For
     * example, "create session" with the message "Server returned 409" gives "Error hosting world:
     * Error 409". With no digits it gives "Error hosting world: Error". An unknown action is used
     * as its own label.
     */
    private static String formatError(String action, Throwable throwable) {
        Throwable root = throwable instanceof CompletionException && throwable.getCause() != null
            ? throwable.getCause()
            : throwable;
        String message = root.getMessage();
        String actionLabel = switch (action) {
            case "create session" -> "hosting world";
            case "look up session" -> "joining world";
            case "join friend" -> "joining friend";
            case "keep your world open" -> "hosting world";
            default -> action;
        };
        // Only a three-digit status code from the message is shown to the user.
        if (message != null) {
            Matcher matcher = HTTP_STATUS_PATTERN.matcher(message);
            if (matcher.find()) {
                return "Error " + actionLabel + ": Error " + matcher.group(1);
            }
        }
        return "Error " + actionLabel + ": Error";
    }

    private static String formatQueueSuffix(Integer queuePosition) {
        return "";
    }

    /**
     * Runs on its own daemon worker thread. It polls heartbeats, keeps the pool of relay tunnels
     * filled and reports status through onStatus, which the controller wraps to post onto the
     * client thread.
     */
    private static final class HostedWorldSession implements Runnable {
        private static final int MAX_STANDBY_TUNNELS = 4;

        private final BackendClient backendClient;
        private final Minecraft client;
        private final String sessionId;
        private final String joinCode;
        private final String playerName;
        private final int lanPort;
        private final Consumer<String> onStatus;

        /**
         * Volatile because stop sets it from the controller's thread while the worker reads it.
         */
        private volatile boolean running = true;
        /**
         * Written by the worker. It is non-empty after a failed round, and ensureStandbyTunnels
         * clears it once a tunnel is added again.
         */
        private volatile String lastErrorStatus = "";

        private BackendClient.SessionStatusResult sessionStatus;
        private Thread workerThread;
        /**
         * Guarded by synchronizing on the list itself, since closeAllTunnels can run from stop on
         * another thread while the worker is adding or pruning.
         */
        private final List<HostTunnel> hostTunnels = new ArrayList<>();

        private HostedWorldSession(
            BackendClient backendClient,
            Minecraft client,
            String sessionId,
            String joinCode,
            String playerName,
            int lanPort,
            Consumer<String> onStatus
        ) {
            this.backendClient = backendClient;
            this.client = client;
            this.sessionId = sessionId;
            this.joinCode = joinCode;
            this.playerName = playerName;
            this.lanPort = lanPort;
            this.onStatus = onStatus;
        }

        private void start(BackendClient.CreateSessionResult createResult) {
            // Seeds the status from the create result, so the first round can use an assigned
            // relay without waiting for a heartbeat.
            this.sessionStatus = new BackendClient.SessionStatusResult(
                createResult.sessionId(),
                createResult.status(),
                createResult.relayHost(),
                createResult.relayPort(),
                createResult.queuePosition(),
                createResult.hostConnected()
            );
            workerThread = new Thread(this, "friendmod-hosted-world-session");
            // A daemon thread does not keep the JVM alive if the game exits without stopping the
            // session.
            workerThread.setDaemon(true);
            workerThread.start();
        }

        private void stop() {
            // Cleared first so that a failure caused by closing tunnels makes the worker break
            // instead of reporting an error; the interrupt cuts short a pending sleep.
            running = false;
            closeAllTunnels();
            if (workerThread != null) {
                workerThread.interrupt();
            }
        }

        @Override
        public void run() {
            // Each round waits 2 s while no relay is assigned, 1.5 s once open and 2 s after an
            // error.
            while (running) {
                try {
                    // Until a relay is assigned, keep polling the backend.
                    if (sessionStatus.relayPort() == null || sessionStatus.relayHost() == null) {
                        onStatus.accept("Getting your world ready...");
                        sleep(2000);
                        sessionStatus = backendClient.heartbeat(client, sessionId, false).join();
                        continue;
                    }

                    pruneClosedTunnels();
                    ensureStandbyTunnels();
                    // The flag tells the backend whether at least one tunnel is live; join blocks
                    // the worker until the reply arrives.
                    sessionStatus = backendClient.heartbeat(client, sessionId, !hostTunnels.isEmpty()).join();
                    // The relay can change between heartbeats, so the voice relay is updated every
                    // round.
                    FriendModServices.voiceRelayController().update(
                        client,
                        sessionId,
                        sessionStatus.relayHost(),
                        sessionStatus.relayPort()
                    );
                    if (!lastErrorStatus.isBlank()) {
                        onStatus.accept(lastErrorStatus);
                    } else if (hostTunnels.isEmpty()) {
                        onStatus.accept("Getting your world ready...");
                    } else {
                        onStatus.accept("Your world is open. Waiting for friends...");
                    }
                    sleep(1500);
                } catch (InterruptedException exception) {
                    Thread.currentThread().interrupt();
                    return;
                } catch (Exception exception) {
                    if (!running) {
                        break;
                    }
                    lastErrorStatus = formatError("keep your world open", exception);
                    onStatus.accept(lastErrorStatus);
                    closeAllTunnels();
                    sleep(2000);
                }
            }
            // Runs whichever way the loop ended, so no bridge is left open by the worker.
            closeAllTunnels();
        }

        // Keeps a pool of idle host tunnels open at the relay so guests can connect at once.
        private void ensureStandbyTunnels() throws IOException {
            while (running) {
                int tunnelIndex;
                synchronized (hostTunnels) {
                    // The size is read and the index taken under the lock, but the network work
                    // happens outside it. With one live tunnel, this adds tunnels 1, 2 and 3; the
                    // index only names the thread.
                    if (hostTunnels.size() >= MAX_STANDBY_TUNNELS) {
                        return;
                    }
                    tunnelIndex = hostTunnels.size();
                }

                // Each tunnel needs its own relay token. A failed request throws
                // CompletionException out to run.
                BackendClient.RelayTokenResult relayTokenResult = backendClient.requestRelayToken(client, sessionId).join();
                RelayStreamBridge.RunningBridge bridge = RelayStreamBridge.startHostBridge(
                    relayTokenResult.relayHost(),
                    relayTokenResult.relayPort(),
                    relayTokenResult.token(),
                    lanPort
                );
                // This thread lives as long as await blocks; once it ends, pruneClosedTunnels
                // treats the tunnel as closed.
                Thread bridgeThread = new Thread(bridge::await, "friendmod-host-bridge-await-" + tunnelIndex);
                bridgeThread.setDaemon(true);
                bridgeThread.start();
                synchronized (hostTunnels) {
                    hostTunnels.add(new HostTunnel(bridge, bridgeThread));
                }
                // A successful tunnel clears the error, so run shows its normal status again.
                lastErrorStatus = "";
            }
        }

        private void pruneClosedTunnels() throws InterruptedException {
            // Removes tunnels whose await thread has finished and closes their bridges; joining a
            // dead thread returns at once. The freed slots are refilled by ensureStandbyTunnels in
            // the same round.
            synchronized (hostTunnels) {
                Iterator<HostTunnel> iterator = hostTunnels.iterator();
                while (iterator.hasNext()) {
                    HostTunnel tunnel = iterator.next();
                    if (tunnel.thread().isAlive()) {
                        continue;
                    }
                    tunnel.bridge().close();
                    tunnel.thread().join();
                    iterator.remove();
                }
            }
        }

        private void closeAllTunnels() {
            // Closing every bridge first lets the await threads end, and then each is given up to
            // 250 ms. An interrupt stops the waiting, but the list is cleared either way.
            synchronized (hostTunnels) {
                for (HostTunnel tunnel : hostTunnels) {
                    tunnel.bridge().close();
                }
                for (HostTunnel tunnel : hostTunnels) {
                    try {
                        tunnel.thread().join(250);
                    } catch (InterruptedException exception) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
                hostTunnels.clear();
            }
        }

        /**
         * An interrupt shortens the wait without throwing and sets the flag again; the loop then
         * checks running.
         */
        private static void sleep(long millis) {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
            }
        }

        private record HostTunnel(RelayStreamBridge.RunningBridge bridge, Thread thread) {
        }
    }

    /**
     * The snapshot that activeInvite returns for the current hosted session.
     */
    public record ActiveInvite(String sessionId, String joinCode, String hostPlayerName) {
    }
}
