// Stand-in for authlib's session service (Mojang's session server is not reachable here): joining accepts any non-blank access token.
package com.mojang.authlib.minecraft;

import java.util.UUID;

public final class MinecraftSessionService {
    public void joinServer(UUID profileId, String accessToken, String serverId) {
        if (accessToken == null || accessToken.isBlank()) {
            throw new IllegalStateException("Invalid session (try restarting your game)");
        }
    }
}
