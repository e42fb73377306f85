/*
 * Stand-in for Forge's net.minecraftforge.fml.common.eventhandler.Event (not the real class), written
 * from BridgeLab's calls: the base type of everything posted on an EventBus.
 */
package net.minecraftforge.fml.common.eventhandler;

/**
 * Has no cancellation or result support, unlike Forge's Event.
 */
public class Event {

    public Event() {
    }
}
