/*
 * Stand-in for Forge's net.minecraftforge.fml.common.Mod (not the real annotation), written from
 * BridgeLab's calls: only the attributes the project sets, kept at run time so a host can read them.
 */
package net.minecraftforge.fml.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Mod {

    String modid();

    String name() default "";

    String version() default "";

    /** Class name of the mod's IModGuiFactory. */
    String guiFactory() default "";

    /** True when the mod's details come from mcmod.info. */
    boolean useMetadata() default false;

    /** Version range of the game the mod loads on. */
    String acceptedMinecraftVersions() default "";

    /** Marks the mod's lifecycle methods (preInit, init), each taking one lifecycle event. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    @interface EventHandler {
    }
}
