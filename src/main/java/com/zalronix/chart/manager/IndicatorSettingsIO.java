package com.zalronix.chart.manager;

import com.zalronix.chart.indicator.Indicator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import javafx.scene.control.Alert;
import javafx.stage.FileChooser;
import javafx.stage.Window;

public class IndicatorSettingsIO {

    private static final String PRESETS_FOLDER_NAME = ".zalronix_presets";
    private static final String INDICATOR_SUBFOLDER = "indicators";

    /**
     * Gets the dedicated directory for indicator presets on the local machine.
     * Creates it if it doesn't exist.
     * Path: ~/.zalronix_presets/indicators/
     * 
     * @return The directory for indicator presets.
     * @throws IOException If the directory cannot be created.
     */
    private static File getIndicatorPresetsDirectory() throws IOException {
        // Resolves to <user.home>/.zalronix_presets/indicators. createDirectories also builds
        // missing parents and throws IOException if it cannot.
        Path presetsDir = Paths.get(System.getProperty("user.home"), PRESETS_FOLDER_NAME,
                INDICATOR_SUBFOLDER);
        if (!Files.exists(presetsDir)) {
            Files.createDirectories(presetsDir);
        }
        return presetsDir.toFile();
    }

    /**
     * Saves the settings of a given indicator to a local .properties file.
     * Prompts the user for a file name.
     * 
     * @param indicator The indicator instance to save.
     * @param ownerWindow The owner window for the file chooser dialog.
     * @return true when the preset file was written
     */
    public static boolean saveSettings(Indicator indicator, Window ownerWindow) {
        // Without an owner window the call does nothing and no dialog is shown.
        if (indicator == null || ownerWindow == null) {
            return false;
        }

        try {
            FileChooser fileChooser = new FileChooser();
            fileChooser.setTitle("Save Indicator Preset");
            fileChooser.setInitialDirectory(getIndicatorPresetsDirectory());
            // Suggest a default filename based on the indicator name
            fileChooser.setInitialFileName(indicator.getName().replaceAll("[^a-zA-Z0-9.-]", "_") + ".properties");
            fileChooser.getExtensionFilters().add(
                new FileChooser.ExtensionFilter("Indicator Presets (*.properties)", "*.properties")
            );

            // Returns null when the user cancels, in which case nothing is written.
            File file = fileChooser.showSaveDialog(ownerWindow);

            if (file != null) {
                Properties props = indicator.saveSettings();
                // FileOutputStream truncates an existing file, so choosing an existing preset name
                // overwrites it.
                try (OutputStream output = new FileOutputStream(file)) {
                    // store writes the comment line and a timestamp line before the key/value
                    // pairs.
                    props.store(output, "Indicator Preset for " + indicator.getName());
                }
                return true;
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            Alert alert = new Alert(Alert.AlertType.ERROR, "Could not save indicator settings: " + ex.getMessage());
            alert.initOwner(ownerWindow);
            alert.showAndWait();
        }
        return false;
    }

    /**
     * Loads indicator settings from a local .properties file and applies them.
     * Prompts the user to select a file.
     * 
     * @param indicator The indicator instance to load settings into.
     * @param ownerWindow The owner window for the file chooser dialog.
     * @return true when settings were read from a file into the indicator
     */
    public static boolean loadSettings(Indicator indicator, Window ownerWindow) {
        if (indicator == null || ownerWindow == null) {
            return false;
        }

        try {
            FileChooser fileChooser = new FileChooser();
            fileChooser.setTitle("Load Indicator Preset");
            fileChooser.setInitialDirectory(getIndicatorPresetsDirectory());
            fileChooser.getExtensionFilters().add(
                new FileChooser.ExtensionFilter("Indicator Presets (*.properties)", "*.properties")
            );

            File file = fileChooser.showOpenDialog(ownerWindow);

            // The indicator is changed only after load has read the whole file, so a read failure
            // leaves its current settings untouched.
            if (file != null && file.exists()) {
                Properties props = new Properties();
                try (InputStream input = new FileInputStream(file)) {
                    props.load(input);
                    indicator.loadFromProperties(props);
                }
                return true;
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            Alert alert = new Alert(Alert.AlertType.ERROR, "Could not load indicator settings: " + ex.getMessage());
            alert.initOwner(ownerWindow);
            alert.showAndWait();
        }
        return false;
    }
    
    /**
     * Saves indicator settings directly to a specified file.
     *
     * @param indicator The indicator to save.
     * @param file The target file.
     */
    public static void saveSettingsToFile(Indicator indicator, File file) {
        if (indicator == null || file == null) {
            return;
        }
        try {
            Properties props = indicator.saveSettings();
            try (OutputStream output = new FileOutputStream(file)) {
                props.store(output, "Indicator Preset for " + indicator.getName());
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Loads indicator settings directly from a specified file.
     *
     * @param indicator The indicator to load settings into.
     * @param file The source file.
     */
    public static void loadSettingsFromFile(Indicator indicator, File file) {
        // A missing file is ignored without any message.
        if (indicator == null || file == null || !file.exists()) {
            return;
        }
        try {
            Properties props = new Properties();
            try (InputStream input = new FileInputStream(file)) {
                props.load(input);
                indicator.loadFromProperties(props);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Public method to ensure preset directories exist.
     *
     * @return True if directories exist or were successfully created, false otherwise.
     */
    public static boolean ensurePresetsDirectoryExists() {
        try {
            getIndicatorPresetsDirectory();
            // Returns true both when the directory already existed and when it was just created.
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Gets a list of all available preset files for a given indicator.
     * 
     * @param indicatorName The name of the indicator.
     * @return An array of File objects, each representing a preset file.
     */
    public static File[] getAvailablePresets(String indicatorName) {
        try {
            File presetsDir = getIndicatorPresetsDirectory();
            String sanitizedName = indicatorName.replaceAll("[^a-zA-Z0-9.-]", "_");
            // Only names starting with the sanitized indicator name and ending in .properties are
            // listed. File.listFiles returns null, not an empty array, when the directory cannot
            // be read.
            return presetsDir.listFiles((dir, name) -> name.startsWith(sanitizedName) && name.endsWith(".properties"));
        } catch (IOException e) {
            e.printStackTrace();
            return new File[0]; // Return an empty array if directory access fails
        }
    }

    /**
     * Deletes a specific preset file.
     * 
     * @param presetFile The preset file to delete.
     * @return True if the file was successfully deleted, false otherwise.
     */
    public static boolean deletePreset(File presetFile) {
        if (presetFile != null && presetFile.exists()) {
            // delete returns false if the file cannot be removed; a null or missing file also
            // yields false.
            return presetFile.delete();
        }
        return false;
    }
}
