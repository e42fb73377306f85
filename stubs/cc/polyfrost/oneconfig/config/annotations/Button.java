/*
 * Stand-in for OneConfig's cc.polyfrost.oneconfig.config.annotations.Button (not the real class), written from
 * BridgeLab's calls: only what the project and its tests/example use.
 */
package cc.polyfrost.oneconfig.config.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** A button on a Runnable field: pressing it runs the Runnable. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Button {
    String name();

    String text();

    String description() default "";

    int size() default 1;

    String category() default "General";

    String subcategory() default "";
}
