// Stand-in for the host (Forge 47): a config's sections and values. A value answers its default
// until a file that holds a valid value for its key is loaded.
package net.minecraftforge.common;

import com.electronwill.nightconfig.core.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public class ForgeConfigSpec {

    private final List<ConfigValue<?>> values;

    private ForgeConfigSpec(List<ConfigValue<?>> values) {
        this.values = values;
    }

    /** Takes each key that the config holds inside its [section]; a missing or invalid one keeps its value. */
    public void setConfig(Config config) {
        // An invalid or missing value is left as it is here; Forge instead corrects it to the
        // default and saves the file.
        for (ConfigValue<?> value : values) {
            Object raw = config.get(value.path);
            if (raw != null && value.validator.test(raw)) {
                value.setRaw(raw);
            }
        }
    }

    public static class Builder {

        private final List<String> section = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();

        /**
         * The comment is discarded; Forge attaches it to the next value and writes it to the file.
         */
        public Builder comment(String... comment) {
            return this;
        }

        public Builder push(String name) {
            section.add(name);
            return this;
        }

        public Builder pop() {
            section.remove(section.size() - 1);
            return this;
        }

        private List<String> path(String key) {
            List<String> path = new ArrayList<>(section);
            path.add(key);
            return path;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            return value;
        }

        public BooleanValue define(String key, boolean defaultValue) {
            return add(new BooleanValue(path(key), defaultValue));
        }

        public <T> ConfigValue<T> define(String key, T defaultValue) {
            return add(new ConfigValue<>(path(key), defaultValue, defaultValue.getClass()::isInstance));
        }

        public IntValue defineInRange(String key, int defaultValue, int min, int max) {
            return add(new IntValue(path(key), defaultValue, raw -> raw instanceof Integer i && i >= min && i <= max));
        }

        public <T> ConfigValue<List<? extends T>> defineList(String key, List<? extends T> defaultValue, Predicate<Object> elementValidator) {
            return add(new ConfigValue<>(path(key), defaultValue, raw -> raw instanceof List<?> list && list.stream().allMatch(elementValidator)));
        }

        public ForgeConfigSpec build() {
            return new ForgeConfigSpec(values);
        }
    }

    public static class ConfigValue<T> {

        private final List<String> path;
        private final Predicate<Object> validator;
        private volatile T value;

        ConfigValue(List<String> path, T defaultValue, Predicate<Object> validator) {
            this.path = path;
            this.value = defaultValue;
            this.validator = validator;
        }

        public T get() {
            return value;
        }

        public void set(T value) {
            this.value = value;
        }

        @SuppressWarnings("unchecked")
        private void setRaw(Object raw) {
            set((T) raw);
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {

        BooleanValue(List<String> path, boolean defaultValue) {
            super(path, defaultValue, Boolean.class::isInstance);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {

        IntValue(List<String> path, int defaultValue, Predicate<Object> validator) {
            super(path, defaultValue, validator);
        }
    }
}
