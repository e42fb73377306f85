/*
 * Stand-in for OneConfig's cc.polyfrost.oneconfig.config.annotations.HUD (not the real class), written from
 * BridgeLab's calls: only what the project and its tests/example use.
 */
package cc.polyfrost.oneconfig.config.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** A HUD element field (a TextHud). */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface HUD {
    String name();

    String category() default "General";

    String subcategory() default "";
}
