package com.zalronix.templates;

import com.zalronix.model.ChartTemplate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;
import javafx.stage.Window;

/**
 * Templates are written and read with Java serialization, so a saved file only loads while
 * ChartTemplate and the classes it holds stay serialization-compatible. The file dialogs and
 * showAndWait need the JavaFX application thread.
 */
public class TemplateManager {

    private static final String FILTER_PATTERN = "*.tpl"; // Custom extension for Chart Templates
    private static final String FILTER_DESCRIPTION = "Chart Templates (" + FILTER_PATTERN + ")";
    private static final File USER_HOME_DIR = new File(System.getProperty("user.home"));
    private static final File APP_DATA_DIR = new File(USER_HOME_DIR, "ZalroNixApp"); // Application specific data directory
    private static final File TEMPLATES_DIR = new File(APP_DATA_DIR, "Templates"); // Subdirectory for templates
    // Classes that may appear in a serialized template: the application's own model types and core JDK types
    private static final ObjectInputFilter TEMPLATE_CLASS_FILTER =
            ObjectInputFilter.Config.createFilter("com.zalronix.**;java.base/*;!*");

    public TemplateManager() {
        // Ensure the templates directory exists upon instantiation
        if (!TEMPLATES_DIR.exists()) {
            // If mkdirs fails, only an error is logged and construction still completes. The
            // dialogs' initial directory then points at a missing folder.
            if (TEMPLATES_DIR.mkdirs()) {
                System.out.println("TemplateManager: Created default templates directory at: " + TEMPLATES_DIR.getAbsolutePath());
            } else {
                System.err.println("TemplateManager: Failed to create default templates directory at: " + TEMPLATES_DIR.getAbsolutePath());
            }
        } else {
            System.out.println("TemplateManager: Default templates directory already exists at: " + TEMPLATES_DIR.getAbsolutePath());
        }
    }

    /**
     * Shows a FileChooser for the user to select where to save the template,
     * then saves the provided ChartTemplate object.
     *
     * @param chartTemplate The template to save.
     * @param ownerWindow The owner window for the FileChooser dialog.
     * @return true if the template was saved successfully, false otherwise.
     */
    public boolean saveTemplate(ChartTemplate chartTemplate, Window ownerWindow) {
        if (chartTemplate == null) {
            System.err.println("TemplateManager: Cannot save a null template.");
            showAlert(AlertType.ERROR, "Save Error", "Cannot save an empty template.", ownerWindow);
            return false;
        }

        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Save Chart Template");
        ExtensionFilter extFilter = new ExtensionFilter(FILTER_DESCRIPTION, FILTER_PATTERN);
        fileChooser.getExtensionFilters().add(extFilter);

        // Suggest a filename based on the template name, or a default
        String defaultFileName = "untitled.tpl";
        if (chartTemplate.getTemplateName() != null && !chartTemplate.getTemplateName().trim().isEmpty()) {
            // Characters other than letters, digits, '-', '_' and '.' become underscores, e.g. "My
            // Template #1" becomes "My_Template__1.tpl".
            defaultFileName = chartTemplate.getTemplateName().trim().replaceAll("[^a-zA-Z0-9\\-_\\.]", "_") + ".tpl";
        }
        fileChooser.setInitialFileName(defaultFileName);
        fileChooser.setInitialDirectory(TEMPLATES_DIR); // Set initial directory to our templates folder

        File file = fileChooser.showSaveDialog(ownerWindow);

        if (file != null) {
            // If the template has no name or still the default "MyTemplate",
            // name it after the saved file (without extension).
            if (chartTemplate.getTemplateName() == null || chartTemplate.getTemplateName().trim().isEmpty() || chartTemplate.getTemplateName().equals("MyTemplate")) {
                // The regex drops only the last extension: "trend.v2.tpl" gives "trend.v2", and a
                // name with no dot is kept whole. The rename happens before writing, so it stays
                // on the object even if the write below fails.
                chartTemplate.setTemplateName(file.getName().replaceFirst("[.][^.]+$", ""));
            }

            // An existing file at the chosen path is overwritten, because FileOutputStream
            // truncates it.
            try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
                out.writeObject(chartTemplate);
                System.out.println("TemplateManager: Template saved successfully to: " + file.getAbsolutePath());
                showAlert(AlertType.INFORMATION, "Template Saved", "Template '" + chartTemplate.getTemplateName() + "' saved successfully.", ownerWindow);
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                System.err.println("TemplateManager: Error saving template to file - " + e.getMessage());
                showAlert(AlertType.ERROR, "Save Error", "Failed to save template: " + e.getMessage(), ownerWindow);
                return false;
            }
        } else {
            System.out.println("TemplateManager: Save template operation cancelled by user.");
            return false;
        }
    }

    /**
     * Shows a FileChooser for the user to select a template file to load,
     * then loads and returns the ChartTemplate object.
     *
     * @param ownerWindow The owner window for the FileChooser dialog.
     * @return The loaded ChartTemplate object, or null if loading failed or was cancelled.
     */
    public ChartTemplate loadTemplate(Window ownerWindow) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Load Chart Template");
        ExtensionFilter extFilter = new ExtensionFilter(FILTER_DESCRIPTION, FILTER_PATTERN);
        fileChooser.getExtensionFilters().add(extFilter);
        fileChooser.setInitialDirectory(TEMPLATES_DIR); // Set initial directory to our templates folder

        File file = fileChooser.showOpenDialog(ownerWindow);

        if (file != null) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                // The filter must be installed before the first readObject. It admits classes in
                // com.zalronix and its subpackages and classes from the java.base module. "!*"
                // rejects every other class, which surfaces as an InvalidClassException and is
                // reported by the IOException branch below.
                in.setObjectInputFilter(TEMPLATE_CLASS_FILTER);
                Object loadedObject = in.readObject();
                // Any other serialized type that passes the filter is rejected here instead of
                // being cast.
                if (loadedObject instanceof ChartTemplate) {
                    ChartTemplate loadedTemplate = (ChartTemplate) loadedObject;
                    System.out.println("TemplateManager: Template loaded successfully from: " + file.getAbsolutePath());
                    // Ensure the loaded template has a name, if not, use the filename
                    if (loadedTemplate.getTemplateName() == null || loadedTemplate.getTemplateName().trim().isEmpty()) {
                        // Uses the same extension stripping as saveTemplate. Only blank names are
                        // replaced here, so a stored "MyTemplate" is kept.
                        loadedTemplate.setTemplateName(file.getName().replaceFirst("[.][^.]+$", ""));
                    }
                    showAlert(AlertType.INFORMATION, "Template Loaded", "Template '" + loadedTemplate.getTemplateName() + "' loaded successfully.", ownerWindow);
                    return loadedTemplate;
                } else {
                    System.err.println("TemplateManager: Loaded file is not a valid ChartTemplate instance.");
                    showAlert(AlertType.ERROR, "Load Error", "The selected file is not a valid chart template.", ownerWindow);
                    return null;
                }
            } catch (IOException | ClassNotFoundException e) {
                e.printStackTrace();
                System.err.println("TemplateManager: Error loading template from file - " + e.getMessage());
                showAlert(AlertType.ERROR, "Load Error", "Failed to load template: " + e.getMessage(), ownerWindow);
                return null;
            }
        } else {
            System.out.println("TemplateManager: Load template operation cancelled by user.");
            return null;
        }
    }

    // Helper for showing JavaFX alerts
    private void showAlert(AlertType alertType, String title, String message, Window owner) {
        Alert alert = new Alert(alertType);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        // With a null owner the alert has no parent window. showAndWait blocks until the user
        // closes the alert.
        if (owner != null) {
            alert.initOwner(owner);
        }
        alert.showAndWait();
    }
}
