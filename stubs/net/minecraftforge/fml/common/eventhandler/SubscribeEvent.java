/*
 * Stand-in for Forge's net.minecraftforge.fml.common.eventhandler.SubscribeEvent (not the real
 * annotation), written from BridgeLab's calls: marks a public method taking one Event subtype.
 */
package net.minecraftforge.fml.common.eventhandler;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Unlike Forge's annotation, this one has no priority or receiveCanceled elements.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SubscribeEvent {
}
