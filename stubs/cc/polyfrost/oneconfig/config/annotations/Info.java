/*
 * Stand-in for OneConfig's cc.polyfrost.oneconfig.config.annotations.Info (not the real class), written from
 * BridgeLab's calls: only what the project and its tests/example use.
 */
package cc.polyfrost.oneconfig.config.annotations;

import cc.polyfrost.oneconfig.config.data.InfoType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** A line of information text (the field's value is not used). */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Info {
    String text();

    InfoType type();

    int size() default 1;

    String category() default "General";

    String subcategory() default "";
}
