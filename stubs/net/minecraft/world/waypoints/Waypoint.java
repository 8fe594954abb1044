// Stand-in for Minecraft's Waypoint (the game is not available here): a waypoint's icon, its style and colour.
package net.minecraft.world.waypoints;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;

public interface Waypoint {
    final class Icon {
        public ResourceKey style = WaypointStyleAssets.DEFAULT;
        public Optional<Integer> color = Optional.empty();
    }
}
