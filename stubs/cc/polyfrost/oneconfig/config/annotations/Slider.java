/*
 * Stand-in for OneConfig's cc.polyfrost.oneconfig.config.annotations.Slider (not the real class), written from
 * BridgeLab's calls: only what the project and its tests/example use.
 */
package cc.polyfrost.oneconfig.config.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** An int or float option between min and max (step 0 means no steps). */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Slider {
    String name();

    float min();

    float max();

    int step() default 0;

    String description() default "";

    String category() default "General";

    String subcategory() default "";

    boolean instant() default false;
}
