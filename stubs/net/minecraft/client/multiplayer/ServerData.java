// Stand-in for Minecraft's ServerData (the game is not available here): a server's name and address.
package net.minecraft.client.multiplayer;

public final class ServerData {
    public String name;
    public String ip;
    private final Type type;

    public ServerData(String name, String ip, Type type) {
        this.name = name;
        this.ip = ip;
        this.type = type;
    }

    public void copyNameIconFrom(ServerData other) {
        this.name = other.name;
    }

    public void copyFrom(ServerData other) {
        this.name = other.name;
        this.ip = other.ip;
    }

    @Override
    public String toString() {
        return "ServerData[" + this.name + " " + this.ip + " " + this.type + "]";
    }

    public enum Type {
        OTHER
    }
}
