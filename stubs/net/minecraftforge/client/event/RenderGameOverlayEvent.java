/*
 * Stand-in for Forge's net.minecraftforge.client.event.RenderGameOverlayEvent (not the real class),
 * written from BridgeLab's calls: only what the project and its tests/example use.
 */
package net.minecraftforge.client.event;

import net.minecraft.client.gui.ScaledResolution;
import net.minecraftforge.fml.common.eventhandler.Event;

public class RenderGameOverlayEvent extends Event {

    /** The overlay part being drawn. */
    public enum ElementType {
        /**
         * Only two overlay parts exist here. Forge's ElementType lists many more, such as HOTBAR
         * and CHAT.
         */
        ALL, TEXT
    }

    public final float partialTicks;
    public final ScaledResolution resolution;
    public final ElementType type;

    /** The whole overlay frame (type ALL). */
    public RenderGameOverlayEvent(float partialTicks, ScaledResolution resolution) {
        this.partialTicks = partialTicks;
        this.resolution = resolution;
        this.type = ElementType.ALL;
    }

    private RenderGameOverlayEvent(RenderGameOverlayEvent parent, ElementType type) {
        this.partialTicks = parent.partialTicks;
        this.resolution = parent.resolution;
        this.type = type;
    }

    /** Posted after one part of the overlay frame has been drawn. */
    public static class Post extends RenderGameOverlayEvent {

        public Post(RenderGameOverlayEvent parent, ElementType type) {
            super(parent, type);
        }
    }
}
