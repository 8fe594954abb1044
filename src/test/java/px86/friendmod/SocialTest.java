/*
 * Covers friend behaviour between launched clients sharing one backend: chat and status cycling,
 * friend requests sent, rejected and undone, group chats, presence on a server, and message toasts
 * under Do Not Disturb. A fresh backend is started before each test and closed after it, once
 * try-with-resources has closed the test's clients. Waits of 5.5 s come before checks that
 * something is gone, because until can only wait for text to appear.
 */
package px86.friendmod;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import friendmod.backend.BackendServer;

import java.net.ServerSocket;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import px86.friendmod.GameHarness.Client;

class SocialTest {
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


    @Test
    void socialScreenChatsAndCyclesPresence() throws Exception {
        try (Client a = new Client(this.root, "playerA", this.backend); Client b = new Client(this.root, "playerB", this.backend)) {
            GameHarness.befriend(a, "playerA", b, "playerB");
            a.run("click playerB");
            // The conversation has loaded once the friend's actions show
            a.until("button \"Unfriend\"");
            // Sending with an empty field must be refused with a status message.
            a.run("click Send");
            a.until("Type a chat message first\\.");
            a.send("hello there");
            b.run("click playerA");
            // The received message is matched by its last word, "there", as its own text element.
            b.until("text \"there\"");
            b.send("welcome back");
            a.until("text \"back\"");
            // Clicking the status button advances it one step, from Auto to Online.
            a.run("click Status: Auto");
            a.until("button \"Status: Online\"");
            // With the backend gone, sending must fail, and the typed text must stay in the field
            // rather than being lost.
            this.backend.close();
            a.send("lost words");
            a.until("editbox \"Message\" [^\\n]*value=\"lost words\"");
            a.until("Failed to send message");
        }
    }

    @Test
    void friendRequestsAreSentAnsweredAndUndone() throws Exception {
        try (Client a = new Client(this.root, "playerA", this.backend); Client b = new Client(this.root, "playerB", this.backend);
             Client c = new Client(this.root, "playerC", this.backend)) {
            a.run("click Friends");
            a.run("click Add Friends");
            // Let the first sign-in and the list of requests load before the status line is read
            a.run("wait 1");
            // An empty name is refused before any request is made.
            a.run("click Send Request");
            a.until("Enter a friend name first\\.");
            // These coordinates hit the name field of the Add Friends screen, the same point
            // befriend clicks.
            a.run("click 100 104");
            a.run("type nobody");
            a.run("click Send Request");
            // An unknown name comes back as an HTTP 404 in the failure message.
            a.until("Failed to send friend request: .*404");
            // Two Backs return to the title screen, where befriend starts.
            a.run("click Back");
            a.run("click Back");
            GameHarness.befriend(a, "playerA", b, "playerB");
            b.run("click Back");
            // B now has A as a friend and gains C as a second one.
            GameHarness.befriend(c, "playerC", b, "playerB");
            c.run("click playerB");
            c.until("button \"Unfriend\"");
            c.run("click Unfriend");
            c.until("No friends yet");
            // After the wait, B's list must no longer hold C.
            b.run("wait 5.5");
            assertFalse(b.run("show").contains("button \"playerC"));
            // A request that is rejected makes no friends
            c.run("click Add Friends");
            c.run("click 100 104");
            c.run("type playerA");
            c.run("click Send Request");
            // A leading "* " on Add Friends marks a pending request.
            a.until("\\* Add Friends");
            a.run("click * Add Friends");
            a.until("Accept playerC");
            a.run("click Reject");
            a.until("No pending requests");
            a.run("click Back");
            a.run("wait 5.5");
            String friends = a.run("show");
            // A keeps B and has no entry for C after rejecting.
            assertTrue(friends.contains("button \"playerB\"") && !friends.contains("button \"playerC"));
        }
    }

    @Test
    void groupsAreCreatedJoinedAndLeft() throws Exception {
        try (Client a = new Client(this.root, "playerA", this.backend); Client b = new Client(this.root, "playerB", this.backend);
             Client c = new Client(this.root, "playerC", this.backend)) {
            // B and C open Friends so that each signs in once and becomes known to the backend
            // before A names them.
            b.run("click Friends");
            c.run("click Friends");
            a.run("wait 1");
            a.run("click Friends");
            a.run("click New Group");
            a.run("click Create");
            // Creating a group with no names is refused.
            a.until("Type at least one name\\.");
            a.run("click 100 90");
            a.run("type playerB");
            a.run("click Create");
            // Group buttons are labelled "+ " followed by the members' names.
            a.until("\\+ playerA, playerB");
            a.run("click + playerA, playerB");
            a.send("group hello");
            // The button may carry an unread mark "* ", so the label is captured and clicked as
            // shown.
            b.run("click " + b.until("button \"((\\* )?\\+ playerA, playerB)\""));
            b.until("text \"hello\"");
            a.run("click Add");
            a.run("click 100 90");
            a.run("type playerC");
            a.run("click Add");
            // Adding playerC updates the member list shown in the group chat.
            a.until("text \"playerA, playerB, playerC\"");
            // C sees the group with an unread mark, and its label is matched only by prefix.
            c.until("button \"\\* \\+ playerA, playerB");
            a.run("click Leave");
            // A has no friends of its own, so leaving its only group leaves the list empty.
            a.until("No friends yet");
            b.run("wait 5.5");
            // The group keeps its other two members after A leaves.
            assertTrue(b.run("show").contains("text \"playerB, playerC\""));
        }
    }

    @Test
    void presenceShowsServerAndInvisibleIsOffline() throws Exception {
        try (ServerSocket hub = GameHarness.gameServer("Hub");
             Client a = new Client(this.root, "playerA", this.backend);
             Client b = new Client(this.root, "playerB", this.backend, "--server", "Hub=127.0.0.1:" + hub.getLocalPort())) {
            GameHarness.befriend(a, "playerA", b, "playerB");
            b.run("click Back");
            b.run("click Multiplayer");
            b.run("click Hub");
            b.until("chat \"Welcome to Hub's world, playerB\"");
            a.run("click playerB");
            // A's view of B names the server B joined.
            a.until("Playing on: Hub");
            b.run("key 256");
            b.run("click FriendMod");
            b.run("click Friends");
            // From Auto, three clicks go through Online and Away to Invisible.
            b.run("click Status: Auto");
            b.run("click Status: Online");
            b.run("click Status: Away");
            assertTrue(b.run("show").contains("Status set to Invisible."));
            // Invisible makes B show as offline to A.
            a.until("button \"playerB \\[offline\\]\"");
            assertTrue(a.run("show").contains("text \"Offline\""));
        }
    }

    @Test
    void incomingMessagesRaiseToastsAndMarksUnlessDoNotDisturb() throws Exception {
        try (Client a = new Client(this.root, "playerA", this.backend); Client b = new Client(this.root, "playerB", this.backend)) {
            GameHarness.befriend(a, "playerA", b, "playerB");
            a.run("click Back");
            b.run("click playerA");
            b.send("are you there");
            // The toast names the sender and the message text.
            a.until("toast \"playerB\" \"are you there\"");
            // The title screen's Friends button at 12,12 gains an unread mark.
            a.until("button \"\\* Friends\" 12,12");
            a.run("click * Friends");
            a.until("button \"\\* playerB\"");
            a.run("click * playerB");
            a.until("text \"there\"");
            a.run("wait 5.5");
            // Reading the conversation clears the mark from B's entry.
            assertTrue(a.run("show").contains("button \"playerB\""));
            // Do Not Disturb keeps the mark but holds the toast back
            for (String mode : new String[] {"Auto", "Online", "Away", "Invisible"}) {
                a.run("click Status: " + mode);
            }
            a.run("click Back");
            a.run("wait 4");
            b.send("quiet please");
            a.until("button \"\\* Friends\" 12,12");
            // The mark still appears, but the message text is not shown anywhere.
            assertFalse(a.run("show").contains("quiet please"));
        }
    }
}
