/*
 * Holds one instance of each service, created when the class loads and returned by the static
 * accessors, so every caller shares the same objects.
 */
package px86.friendmod.service;

public final class FriendModServices {
    /**
     * A single BackendClient is passed to the social, world session and voice relay services, so
     * all three use the same backend connection object.
     */
    private static final BackendClient BACKEND_CLIENT = new BackendClient();
    private static final SocialManager SOCIAL_MANAGER = new SocialManager(BACKEND_CLIENT);
    private static final WorldSessionController WORLD_SESSION_CONTROLLER = new WorldSessionController(BACKEND_CLIENT);
    private static final VoiceRelayController VOICE_RELAY_CONTROLLER = new VoiceRelayController(BACKEND_CLIENT);
    private static final GeyserLanController GEYSER_LAN_CONTROLLER = new GeyserLanController();
    private static final FriendLocatorController FRIEND_LOCATOR_CONTROLLER = new FriendLocatorController();

    private FriendModServices() {
    }

    public static BackendClient backendClient() {
        return BACKEND_CLIENT;
    }

    public static SocialManager socialManager() {
        return SOCIAL_MANAGER;
    }

    public static WorldSessionController worldSessionController() {
        return WORLD_SESSION_CONTROLLER;
    }

    public static VoiceRelayController voiceRelayController() {
        return VOICE_RELAY_CONTROLLER;
    }

    public static GeyserLanController geyserLanController() {
        return GEYSER_LAN_CONTROLLER;
    }

    public static FriendLocatorController friendLocatorController() {
        return FRIEND_LOCATOR_CONTROLLER;
    }
}
