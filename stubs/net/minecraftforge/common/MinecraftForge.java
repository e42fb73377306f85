/*
 * Stand-in for Forge's net.minecraftforge.common.MinecraftForge (not the real class), written from
 * BridgeLab's calls: only the shared event bus.
 */
package net.minecraftforge.common;

import net.minecraftforge.fml.common.eventhandler.EventBus;

public final class MinecraftForge {

    public static final EventBus EVENT_BUS = new EventBus();

    private MinecraftForge() {
    }
}
