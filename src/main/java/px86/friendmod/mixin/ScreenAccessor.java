/*
 * Mixin invoker that exposes Screen's non-public addRenderableWidget. Mod code casts a Screen to
 * this interface to add a widget to a screen it did not build.
 */
package px86.friendmod.mixin;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(Screen.class)
public interface ScreenAccessor {
    @Invoker("addRenderableWidget")
    <T extends AbstractWidget> T friendmod$addDrawableChild(T widget);
}
