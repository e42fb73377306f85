/*
 * Stand-in for OneConfig's cc.polyfrost.oneconfig.config.Config (not the real class), written from
 * BridgeLab's calls: only what the project and its tests/example use.
 */
package cc.polyfrost.oneconfig.config;

import cc.polyfrost.oneconfig.config.annotations.Button;
import cc.polyfrost.oneconfig.config.annotations.Dropdown;
import cc.polyfrost.oneconfig.config.annotations.HUD;
import cc.polyfrost.oneconfig.config.annotations.Info;
import cc.polyfrost.oneconfig.config.annotations.Slider;
import cc.polyfrost.oneconfig.config.annotations.Switch;
import cc.polyfrost.oneconfig.config.data.Mod;
import cc.polyfrost.oneconfig.config.elements.BasicOption;
import cc.polyfrost.oneconfig.config.elements.OptionCategory;
import cc.polyfrost.oneconfig.config.elements.OptionPage;
import cc.polyfrost.oneconfig.config.elements.OptionSubcategory;
import cc.polyfrost.oneconfig.gui.OneConfigGui;
import cc.polyfrost.oneconfig.gui.pages.ModConfigPage;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;

/**
 * A mod's settings: the annotated fields of the subclass become options on mod.defaultPage.
 * Switch, dropdown and slider values are kept in a JSON file (field name to value) in the game
 * folder's OneConfig/ folder (apart from the mods' own config/ files): loaded by initialize(),
 * written after every option change.
 */
public class Config {
    public final Mod mod;
    /** Every option by its field name. */
    public final HashMap<String, BasicOption> optionNames = new LinkedHashMap<String, BasicOption>();
    private final String configFile;

    public Config(Mod mod, String configFile) {
        this.mod = mod;
        this.configFile = configFile;
    }

    /** Builds the options from the annotated fields, then loads the saved values. */
    public void initialize() {
        generateOptionList(this, mod.defaultPage, mod, false);
        load();
    }

    /** Opens the settings screen on the mod's page. */
    public void openGui() {
        Minecraft.func_71410_x().func_147108_a(new OneConfigGui(new ModConfigPage(mod.defaultPage, true)));
    }

    /**
     * Adds an option for every annotated field of instance (subclass fields first) to page,
     * grouped by category and subcategory, and registers it in optionNames. migrate is not used.
     */
    protected void generateOptionList(Object instance, OptionPage page, Mod mod, boolean migrate) {
        Runnable save = new Runnable() {
            @Override
            public void run() {
                save();
            }
        };
        for (Class<?> type = instance.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                Annotation annotation = optionAnnotation(field);
                if (annotation == null) {
                    continue;
                }
                BasicOption option = new BasicOption(field, instance, annotation, save);
                subcategory(page, option.category, option.subcategory).options.add(option);
                optionNames.put(field.getName(), option);
            }
        }
    }

    /** Hides the named option while condition gives true (unknown names are ignored). */
    protected void hideIf(String option, Supplier<Boolean> condition) {
        BasicOption basicOption = optionNames.get(option);
        if (basicOption != null) {
            basicOption.addHideCondition(condition);
        }
    }

    /** Runs listener after the named option's value was set (unknown names are ignored). */
    protected void addListener(String option, Runnable listener) {
        BasicOption basicOption = optionNames.get(option);
        if (basicOption != null) {
            basicOption.addListener(listener);
        }
    }

    private static Annotation optionAnnotation(Field field) {
        Annotation annotation = field.getAnnotation(Switch.class);
        if (annotation == null) {
            annotation = field.getAnnotation(Dropdown.class);
        }
        if (annotation == null) {
            annotation = field.getAnnotation(Slider.class);
        }
        if (annotation == null) {
            annotation = field.getAnnotation(Button.class);
        }
        if (annotation == null) {
            annotation = field.getAnnotation(Info.class);
        }
        if (annotation == null) {
            annotation = field.getAnnotation(HUD.class);
        }
        return annotation;
    }

    private static OptionSubcategory subcategory(OptionPage page, String categoryName, String subcategoryName) {
        OptionCategory category = page.categories.get(categoryName);
        if (category == null) {
            category = new OptionCategory();
            page.categories.put(categoryName, category);
        }
        for (OptionSubcategory subcategory : category.subcategories) {
            if (subcategory.getName().equals(subcategoryName)) {
                return subcategory;
            }
        }
        OptionSubcategory subcategory = new OptionSubcategory(subcategoryName, categoryName);
        category.subcategories.add(subcategory);
        return subcategory;
    }

    /** Only switches, dropdowns and sliders hold saved values. */
    private static boolean isSaved(BasicOption option) {
        return BasicOption.TYPE_SWITCH.equals(option.type)
                || BasicOption.TYPE_DROPDOWN.equals(option.type)
                || BasicOption.TYPE_SLIDER.equals(option.type);
    }

    /** <game folder>/OneConfig/<configFile>, or null before the game exists. */
    private File file() {
        Minecraft minecraft = Minecraft.func_71410_x();
        // OneConfig keeps config files in per-profile folders under OneConfig/profiles. This stub
        // writes directly into OneConfig/.
        return minecraft == null ? null : new File(new File(minecraft.gameDirectory, "OneConfig"), configFile);
    }

    /**
     * This stub saves only the boolean and number values of switches, dropdowns and sliders.
     * OneConfig instead serializes the config object's fields with Gson.
     */
    private void save() {
        File file = file();
        if (file == null) {
            return;
        }
        JsonObject json = new JsonObject();
        for (Map.Entry<String, BasicOption> entry : optionNames.entrySet()) {
            if (!isSaved(entry.getValue())) {
                continue;
            }
            Object value = entry.getValue().get();
            if (value instanceof Boolean) {
                json.addProperty(entry.getKey(), (Boolean) value);
            } else if (value instanceof Number) {
                json.addProperty(entry.getKey(), (Number) value);
            }
        }
        file.getParentFile().mkdirs();
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            writer.write(new GsonBuilder().setPrettyPrinting().create().toJson(json));
        } catch (IOException e) {
            throw new IllegalStateException("Could not save " + file, e);
        }
    }

    /** Assigns the saved values to the fields (listeners do not run); a missing file changes nothing. */
    private void load() {
        File file = file();
        if (file == null || !file.isFile()) {
            return;
        }
        JsonObject json;
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            json = new JsonParser().parse(reader).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("Could not read " + file, e);
        }
        for (Map.Entry<String, BasicOption> entry : optionNames.entrySet()) {
            BasicOption option = entry.getValue();
            JsonElement value = json.get(entry.getKey());
            if (value == null || !isSaved(option)) {
                continue;
            }
            Class<?> type = option.field.getType();
            try {
                if (type == boolean.class) {
                    option.field.set(option.parent, value.getAsBoolean());
                } else if (type == int.class) {
                    option.field.set(option.parent, value.getAsInt());
                } else if (type == float.class) {
                    option.field.set(option.parent, value.getAsFloat());
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
