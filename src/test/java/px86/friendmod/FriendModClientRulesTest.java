/*
 * Checks the label rules of two static methods of FriendModClient by calling them through
 * reflection. The FriendResult values come from a helper that varies only the world host, world
 * address and server name.
 */
package px86.friendmod;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Method;
import java.util.List;

import org.junit.jupiter.api.Test;

import px86.friendmod.service.BackendClient.FriendResult;

class FriendModClientRulesTest {
    /**
     * Takes the first declared method with the given name, whatever its parameters, and invokes it
     * with no receiver. setAccessible lets it reach members not visible from the test, and a name
     * with no match throws NoSuchMethodException.
     */
    private static Object call(String name, Object... args) throws Exception {
        for (Method method : FriendModClient.class.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * The field after serverName gets a fixed address only when serverName is non-null, and the
     * trailing fields stay null.
     */
    private static FriendResult friend(String player, String worldHost, String worldAddress, String serverName) {
        return new FriendResult(player, "id-" + player, "online", null, null, worldHost, worldAddress,
            serverName, serverName == null ? null : "mc.example.net", null, null, null, null);
    }

    @Test
    void overlayLabelsNameTheWorldHostOrServerAndCountFriends() throws Exception {
        FriendResult inSteveWorld = friend("Alex", "Steve", "localhost:8788", null);
        FriendResult inOwnWorld = friend("Alex", " ", "localhost:8788", null);
        FriendResult onServer = friend("Alex", null, null, "Hypixel");
        FriendResult onNamelessServer = friend("Alex", "Steve", null, " ");
        FriendResult nothingNamed = friend("Alex", null, null, null);

        // The world host names the world, and a blank host falls back to the player's own name.
        // Worlds add "(N Friends)" only for N above 1, while servers always add the playing count.
        // A blank server name falls back to the host, and with neither named it falls back to the
        // player.
        assertEquals("Steve's World", call("syntheticServerLabel", inSteveWorld, 1));
        assertEquals("Alex's World (2 Friends)", call("syntheticServerLabel", inOwnWorld, 2));
        assertEquals("Hypixel (1 Friend Playing)", call("syntheticServerLabel", onServer, 1));
        assertEquals("Steve (2 Friends Playing)", call("syntheticServerLabel", onNamelessServer, 2));
        assertEquals("Alex (3 Friends Playing)", call("syntheticServerLabel", nothingNamed, 3));

        // While any friend in the list has a server, the saved name is kept and every friend is
        // counted. With only worlds, the first friend's world label is used with the list size.
        assertEquals("Saved (1 Friend Playing)", call("decorateServerName", "Saved", List.of(onServer)));
        assertEquals("Saved (2 Friends Playing)", call("decorateServerName", "Saved", List.of(onServer, nothingNamed)));
        assertEquals("Saved (2 Friends Playing)", call("decorateServerName", "Saved", List.of(inSteveWorld, onServer)));
        assertEquals("Steve's World", call("decorateServerName", "Saved", List.of(inSteveWorld)));
        assertEquals("Alex's World (2 Friends)", call("decorateServerName", "Saved", List.of(inOwnWorld, inSteveWorld)));
    }
}
