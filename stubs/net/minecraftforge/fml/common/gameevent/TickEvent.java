/*
 * Stand-in for Forge's net.minecraftforge.fml.common.gameevent.TickEvent (not the real class), written
 * from BridgeLab's calls: the client tick, posted once with START and once with END around each game tick.
 */
package net.minecraftforge.fml.common.gameevent;

import net.minecraftforge.fml.common.eventhandler.Event;

public class TickEvent extends Event {

    public enum Phase {
        START, END
    }

    /**
     * Forge's TickEvent also has type and side fields and takes them in its constructor; this stub
     * has only phase.
     */
    public final Phase phase;

    public TickEvent(Phase phase) {
        this.phase = phase;
    }

    public static class ClientTickEvent extends TickEvent {

        public ClientTickEvent(Phase phase) {
            super(phase);
        }
    }
}
