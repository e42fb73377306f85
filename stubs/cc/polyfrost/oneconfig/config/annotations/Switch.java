/*
 * Stand-in for OneConfig's cc.polyfrost.oneconfig.config.annotations.Switch (not the real class), written from
 * BridgeLab's calls: only what the project and its tests/example use.
 */
package cc.polyfrost.oneconfig.config.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** A boolean option (a toggle switch). */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Switch {
    String name();

    String description() default "";

    int size() default 1;

    String category() default "General";

    String subcategory() default "";
}
