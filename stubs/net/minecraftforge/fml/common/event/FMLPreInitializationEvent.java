/*
 * Stand-in for Forge's net.minecraftforge.fml.common.event.FMLPreInitializationEvent (not the real class),
 * written from BridgeLab's calls: only what the project and its tests/example use.
 */
package net.minecraftforge.fml.common.event;

import java.io.File;

public class FMLPreInitializationEvent {

    private final File configDirectory;

    /** Host side: the game's config folder (for example <game folder>/config). */
    public FMLPreInitializationEvent(File configDirectory) {
        this.configDirectory = configDirectory;
    }

    public File getModConfigurationDirectory() {
        return configDirectory;
    }
}
