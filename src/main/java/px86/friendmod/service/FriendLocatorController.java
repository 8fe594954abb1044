/*
 * Keeps one client waypoint per remembered friend who reports the same world as the local player,
 * so friends appear in the client's waypoint manager. Each tick places a friend at the loaded
 * player entity's block if that player is in view, else at the backend's reported coordinates. It
 * tracks new waypoints, updates known ones and untracks those whose friend no longer qualifies. It
 * steps aside, removing its own waypoints, in singleplayer, without a connection, or when the
 * manager holds waypoints it did not add.
 */
package px86.friendmod.service;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.waypoints.ClientWaypointManager;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.waypoints.TrackedWaypoint;
import net.minecraft.world.waypoints.Waypoint;
import net.minecraft.world.waypoints.WaypointStyleAssets;

import px86.friendmod.FriendMod;
import px86.friendmod.compat.MinecraftCompat;

public final class FriendLocatorController {
    /**
     * Ids this controller has put into the waypoint manager. tick uses them to pick update over
     * track, vanillaLocatorActive uses them to tell its own waypoints from others, and clear
     * untracks them.
     */
    private final Set<UUID> injectedWaypointIds = new HashSet<>();

    public void tick(Minecraft client) {
        // clear accepts a null client, so this early exit is safe before any field is read.
        if (client == null || client.player == null || client.level == null || client.isLocalServer()) {
            clear(client);
            return;
        }

        ClientPacketListener connection = client.getConnection();
        if (connection == null) {
            clear(client);
            return;
        }

        ClientWaypointManager manager = connection.getWaypointManager();
        // Waypoints from another source mean the server is already driving the locator, so the
        // injected ones are removed rather than mixed in.
        if (vanillaLocatorActive(client, manager)) {
            clear(client);
            return;
        }

        Set<UUID> keep = new HashSet<>();
        // If the dimension lookup fails this is "", and sameWorldLocation then rejects every
        // friend.
        String localWorld = currentWorldId(client);
        for (BackendClient.FriendResult friend : FriendModServices.socialManager().rememberedFriends()) {
            if (!sameWorldLocation(friend, localWorld)) {
                continue;
            }

            UUID waypointId = profileUuid(friend.playerProfileId());
            if (waypointId == null) {
                continue;
            }

            // Matches by UUID or, failing that, by player name ignoring case.
            Player nearby = findLoadedPlayer(client, waypointId, friend.playerName());
            int x;
            int y;
            int z;
            if (nearby != null) {
                x = nearby.getBlockX();
                y = nearby.getBlockY();
                z = nearby.getBlockZ();
            } else {
                // floor rather than a cast alone, so -0.5 becomes block -1, matching getBlockX for
                // negative coordinates.
                x = (int) Math.floor(friend.posX());
                y = (int) Math.floor(friend.posY());
                z = (int) Math.floor(friend.posZ());
            }

            Waypoint.Icon icon = new Waypoint.Icon();
            icon.style = WaypointStyleAssets.DEFAULT;
            icon.color = Optional.of(colorForName(friend.playerName()));

            TrackedWaypoint waypoint = TrackedWaypoint.setPosition(waypointId, icon,
                    new BlockPos(x, y, z));
            // Only ids added on an earlier tick are updated; anything else is tracked as new.
            if (injectedWaypointIds.contains(waypointId)) {
                manager.updateWaypoint(waypoint);
            } else {
                manager.trackWaypoint(waypoint);
            }
            keep.add(waypointId);
        }

        // Friends dropped from this tick's set, whether gone, in another world or missing
        // coordinates, have their waypoints removed.
        for (UUID previous : new HashSet<>(injectedWaypointIds)) {
            if (!keep.contains(previous)) {
                manager.untrackWaypoint(TrackedWaypoint.empty(previous));
            }
        }

        // The set now equals exactly what the manager holds from this controller.
        injectedWaypointIds.clear();
        injectedWaypointIds.addAll(keep);
    }

    /**
     * Untracks every injected waypoint. A runtime failure is logged, and the set is still emptied,
     * so the next tick starts fresh.
     */
    public void clear(Minecraft client) {
        if (injectedWaypointIds.isEmpty()) {
            return;
        }

        try {
            ClientPacketListener connection = client == null ? null : client.getConnection();
            if (connection != null) {
                ClientWaypointManager manager = connection.getWaypointManager();
                for (UUID waypointId : injectedWaypointIds) {
                    manager.untrackWaypoint(TrackedWaypoint.empty(waypointId));
                }
            }
        } catch (RuntimeException exception) {
            FriendMod.LOGGER.warn("Failed to clear friend locator waypoints", exception);
        }

        injectedWaypointIds.clear();
    }

    /**
     * Returns true if the manager tracks any UUID id this controller did not inject. Only ids
     * whose Either holds a UUID on its left side are collected.
     */
    private boolean vanillaLocatorActive(Minecraft client, ClientWaypointManager manager) {
        if (!manager.hasWaypoints()) {
            return false;
        }

        Set<UUID> tracked = new HashSet<>();
        manager.forEachWaypoint(client.player, waypoint -> waypoint.id().ifLeft(tracked::add));
        for (UUID trackedId : tracked) {
            if (!injectedWaypointIds.contains(trackedId)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Needs a non-blank world id on both sides and all three coordinates present; world ids
     * compare ignoring case.
     */
    private static boolean sameWorldLocation(BackendClient.FriendResult friend, String localWorld) {
        return friend != null
                && localWorld != null
                && !localWorld.isBlank()
                && friend.worldId() != null
                && !friend.worldId().isBlank()
                && friend.posX() != null
                && friend.posY() != null
                && friend.posZ() != null
                && localWorld.equalsIgnoreCase(friend.worldId());
    }

    private static String currentWorldId(Minecraft client) {
        try {
            return MinecraftCompat.dimensionId(client);
        } catch (RuntimeException ignored) {
            return "";
        }
    }

    /**
     * Returns the first loaded player that matches, or null when none does.
     */
    private static Player findLoadedPlayer(Minecraft client, UUID profileId, String playerName) {
        for (AbstractClientPlayer player : client.level.players()) {
            if (player.getUUID().equals(profileId)
                    || MinecraftCompat.profileName(player.getGameProfile()).equalsIgnoreCase(playerName)) {
                return player;
            }
        }
        return null;
    }

    /**
     * Accepts 32 hex digits with or without dashes. Unsigned parsing lets halves such as
     * "ffffffffffffffff" fit a long; a wrong length or a non-hex digit gives null.
     */
    private static UUID profileUuid(String profileId) {
        if (profileId == null) {
            return null;
        }

        String hex = profileId.replace("-", "").toLowerCase();
        if (hex.length() != 32) {
            return null;
        }

        try {
            return new UUID(
                    Long.parseUnsignedLong(hex.substring(0, 16), 16),
                    Long.parseUnsignedLong(hex.substring(16), 16));
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Each channel is 80 plus a non-negative floorMod of the hash, so it falls within 80..219 even
     * for negative hashes. A null name gives hash 0, so all three channels are 80 and the result
     * is 0x505050.
     */
    private static int colorForName(String name) {
        int hash = name == null ? 0 : name.toLowerCase().hashCode();
        int red = 80 + Math.floorMod(hash, 140);
        int green = 80 + Math.floorMod(hash / 7, 140);
        int blue = 80 + Math.floorMod(hash / 13, 140);
        return (red << 16) | (green << 8) | blue;
    }
}
