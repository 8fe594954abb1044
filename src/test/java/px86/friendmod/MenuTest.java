/*
 * Drives launched clients through the title, multiplayer, pause and options screens. It checks
 * where FriendMod's buttons appear, that news for this version shows once and stays closed, that
 * option toggles persist across restarts, and how featured and friends' servers are listed. Each
 * test starts its own backend and keeps it in a field, so the @AfterEach hook closes it even when
 * the test fails. Tests needing news or featured servers write those JSON files into the temp root
 * before starting the backend on that directory.
 */
package px86.friendmod;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import friendmod.backend.BackendServer;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import px86.friendmod.GameHarness.Client;

class MenuTest {
    @TempDir
    Path root;
    private BackendServer backend;

    @AfterEach
    void stopBackend() {
        // The field is still null when a test fails before its backend started.
        if (this.backend != null) {
            this.backend.close();
        }
    }

    @Test
    void startPutsFriendModInTheMenus() throws Exception {
        this.backend = GameHarness.backend(null);
        try (Client player = new Client(this.root, "playerA", this.backend)) {
            // The full string also pins the button's position 12,12, its 100x20 size and its
            // active state.
            assertTrue(player.run("show").contains("button \"Friends\" 12,12 100x20 active"));
            // The menu's own Friends button is switched on and opens FriendMod
            player.run("click Friends");
            assertTrue(player.run("show").contains("screen FriendModSocialScreen"));
            player.run("click Back");
            player.run("click Multiplayer");
            String multiplayer = player.run("show");
            // The multiplayer screen gains Join Code, a Featured toggle, and its own Friends
            // button at 8,8.
            assertTrue(multiplayer.contains("button \"Join Code\"") && multiplayer.contains("button \"Featured: On\"") && multiplayer.contains("button \"Friends\" 8,8"));
            player.run("click Back");
            player.run("click Singleplayer");
            // Key 256 is GLFW escape, which opens the pause menu of the new world where the
            // FriendMod button lives.
            player.run("key 256");
            assertTrue(player.run("show").contains("button \"FriendMod\""));
            player.run("click Friends");
            // Opened from inside a world, the Friends screen offers Host World.
            assertTrue(player.run("show").contains("button \"Host World\" 123,80 180x20 active"));
        }
    }

    @Test
    void newsForThisVersionShowsOnceUntilClosed() throws Exception {
        // One entry targets 0.9.0 and another targets 1.0.0 with a since field, so only the newer
        // entry should show.
        Files.writeString(this.root.resolve("news.json"), "[{\"id\":\"old\",\"version\":\"0.9.0\",\"lines\":[\"Older news\"]},"
            + "{\"id\":\"groups\",\"version\":\"1.0.0\",\"since\":\"0.9.0\",\"lines\":[\"Group chats are here\"]}]");
        this.backend = GameHarness.backend(this.root);
        try (Client player = new Client(this.root, "playerA", this.backend)) {
            // The trailing [\s\S]* makes until return the whole screen dump from the news screen's
            // name on.
            String news = player.until("screen FriendModNewsScreen[\\s\\S]*");
            assertTrue(news.contains("Group chats are here") && news.contains("since 0.9.0"));
            assertFalse(news.contains("Older news"));
            player.run("click Close");
            assertTrue(player.run("show").contains("screen TitleScreen"));
        }
        // Relaunching the same player reuses its game directory, so after 2 s the closed news must
        // not come back.
        try (Client player = new Client(this.root, "playerA", this.backend)) {
            player.run("wait 2");
            assertTrue(player.run("show").contains("screen TitleScreen"));
        }
    }

    @Test
    void optionsAreKeptInTheSettingsFile() throws Exception {
        this.backend = GameHarness.backend(null);
        try (Client player = new Client(this.root, "playerA", this.backend)) {
            player.run("click Friends");
            player.run("click Options");
            player.run("click Show Friend Servers: On");
            player.run("click Featured: On");
            player.run("click Share Waypoint: On");
            String options = player.run("show");
            assertTrue(options.contains("\"Show Friend Servers: Off\"") && options.contains("\"Featured: Off\"") && options.contains("\"Share Waypoint: Off\""));
        }
        // A second launch in the same game directory must read all three Off values back.
        try (Client player = new Client(this.root, "playerA", this.backend)) {
            player.run("click Friends");
            player.run("click Options");
            String options = player.run("show");
            assertTrue(options.contains("\"Show Friend Servers: Off\"") && options.contains("\"Featured: Off\"") && options.contains("\"Share Waypoint: Off\""));
        }
    }

    @Test
    void multiplayerListShowsFeaturedAndFriendsServers() throws Exception {
        // The game server starts first so that its port can be written into featured.json.
        ServerSocket two = GameHarness.gameServer("Two");
        Files.writeString(this.root.resolve("featured.json"), "[{\"name\":\"Hub One\",\"address\":\"hub.example.net\",\"label\":\"Partner\"},"
            + "{\"name\":\"Play Two\",\"address\":\"127.0.0.1:" + two.getLocalPort() + "\",\"display_address\":\"play.example.org\"}]");
        this.backend = GameHarness.backend(this.root);
        // Listing two in the resources closes the socket opened before the try as well. Player A's
        // "Saved" address differs from Hub One's only in case and the explicit port 25565.
        try (two; ServerSocket hub = GameHarness.gameServer("Hub");
             Client a = new Client(this.root, "playerA", this.backend, "--server", "Saved=HUB.example.net:25565", "--server", "Hub=127.0.0.1:" + hub.getLocalPort());
             Client b = new Client(this.root, "playerB", this.backend, "--server", "Hub=127.0.0.1:" + hub.getLocalPort())) {
            GameHarness.befriend(a, "playerA", b, "playerB");
            b.run("click Back");
            b.run("click Multiplayer");
            b.run("click Hub");
            b.until("chat \"Welcome to Hub's world");
            a.run("click Back");
            a.run("click Multiplayer");
            // B is on Hub, which A has saved, so A's entry carries the friend count.
            String listed = a.until("entry \"Hub \\(1 Friend Playing\\)\"[\\s\\S]*");
            // Featured entries come before the saved ones, in the order featured.json gives them.
            assertTrue(a.run("show").matches("(?s).*entry \"Hub One\".*entry \"Play Two\".*entry \"Hub \\(1 Friend Playing\\)\".*"));
            // While featured entries are on, the saved entry whose address matches Hub One is not
            // listed.
            assertFalse(listed.contains("entry \"Saved\""));
            a.run("click Featured: On");
            String hidden = a.until("entry \"Saved\"[\\s\\S]*");
            // Turning Featured off brings back the saved entry and hides both featured ones.
            assertFalse(hidden.contains("Hub One") || hidden.contains("Play Two"));
            a.run("click Featured: Off");
            a.until("entry \"Hub One\"");
            // A friend on a featured server that is not saved is shown by the featured entry alone
            b.run("key 256");
            b.run("click Disconnect");
            b.run("click Multiplayer");
            // until returns the captured entry name, which is clicked directly.
            b.run("click " + b.until("entry \"(Play Two)\""));
            b.until("chat \"Welcome to Two's world");
            // One second lets B's new presence reach the backend before A rebuilds its list.
            b.run("wait 1");
            a.run("click Back");
            a.run("click Multiplayer");
            assertFalse(a.until("entry \"Play Two\"[\\s\\S]*").contains("Friend Playing"));
        }
    }
}
