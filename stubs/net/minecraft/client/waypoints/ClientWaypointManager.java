// Stand-in for Minecraft's ClientWaypointManager (the game is not available here): the waypoints the client tracks, by id.
package net.minecraft.client.waypoints;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import com.mojang.datafixers.util.Either;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.waypoints.TrackedWaypoint;

public final class ClientWaypointManager {
    private final Map<Either<UUID, String>, TrackedWaypoint> waypoints = new LinkedHashMap<>();

    public boolean hasWaypoints() {
        return !this.waypoints.isEmpty();
    }

    public void forEachWaypoint(Entity viewer, Consumer<TrackedWaypoint> action) {
        List.copyOf(this.waypoints.values()).forEach(action);
    }

    public void trackWaypoint(TrackedWaypoint waypoint) {
        this.waypoints.put(waypoint.id(), waypoint);
    }

    public void updateWaypoint(TrackedWaypoint waypoint) {
        this.waypoints.replace(waypoint.id(), waypoint);
    }

    public void untrackWaypoint(TrackedWaypoint waypoint) {
        this.waypoints.remove(waypoint.id());
    }
}
