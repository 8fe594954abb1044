/*
 * Covers world hosting and joining. It exercises hosting a singleplayer world from the pause menu,
 * joining by code or through a friend via the relay, invite cards in chat, waypoints for a friend
 * in the same world, and a Bedrock LAN opened beside the world. A backend is started before each
 * test and closed after it. sessionStatus queries its /sessions path directly over HTTP, while
 * every other check reads the clients' show output. host leaves the hosting client in its world
 * with the six-character code it copied to the clipboard.
 */
package px86.friendmod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import friendmod.backend.BackendServer;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import px86.friendmod.GameHarness.Client;

class WorldTest {
    @TempDir
    Path root;
    private BackendServer backend;

    @BeforeEach
    void startBackend() throws Exception {
        this.backend = GameHarness.backend(null);
    }

    @AfterEach
    void stopBackend() {
        this.backend.close();
    }

    // Opens a singleplayer world, hosts it from the pause menu and gives the join code.
    private static String host(Client host) throws IOException {
        host.run("click Singleplayer");
        host.run("key 256");
        host.run("click FriendMod");
        host.run("click Host World");
        host.until("Your world is open\\. Waiting for friends\\.\\.\\.");
        // The group captures the code, which until returns.
        return host.until("clipboard \"([A-Z0-9]{6})\"");
    }

    /**
     * A 200 answer must also report the host as connected, so an open session whose host dropped
     * fails the test.
     */
    private int sessionStatus(String joinCode) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + this.backend.port() + "/sessions/" + joinCode)).build();
        HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
        assertTrue(response.statusCode() != 200 || response.body().contains("\"host_connected\":true"));
        return response.statusCode();
    }

    // Clicks the invite card whose title the screen draws.
    private static void clickCard(Client client, String title) throws IOException {
        Matcher card = Pattern.compile("text \"" + title + "\" (\\d+),(\\d+)").matcher(client.until("text \"" + title + "\" \\d+,\\d+"));
        assertTrue(card.find());
        // Clicks 4 pixels right of and below the title's drawn position so the click lands inside
        // the card; text at 30,50 gives a click at 34,54.
        client.run("click " + (Integer.parseInt(card.group(1)) + 4) + " " + (Integer.parseInt(card.group(2)) + 4));
    }

    @Test
    void hostingOpensTheWorldUntilItCloses() throws Exception {
        try (Client a = new Client(this.root, "playerA", this.backend)) {
            String code = host(a);
            // Two escapes return from the FriendMod screens to the game, where the code was posted
            // in chat.
            a.run("key 256");
            a.run("key 256");
            assertTrue(a.run("show").contains("chat \"FriendMod code: " + code + "\""));
            assertEquals(200, sessionStatus(code));
            a.run("key 256");
            a.run("click Disconnect");
            a.run("wait 1");
            // One second after disconnecting, the session must be gone.
            assertEquals(404, sessionStatus(code));
        }
    }

    @Test
    void joinByCodeAndJoinAFriendGoThroughTheRelay() throws Exception {
        try (Client a = new Client(this.root, "playerA", this.backend); Client b = new Client(this.root, "playerB", this.backend);
             Client c = new Client(this.root, "playerC", this.backend)) {
            // C sends and A accepts, then A goes back to the title screen where host starts.
            GameHarness.befriend(c, "playerC", a, "playerA");
            a.run("click Back");
            String code = host(a);
            b.run("click Multiplayer");
            b.run("click Join Code");
            // Five characters are refused before any lookup.
            b.run("type ZZZZZ");
            b.run("click Join");
            b.until("Enter a 6-character join code\\.");
            b.run("click 200 98");
            // A sixth Z gives a well-formed code that no session has.
            b.run("type Z");
            b.run("click Join");
            b.until("Error joining world: Error 404");
            b.run("click 200 98");
            // Key 259 is GLFW backspace, and six presses clear the field.
            for (int index = 0; index < 6; index++) {
                b.run("key 259");
            }
            // A lowercase code is still accepted.
            b.run("type " + code.toLowerCase());
            b.run("click Join");
            b.until("chat \"Welcome to playerA's world, playerB\"");
            c.run("click playerA");
            // The Join button on A's conversation joins the friend's world.
            c.run("click " + c.until("button \"(Join)\""));
            c.until("chat \"Welcome to playerA's world, playerC\"");
            // C's connection goes through the relay's loopback address, not straight to A.
            assertTrue(c.run("show").contains("server \"FriendMod Relay\" 127.0.0.1:"));
        }
    }

    @Test
    void invitesToAWorldAndToAServerJoinFromTheCard() throws Exception {
        try (ServerSocket hub = GameHarness.gameServer("Hub");
             Client a = new Client(this.root, "playerA", this.backend, "--server", "Hub=127.0.0.1:" + hub.getLocalPort());
             Client b = new Client(this.root, "playerB", this.backend)) {
            GameHarness.befriend(a, "playerA", b, "playerB");
            a.run("click New Group");
            a.run("click 100 90");
            a.run("type playerB");
            a.run("click Create");
            a.until("\\+ playerA, playerB");
            a.run("click Back");
            host(a);
            a.run("click Friends");
            // The invite is sent from the friend's conversation, so it arrives there as a World
            // Invite card.
            a.run("click " + a.until("button \"(playerB)\""));
            a.run("click " + a.until("button \"(Invite)\""));
            b.run("click playerA");
            clickCard(b, "World Invite");
            b.until("chat \"Welcome to playerA's world, playerB\"");
            b.run("key 256");
            b.run("click Disconnect");
            a.run("key 256");
            a.run("key 256");
            a.run("click Disconnect");
            a.run("click Multiplayer");
            a.run("click Hub");
            a.until("chat \"Welcome to Hub's world, playerA\"");
            a.run("key 256");
            a.run("click FriendMod");
            a.run("click Friends");
            // This time the invite goes to the group, and since A is on Hub it is a server invite.
            a.run("click " + a.until("button \"(\\+ playerA, playerB)\""));
            a.run("click " + a.until("button \"(Invite)\""));
            b.run("click Friends");
            // The group button may carry an unread mark.
            b.run("click " + b.until("button \"((\\* )?\\+ playerA, playerB)\""));
            clickCard(b, "Server Invite");
            b.until("chat \"Welcome to Hub's world, playerB\"");
        }
    }

    @Test
    void friendLocatorShowsFriendsInTheSameWorld() throws Exception {
        try (ServerSocket hub = GameHarness.gameServer("Hub");
             Client a = new Client(this.root, "playerA", this.backend, "--server", "Hub=127.0.0.1:" + hub.getLocalPort());
             Client b = new Client(this.root, "playerB", this.backend, "--server", "Hub=127.0.0.1:" + hub.getLocalPort())) {
            GameHarness.befriend(a, "playerA", b, "playerB");
            for (Client client : new Client[] {a, b}) {
                client.run("click Back");
                client.run("click Multiplayer");
                client.run("click Hub");
                client.until("chat \"Welcome to Hub's world");
            }
            // B's position reaches A as a waypoint with the same coordinates, and it follows each
            // later move.
            b.run("move 120 70 -30");
            a.until("waypoint \\S+ 120 70 -30");
            b.run("move 8 64 8");
            a.until("waypoint \\S+ 8 64 8");
        }
    }

    @Test
    void bedrockLanOpensAndClosesBesideTheWorld() throws Exception {
        try (Client a = new Client(this.root, "playerA", this.backend); Client b = new Client(this.root, "playerB", this.backend)) {
            // Only A gets the Geyser jar, so B must report where to put it.
            Path geyser = Files.createDirectories(a.gameDir.resolve("config/friendmod/geyser"));
            Files.copy(Path.of("target/Geyser-Standalone.jar"), geyser.resolve("Geyser-Standalone.jar"));
            for (Client client : new Client[] {a, b}) {
                client.run("click Singleplayer");
                client.run("key 256");
                client.run("click FriendMod");
                client.run("click Open to Bedrock LAN");
            }
            b.until("Put Geyser-Standalone\\.jar in " + Pattern.quote(b.gameDir.resolve("config/friendmod/geyser").toString()));
            // A shows a starting state before the port is known.
            assertTrue(a.run("show").contains("button \"Starting Bedrock LAN...\""));
            int port = Integer.parseInt(a.until("Bedrock Port: (\\d+)"));
            assertTrue(a.run("show").contains("button \"Close Bedrock LAN\""));
            // While the LAN is open its UDP port is taken, so binding it on loopback throws.
            assertThrows(IOException.class, () -> new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port)).close());
            a.run("click Close Bedrock LAN");
            assertFalse(a.run("show").contains("Bedrock Port"));
            // Once closed, the port can be bound again.
            new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port)).close();
            // Leaving the world stops it too
            a.run("click Open to Bedrock LAN");
            // Reopening it must use the same port.
            a.until("Bedrock Port: " + port);
            a.run("key 256");
            a.run("click Disconnect");
            a.run("wait 1");
            a.run("show"); // queued behind the tick that stops Geyser
            // Leaving the world must free the port as well.
            new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port)).close();
        }
    }
}
