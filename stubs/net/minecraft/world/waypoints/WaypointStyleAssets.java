// Stand-in for Minecraft's WaypointStyleAssets (the game is not available here): the waypoint icon styles.
package net.minecraft.world.waypoints;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public interface WaypointStyleAssets {
    ResourceKey DEFAULT = new ResourceKey(Identifier.withDefaultNamespace("waypoint_style_asset"), Identifier.withDefaultNamespace("default"));
}
