/*
 * Keeps the session id, relay host and relay port of one voice session behind the object's lock.
 * activate replaces all three unconditionally, while update and deactivate act only when their
 * session id equals the stored one, so calls that name an older session are ignored.
 */
package px86.friendmod.service;

import net.minecraft.client.Minecraft;

// Holds the voice relay endpoint of the hosted session; nothing in the mod captures or plays voice yet.
public final class VoiceRelayController {
    private final BackendClient backendClient;

    private String sessionId;
    private String relayHost;
    private Integer relayPort;

    public VoiceRelayController(BackendClient backendClient) {
        this.backendClient = backendClient;
    }

    public synchronized void activate(Minecraft client, String sessionId, String relayHost, Integer relayPort) {
        this.sessionId = sessionId;
        this.relayHost = relayHost;
        this.relayPort = relayPort;
    }

    public synchronized void update(Minecraft client, String sessionId, String relayHost, Integer relayPort) {
        // A null id never matches, so update cannot fill in an inactive controller.
        if (sessionId != null && sessionId.equals(this.sessionId)) {
            this.relayHost = relayHost;
            this.relayPort = relayPort;
        }
    }

    public synchronized void deactivate(String sessionId) {
        if (sessionId != null && sessionId.equals(this.sessionId)) {
            this.sessionId = null;
            this.relayHost = null;
            this.relayPort = null;
        }
    }
}
