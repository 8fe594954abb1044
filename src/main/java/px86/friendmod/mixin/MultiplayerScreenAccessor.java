/*
 * Exposes the multiplayer screen's private server selection list through a mixin accessor, so
 * other code can read the list widget that screen holds.
 */
package px86.friendmod.mixin;

import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.gui.screens.multiplayer.ServerSelectionList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(JoinMultiplayerScreen.class)
public interface MultiplayerScreenAccessor {
    @Accessor("serverSelectionList")
    ServerSelectionList friendmod$getServerListWidget();
}
