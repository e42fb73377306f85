/*
 * Stand-in for Forge's net.minecraftforge.fml.client.IModGuiFactory (not the real interface), written
 * from BridgeLab's calls: the methods the project's factory overrides and the nested types they name.
 */
package net.minecraftforge.fml.client;

import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;

/**
 * Both nested types are empty here. Forge's category carries parent and child names, and its
 * handler declares drawing and callback methods.
 */
public interface IModGuiFactory {

    void initialize(Minecraft minecraftInstance);

    /** The mod's config screen class; a host makes it with the parent screen as its argument. */
    Class<? extends GuiScreen> mainConfigGuiClass();

    Set<RuntimeOptionCategoryElement> runtimeGuiCategories();

    RuntimeOptionGuiHandler getHandlerFor(RuntimeOptionCategoryElement element);

    /** A runtime option category (BridgeLab offers none). */
    class RuntimeOptionCategoryElement {
    }

    /** Draws a runtime option category (BridgeLab offers none). */
    interface RuntimeOptionGuiHandler {
    }
}
