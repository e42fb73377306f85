/*
 * Stand-in for Forge's net.minecraftforge.fml.common.event.FMLInitializationEvent (not the real class),
 * written from BridgeLab's calls: the project only receives it, so it carries nothing.
 */
package net.minecraftforge.fml.common.event;

public class FMLInitializationEvent {

    public FMLInitializationEvent() {
    }
}
