package com.zalronix.chart.control;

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

/**
 * Handles saving/loading of indicator presets (parameters, colors, line styles)
 * Presets are stored as .properties files in a dedicated directory
 * under the user's home directory.
 *
 * Includes JavaFX FileChooser helper methods for shared use across controllers.
 */
public class IndicatorPresets {

    private static final String PRESET_DIR_NAME = ".zalronix_presets";
    private static final String INDICATORS_DIR_NAME = "indicators";

    /**
     * Return (and create if needed) the presets directory.
     */
    private static File presetDirectory() throws IOException {
        // The directory is user.home/.zalronix_presets/indicators.
        Path baseDir = Paths.get(System.getProperty("user.home"), PRESET_DIR_NAME, INDICATORS_DIR_NAME);
        if (!Files.exists(baseDir)) {
            // Throws an IOException if a regular file already sits at that path; callers print it
            // and give up.
            Files.createDirectories(baseDir);
        }
        return baseDir.toFile();
    }

    /**
     * Save indicator configuration to file using a FileChooser dialog.
     */
    public static void savePresetWithDialog(Indicator indicator, Window owner) {
        // Without an owner window no dialog is shown and nothing is saved.
        if (indicator == null || owner == null) {
            return;
        }

        try {
            FileChooser fileChooser = new FileChooser();
            fileChooser.setTitle("Save Indicator Preset");
            fileChooser.setInitialDirectory(presetDirectory());
            // Characters other than letters, digits, dot and hyphen become underscores: "Moving
            // Avg (20)" suggests "Moving_Avg__20_.properties".
            fileChooser.setInitialFileName(
                    indicator.getName().replaceAll("[^a-zA-Z0-9.-]", "_") + ".properties");

            fileChooser.getExtensionFilters().add(
                    new FileChooser.ExtensionFilter("Indicator Presets (*.properties)", "*.properties"));

            File selectedFile = fileChooser.showSaveDialog(owner);
            if (selectedFile != null) {
                Properties properties = indicator.saveSettings();
                // An existing file at the chosen path is overwritten.
                try (OutputStream os = new FileOutputStream(selectedFile)) {
                    properties.store(os, "Indicator Preset for " + indicator.getName());
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
            Alert alert = new Alert(Alert.AlertType.ERROR, "Could not save indicator settings: " + e.getMessage());
            alert.initOwner(owner);
            alert.showAndWait();
        }
    }

    /**
     * Load indicator configuration from a chosen file using FileChooser.
     */
    public static void loadPresetWithDialog(Indicator indicator, Window owner) {
        if (indicator == null || owner == null) {
            return;
        }

        try {
            FileChooser fileChooser = new FileChooser();
            fileChooser.setTitle("Load Indicator Preset");
            fileChooser.setInitialDirectory(presetDirectory());
            fileChooser.getExtensionFilters().add(
                    new FileChooser.ExtensionFilter("Indicator Presets (*.properties)", "*.properties"));

            File selectedFile = fileChooser.showOpenDialog(owner);
            if (selectedFile != null && selectedFile.exists()) {
                Properties props = new Properties();
                try (InputStream in = new FileInputStream(selectedFile)) {
                    props.load(in);
                    // Runs while the stream is still open; an IOException from either call is
                    // printed and the indicator may be partly updated.
                    indicator.loadFromProperties(props);
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Save indicator configuration to a specific file (without showing dialog).
     */
    public static void savePreset(Indicator indicator, File file) {
        if (indicator == null || file == null) return;

        try {
            Properties props = indicator.saveSettings();
            try (OutputStream os = new FileOutputStream(file)) {
                props.store(os, "Indicator Preset for " + indicator.getName());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Load indicator configuration from a specific file (without showing dialog).
     */
    public static void loadPreset(Indicator indicator, File file) {
        // A missing file is ignored without any message.
        if (indicator == null || file == null || !file.exists()) return;

        try {
            Properties props = new Properties();
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
                indicator.loadFromProperties(props);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Utility: Check if the preset directory is available (for UI hints).
     */
    public static boolean isPresetDirectoryAvailable() {
        try {
            // Also creates the directory as a side effect.
            presetDirectory();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * List all preset property files for a given indicator name.
     */
    public static File[] listPresetFiles(String indicatorName) {
        try {
            File dir = presetDirectory();
            // Same sanitizing as the save dialog, so default-named presets are found. It is a
            // prefix match: "RSI" also lists "RSI_Smooth.properties". listFiles may return null on
            // an I/O error.
            String safePrefix = indicatorName.replaceAll("[^a-zA-Z0-9.-]", "_");
            return dir.listFiles((d, name) ->
                    name.startsWith(safePrefix) && name.endsWith(".properties"));
        } catch (IOException e) {
            e.printStackTrace();
            return new File[0];
        }
    }

    /**
     * Delete a preset file.
     */
    public static boolean deletePreset(File file) {
        if (file != null && file.exists()) {
            // Returns false when the file is missing or the delete fails.
            return file.delete();
        }
        return false;
    }
}
