// Stand-in for Minecraft's Entity (the game is not available here): an entity's id and position.
package net.minecraft.world.entity;

import java.util.UUID;

public abstract class Entity {
    private final UUID uuid;
    private double x;
    private double y;
    private double z;

    protected Entity(UUID uuid) {
        this.uuid = uuid;
    }

    public UUID getUUID() {
        return this.uuid;
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getBlockX() {
        return (int) Math.floor(this.x);
    }

    public int getBlockY() {
        return (int) Math.floor(this.y);
    }

    public int getBlockZ() {
        return (int) Math.floor(this.z);
    }
}
