/*
 * Checks SocialManager's rules and persistence: server address normalization, the presence mode
 * cycle and the status each mode sends, remembered news ids, and which featured servers count as
 * shown. The loader points at one temporary game directory for the whole class, so a fresh
 * SocialManager(null) reads back what an earlier one saved, and state written in one test is still
 * there in the next. Private enum methods are reached through reflection.
 */
package px86.friendmod.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import px86.friendmod.service.SocialManager.PresenceMode;

class SocialManagerRulesTest {
    @TempDir
    static Path gameDir;

    @BeforeAll
    static void startLoader() {
        FabricLoader.init(gameDir, List.of());
    }

    @Test
    void serverAddressesAreNormalized() {
        // Addresses are trimmed and lower-cased, and 25565 is added when no port is given: "
        // Play.Example.COM " becomes play.example.com:25565.
        assertEquals("play.example.com:25565", SocialManager.normalizeServerAddress(" Play.Example.COM "));
        assertEquals("mc.host.net:25570", SocialManager.normalizeServerAddress("MC.host.net:25570"));
        assertEquals("mc.host.net:1234", SocialManager.normalizeServerAddress("minecraft://MC.Host.net:1234"));
        assertEquals("", SocialManager.normalizeServerAddress("   "));
        assertEquals("", SocialManager.normalizeServerAddress(null));
        // A host with a space and a caret is only lower-cased, with no default port added.
        assertEquals("bad host^name", SocialManager.normalizeServerAddress("Bad Host^Name"));
        assertEquals("my_server:25565", SocialManager.normalizeServerAddress("My_Server:25565"));
    }

    @Test
    void presenceModeCyclesIsKeptAndDecidesTheStatusSent() throws Exception {
        SocialManager manager = new SocialManager(null);
        assertEquals(PresenceMode.AUTO, manager.currentPresenceMode());
        assertEquals("Status: Auto", manager.presenceButtonLabel().getString());
        String[][] cycle = {
            {"ONLINE", "Online", "Online"}, {"AWAY", "Away", "Away"}, {"INVISIBLE", "Invisible", "Invisible"},
            {"DO_NOT_DISTURB", "Do Not Disturb", "DND"}, {"AUTO", "Auto", "Auto"},
        };
        for (String[] step : cycle) {
            // cyclePresenceMode returns the new mode's full name, while the label shortens Do Not
            // Disturb to DND.
            assertEquals(step[1], manager.cyclePresenceMode());
            assertEquals("Status: " + step[2], manager.presenceButtonLabel().getString());
            // A manager built fresh at every step must already see the new mode, so each cycle is
            // saved at once.
            assertEquals(PresenceMode.valueOf(step[0]), new SocialManager(null).currentPresenceMode());
        }
        // Five steps bring the mode back to AUTO, which is what the file holds last.
        assertTrue(Files.readString(gameDir.resolve("config/friendmod-social.properties")).contains("presence_mode=AUTO"));

        Method status = PresenceMode.class.getDeclaredMethod("resolveEffectiveStatus", Minecraft.class);
        status.setAccessible(true);
        assertEquals(List.of("away", "online", "away", "offline", "do_not_disturb"),
            Arrays.stream(PresenceMode.values()).map(mode -> {
                try {
                    // The cast makes null a single argument; a bare null would be taken as the
                    // whole argument array and the call would fail on the argument count.
                    return (String) status.invoke(mode, (Minecraft) null);
                } catch (ReflectiveOperationException exception) {
                    throw new AssertionError(exception);
                }
            }).toList());
    }

    @Test
    void seenNewsIsRemembered() {
        SocialManager manager = new SocialManager(null);
        assertFalse(manager.hasSeenNews("1.2.0"));
        manager.markNewsSeen("1.2.0");
        // A blank id is taken without error and must not make the empty id count as seen.
        manager.markNewsSeen(" ");
        assertTrue(manager.hasSeenNews("1.2.0"));
        SocialManager restarted = new SocialManager(null);
        assertTrue(restarted.hasSeenNews("1.2.0"));
        assertFalse(restarted.hasSeenNews("1.3.0"));
        assertFalse(restarted.hasSeenNews(""));
    }

    @Test
    void featuredServersMatchByAddressAndOnlyWhenShown() {
        SocialManager manager = new SocialManager(null);
        BackendClient.FeaturedServerResult hub = new BackendClient.FeaturedServerResult("Hub", "Play.Hub.net", "play.hub.net", "Featured");
        // The entry with a blank address and the null entry are both dropped, leaving only hub.
        manager.rememberFeaturedServers(Arrays.asList(hub, new BackendClient.FeaturedServerResult("Blank", " ", null, null), null));
        assertEquals(List.of(hub), manager.featuredServers());
        // Join addresses go through the same normalization, so the default port and any case
        // match, but another port does not.
        assertTrue(manager.isFeaturedJoinAddress("play.hub.net:25565"));
        assertTrue(manager.isFeaturedJoinAddress("PLAY.HUB.NET"));
        assertFalse(manager.isFeaturedJoinAddress("play.hub.net:25566"));
        assertFalse(manager.isFeaturedJoinAddress("other.net"));

        ServerData saved = new ServerData("Hub", "play.hub.net", ServerData.Type.OTHER);
        ServerData injected = new ServerData("Hub", "play.hub.net", ServerData.Type.OTHER);
        manager.markInjectedFeatured(injected);
        // Matching is by the marked ServerData object itself: one with the same name and address
        // that was never marked gives null.
        assertNull(manager.featuredServer(saved));
        assertSame(hub, manager.featuredServer(injected));

        assertEquals(List.of(hub), manager.visibleFeaturedServers());
        // Toggling returns the new setting; featured servers start shown, and hiding them empties
        // the visible list.
        assertFalse(manager.toggleShowFeaturedServers());
        assertEquals(List.of(), manager.visibleFeaturedServers());
        assertTrue(manager.toggleShowFeaturedServers());
        assertEquals(List.of(hub), manager.visibleFeaturedServers());
    }
}
