/*
 * Stand-in for OneConfig's cc.polyfrost.oneconfig.config.elements.BasicOption (not the real class),
 * written from BridgeLab's calls: only what the project and its tests/example use.
 */
package cc.polyfrost.oneconfig.config.elements;

import cc.polyfrost.oneconfig.config.annotations.Button;
import cc.polyfrost.oneconfig.config.annotations.Dropdown;
import cc.polyfrost.oneconfig.config.annotations.HUD;
import cc.polyfrost.oneconfig.config.annotations.Info;
import cc.polyfrost.oneconfig.config.annotations.Slider;
import cc.polyfrost.oneconfig.config.annotations.Switch;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/**
 * One option made from an annotated field. set(value) is what a click on the option does: it
 * assigns the field (a button runs its Runnable instead), runs the option's listeners, then lets
 * the config save.
 */
public class BasicOption {
    public static final String TYPE_SWITCH = "switch";
    public static final String TYPE_DROPDOWN = "dropdown";
    public static final String TYPE_SLIDER = "slider";
    public static final String TYPE_BUTTON = "button";
    public static final String TYPE_INFO = "info";
    public static final String TYPE_HUD = "hud";

    public final Field field;
    public final Object parent;
    /** One of the constants above. */
    public String type;
    public String name = "";
    public String description = "";
    public String category = "";
    public String subcategory = "";
    public int size = 1;
    /** Dropdown entries; slider range and step; button or info text. */
    public String[] options = new String[0];
    public float min;
    public float max;
    public int step;
    public String text = "";

    private final Runnable onChange;
    private final List<Runnable> listeners = new ArrayList<Runnable>();
    private final List<Supplier<Boolean>> hideConditions = new ArrayList<Supplier<Boolean>>();

    /** onChange runs after a value was set (the config saves there). */
    public BasicOption(Field field, Object parent, Annotation annotation, Runnable onChange) {
        // OneConfig's BasicOption is abstract, with one subclass per kind of option. This stub
        // handles every kind in one class, chosen by its type field.
        this.field = field;
        this.parent = parent;
        this.onChange = onChange;
        field.setAccessible(true);
        if (annotation instanceof Switch) {
            Switch a = (Switch) annotation;
            describe(TYPE_SWITCH, a.name(), a.description(), a.category(), a.subcategory(), a.size());
        } else if (annotation instanceof Dropdown) {
            Dropdown a = (Dropdown) annotation;
            describe(TYPE_DROPDOWN, a.name(), a.description(), a.category(), a.subcategory(), a.size());
            options = a.options();
        } else if (annotation instanceof Slider) {
            Slider a = (Slider) annotation;
            describe(TYPE_SLIDER, a.name(), a.description(), a.category(), a.subcategory(), 1);
            min = a.min();
            max = a.max();
            step = a.step();
        } else if (annotation instanceof Button) {
            Button a = (Button) annotation;
            describe(TYPE_BUTTON, a.name(), a.description(), a.category(), a.subcategory(), a.size());
            text = a.text();
        } else if (annotation instanceof Info) {
            Info a = (Info) annotation;
            describe(TYPE_INFO, "", "", a.category(), a.subcategory(), a.size());
            text = a.text();
        } else if (annotation instanceof HUD) {
            HUD a = (HUD) annotation;
            describe(TYPE_HUD, a.name(), "", a.category(), a.subcategory(), 2);
        }
    }

    private void describe(String type, String name, String description, String category, String subcategory, int size) {
        this.type = type;
        this.name = name;
        this.description = description;
        this.category = category;
        this.subcategory = subcategory;
        this.size = size;
    }

    /** The field's current value (a button's Runnable). */
    public Object get() {
        try {
            return field.get(parent);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A player's click: assigns the field (numbers are converted to the field's type), or runs the
     * button's Runnable; then runs the listeners and saves.
     */
    public void set(Object value) {
        if (TYPE_BUTTON.equals(type)) {
            Object action = get();
            if (action instanceof Runnable) {
                ((Runnable) action).run();
            }
        } else {
            try {
                field.set(parent, convert(value, field.getType()));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        for (Runnable listener : new ArrayList<Runnable>(listeners)) {
            listener.run();
        }
        if (!TYPE_BUTTON.equals(type)) {
            onChange.run();
        }
    }

    public void addListener(Runnable listener) {
        listeners.add(listener);
    }

    public void addHideCondition(Supplier<Boolean> condition) {
        hideConditions.add(condition);
    }

    /** True while any hideIf condition holds. */
    public boolean isHidden() {
        for (Supplier<Boolean> condition : hideConditions) {
            Boolean hidden = condition.get();
            if (hidden != null && hidden) {
                return true;
            }
        }
        return false;
    }

    private static Object convert(Object value, Class<?> type) {
        if (value instanceof Number) {
            Number number = (Number) value;
            if (type == int.class || type == Integer.class) {
                return number.intValue();
            }
            if (type == float.class || type == Float.class) {
                return number.floatValue();
            }
            if (type == double.class || type == Double.class) {
                return number.doubleValue();
            }
        }
        return value;
    }
}
