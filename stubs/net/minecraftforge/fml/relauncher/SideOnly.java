/*
 * Stand-in for Forge's net.minecraftforge.fml.relauncher.SideOnly (not the real annotation), written from
 * BridgeLab's calls: marks classes meant for one side; nothing here strips them.
 */
package net.minecraftforge.fml.relauncher;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD, ElementType.FIELD, ElementType.CONSTRUCTOR})
public @interface SideOnly {
    Side value();
}
