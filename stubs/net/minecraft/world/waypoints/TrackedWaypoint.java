// Stand-in for Minecraft's TrackedWaypoint (the game is not available here): a waypoint the client tracks, with its id, icon and position.
package net.minecraft.world.waypoints;

import java.util.UUID;

import com.mojang.datafixers.util.Either;

import net.minecraft.core.BlockPos;

public final class TrackedWaypoint {
    private final Either<UUID, String> id;
    private final Waypoint.Icon icon;
    private final BlockPos position;

    private TrackedWaypoint(Either<UUID, String> id, Waypoint.Icon icon, BlockPos position) {
        this.id = id;
        this.icon = icon;
        this.position = position;
    }

    public static TrackedWaypoint setPosition(UUID id, Waypoint.Icon icon, BlockPos position) {
        return new TrackedWaypoint(Either.left(id), icon, position);
    }

    public static TrackedWaypoint empty(UUID id) {
        return new TrackedWaypoint(Either.left(id), new Waypoint.Icon(), null);
    }

    public Either<UUID, String> id() {
        return this.id;
    }

    public Waypoint.Icon icon() {
        return this.icon;
    }

    public BlockPos position() {
        return this.position;
    }
}
