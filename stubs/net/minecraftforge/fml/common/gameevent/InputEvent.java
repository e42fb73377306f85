/*
 * Stand-in for Forge's net.minecraftforge.fml.common.gameevent.InputEvent (not the real class), written
 * from BridgeLab's calls: posted after a key or mouse event; the details are read from Keyboard / Mouse.
 */
package net.minecraftforge.fml.common.gameevent;

import net.minecraftforge.fml.common.eventhandler.Event;

public class InputEvent extends Event {

    public static class KeyInputEvent extends InputEvent {
    }

    public static class MouseInputEvent extends InputEvent {
    }
}
