// Stand-in for the host (Forge 47): records each registered config and loads the files of a
// type from a folder, with night-config.
package net.minecraftforge.fml;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.config.ModConfig;

public class ModLoadingContext {

    private static final ModLoadingContext INSTANCE = new ModLoadingContext();

    private record Registration(ModConfig.Type type, ForgeConfigSpec spec, String fileName) {
    }

    private final List<Registration> configs = new CopyOnWriteArrayList<>();

    public static ModLoadingContext get() {
        return INSTANCE;
    }

    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec, String fileName) {
        configs.add(new Registration(type, spec, fileName));
    }

    /** Sets each config of that type from its file in the folder, where that file exists. */
    public void loadConfigs(ModConfig.Type type, Path folder) {
        for (Registration registration : configs) {
            Path file = folder.resolve(registration.fileName());
            // A missing file is skipped; Forge writes one with defaults.
            if (registration.type() == type && Files.exists(file)) {
                try (CommentedFileConfig config = CommentedFileConfig.of(file)) {
                    config.load();
                    registration.spec().setConfig(config);
                }
            }
        }
    }
}
