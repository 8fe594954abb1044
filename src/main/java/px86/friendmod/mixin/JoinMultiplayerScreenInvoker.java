/*
 * Mixin accessor: a JoinMultiplayerScreen can be cast to this interface to invoke its join method
 * with a ServerData.
 */
package px86.friendmod.mixin;

import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.multiplayer.ServerData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(JoinMultiplayerScreen.class)
public interface JoinMultiplayerScreenInvoker {
    @Invoker("join")
    void friendmod$join(ServerData server);
}
