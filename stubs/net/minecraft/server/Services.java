// Stand-in for Minecraft's Services (the game is not available here): the online services the client uses; here only the session service.
package net.minecraft.server;

import com.mojang.authlib.minecraft.MinecraftSessionService;

public record Services(MinecraftSessionService sessionService) {
}
