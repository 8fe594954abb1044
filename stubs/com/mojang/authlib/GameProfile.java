// Stand-in for authlib's GameProfile (authlib is not available here): a player's profile id and name.
package com.mojang.authlib;

import java.util.UUID;

public record GameProfile(UUID id, String name) {
}
