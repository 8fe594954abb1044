/*
 * Runs a real backend plus a loopback echo server playing the host's LAN game, then checks that a
 * guest's bytes travel through the relay to that game and back, and that bridges fail or shut down
 * as they should. start binds both once for the class and stop closes them. Players sign in
 * through the backend's challenge-and-complete calls, each sent by post as JSON, which fails the
 * test on any non-2xx answer. Background work runs on daemon threads so a stuck socket cannot keep
 * the JVM alive.
 */
package px86.friendmod.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import friendmod.backend.BackendServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RelayStreamBridgeRulesTest {
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    private static BackendServer backend;
    private static ServerSocket lanGame;

    @BeforeAll
    static void start() throws IOException {
        // Tests read the HTTP and relay ports back through port() and relayPort() rather than
        // assuming fixed ones.
        backend = BackendServer.start(0, 0, "localhost", null);
        lanGame = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        daemon(() -> {
            while (true) {
                // Each accepted connection gets its own thread echoing every byte back until the
                // peer closes, so several tunnels can be open at once.
                Socket player = lanGame.accept();
                daemon(() -> player.getInputStream().transferTo(player.getOutputStream()));
            }
        });
    }

    @AfterAll
    static void stop() throws IOException {
        lanGame.close();
        backend.close();
    }

    /**
     * Runnable cannot throw checked exceptions; this lets socket code run in a lambda, and daemon
     * swallows the IOException, which is how the accept loop ends once lanGame is closed.
     */
    private interface IoTask {
        void run() throws IOException;
    }

    private static void daemon(IoTask task) {
        Thread thread = new Thread(() -> {
            try {
                task.run();
            } catch (IOException ignored) {
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Fields come as name, value pairs in turn, so their count must be even; a null token leaves
     * out the Authorization header, as the sign-in calls need.
     */
    private static JsonObject post(String path, String token, String... fields) throws Exception {
        JsonObject body = new JsonObject();
        for (int index = 0; index < fields.length; index += 2) {
            body.addProperty(fields[index], fields[index + 1]);
        }
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + backend.port() + path))
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(body.toString()));
        if (token != null) {
            request.header("Authorization", "Bearer " + token);
        }
        HttpResponse<String> response = HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(2, response.statusCode() / 100, path + ": " + response.body());
        return JsonParser.parseString(response.body()).getAsJsonObject();
    }

    /**
     * The challenge_id from the first call goes back with the same name and profile id to get the
     * bearer token used by later calls.
     */
    private static String signIn(String name, String profileId) throws Exception {
        String challenge = post("/auth/challenge", null, "player_name", name, "profile_id", profileId).get("challenge_id").getAsString();
        return post("/auth/complete", null, "challenge_id", challenge, "player_name", name, "profile_id", profileId)
            .get("token").getAsString();
    }

    @Test
    void guestReachesTheHostsLanGameThroughTheRelay() throws Exception {
        String hostAuth = signIn("HostPlayer", "00000000000000000000000000000001");
        // The host's sign-in token creates the session and then a separate relay token for the
        // host role; the guest's join returns the guest's own relay token.
        String sessionId = post("/sessions/create", hostAuth, "host_player_name", "HostPlayer", "region", "us-east")
            .get("session_id").getAsString();
        String hostToken = post("/relay/token", hostAuth, "session_id", sessionId, "role", "host", "player_name", "HostPlayer")
            .get("token").getAsString();
        String guestAuth = signIn("GuestPlayer", "00000000000000000000000000000002");
        String guestToken = post("/sessions/" + sessionId + "/join", guestAuth, "player_name", "GuestPlayer")
            .get("guest_token").getAsString();

        // The host bridge joins the relay and forwards to the echo server; await blocks until the
        // tunnel ends, so it runs on its own thread.
        RelayStreamBridge.RunningBridge host = RelayStreamBridge.startHostBridge("127.0.0.1", backend.relayPort(), hostToken, lanGame.getLocalPort());
        Thread hostThread = new Thread(host::await);
        hostThread.start();
        RelayStreamBridge.GuestBridge guest = RelayStreamBridge.startGuestBridge("127.0.0.1", backend.relayPort(), guestToken);
        try (Socket game = new Socket("127.0.0.1", guest.localPort())) {
            // A 5 s read timeout turns a lost echo into a failure instead of a hang.
            game.setSoTimeout(5000);
            game.getOutputStream().write("hello through the relay\n".getBytes(StandardCharsets.UTF_8));
            BufferedReader reader = new BufferedReader(new InputStreamReader(game.getInputStream(), StandardCharsets.UTF_8));
            // The line only returns after crossing guest bridge, relay, host bridge and echo
            // server, and back the same way.
            assertEquals("hello through the relay", reader.readLine());
        } finally {
            guest.close();
        }
        hostThread.join(5000);
        assertFalse(hostThread.isAlive(), "the host tunnel ends when the game connection closes");
    }

    @Test
    void bridgesFailOnBadTokensClosedRelaysAndAfterClose() throws Exception {
        RelayStreamBridge.RunningBridge stranger = RelayStreamBridge.startHostBridge("127.0.0.1", backend.relayPort(), "no-such-token", lanGame.getLocalPort());
        // An unknown token must make await return rather than wait forever; the preemptive timeout
        // fails the test after 5 s.
        assertTimeoutPreemptively(Duration.ofSeconds(5), stranger::await);

        int closedPort;
        // Binding and at once closing a socket yields a port with no listener, so treating it as
        // the relay must fail on connect.
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = probe.getLocalPort();
        }
        assertThrows(IOException.class, () -> RelayStreamBridge.startGuestBridge("127.0.0.1", closedPort, "token"));
        assertThrows(IOException.class, () -> RelayStreamBridge.startHostBridge("127.0.0.1", closedPort, "token", lanGame.getLocalPort()));

        RelayStreamBridge.GuestBridge guest = RelayStreamBridge.startGuestBridge("127.0.0.1", backend.relayPort(), "token");
        int port = guest.localPort();
        guest.close();
        // The listener goes once its accept thread wakes from the close; until then a connection may still be queued.
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> {
            while (true) {
                try (Socket late = new Socket("127.0.0.1", port)) {
                    // A connection that still succeeds is closed by the try block and retried
                    // after 20 ms; the loop ends on the first refusal.
                    Thread.sleep(20);
                } catch (IOException refused) {
                    return;
                }
            }
        });
    }
}
