/*
 * Saves and loads a ChartTemplate by Java serialization to .tpl files picked through JavaFX file
 * dialogs. The dialogs open in a Templates folder under the user's home, which the constructor
 * creates. Every outcome is printed to the console and, except for cancellation, shown in a modal
 * alert. Both dialog methods block on user interaction, so they must run on the JavaFX Application
 * Thread. Loading installs a class filter on the stream before reading the object and then checks
 * that the result is a ChartTemplate.
 */
package com.zalronix.managers;

import com.zalronix.model.ChartTemplate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javafx.scene.control.Alert;
import javafx.stage.FileChooser;
import javafx.stage.Window;

public class TemplateManager {

    private static final String TEMPLATE_EXTENSION_FILTER = "*.tpl";
    private static final String TEMPLATE_EXTENSION_DESCRIPTION = "Chart Templates (*.tpl)";

    private static final File USER_HOME_DIR = new File(System.getProperty("user.home"));
    private static final File APP_DIR = new File(USER_HOME_DIR, "ZalroNixApp");
    /**
     * Resolves to <home>/ZalroNixApp/Templates.
     */
    private static final File DEFAULT_TEMPLATES_DIRECTORY = new File(APP_DIR, "Templates");

    /**
     * Deserialization accepts only classes in com.zalronix and its subpackages, plus classes
     * directly in java.lang, java.util, java.time and java.math. Everything else is rejected and
     * surfaces as an IOException in loadTemplateFromFile.
     */
    private static final ObjectInputFilter TEMPLATE_CLASS_FILTER = ObjectInputFilter.Config.createFilter(
            "com.zalronix.**;java.lang.*;java.util.*;java.time.*;java.math.*;!*");

    /**
     * mkdirs also creates the missing ZalroNixApp parent. A failure is only logged, and the object
     * is still built.
     */
    public TemplateManager() {
        if (!DEFAULT_TEMPLATES_DIRECTORY.exists()) {
            if (DEFAULT_TEMPLATES_DIRECTORY.mkdirs()) {
                System.out.println("TemplateManager: Created default templates directory at: " + DEFAULT_TEMPLATES_DIRECTORY.getAbsolutePath());
            } else {
                System.err.println("TemplateManager: Failed to create default templates directory at: " + DEFAULT_TEMPLATES_DIRECTORY.getAbsolutePath());
            }
        } else {
            System.out.println("TemplateManager: Default templates directory already exists at: " + DEFAULT_TEMPLATES_DIRECTORY.getAbsolutePath());
        }
    }

    /**
     * Returns true only after a successful write. A null template, a cancelled dialog and an
     * IOException all return false.
     */
    public boolean saveTemplateToFile(ChartTemplate template, Window ownerWindow) {
        if (template == null) {
            System.err.println("TemplateManager: Cannot save a null template.");
            showAlert(Alert.AlertType.ERROR, "Save Error", "Cannot save an empty template.", ownerWindow);
            return false;
        }

        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Save Chart Template");
        FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter(TEMPLATE_EXTENSION_DESCRIPTION, TEMPLATE_EXTENSION_FILTER);
        fileChooser.getExtensionFilters().add(extFilter);

        String defaultFileName = "untitled.tpl";
        if (template.getTemplateName() != null && !template.getTemplateName().trim().isEmpty()) {
            // Each character outside letters, digits, hyphen, underscore and dot becomes an
            // underscore, e.g. "My Chart #1" suggests "My_Chart__1.tpl".
            defaultFileName = template.getTemplateName().trim().replaceAll("[^a-zA-Z0-9\\-_\\.]", "_") + ".tpl";
        }
        fileChooser.setInitialFileName(defaultFileName);
        fileChooser.setInitialDirectory(DEFAULT_TEMPLATES_DIRECTORY);

        File file = fileChooser.showSaveDialog(ownerWindow);

        if (file != null) {
            // A blank name or the literal "MyTemplate" is replaced by the chosen file name minus
            // its last extension, e.g. "eurusd.tpl" becomes "eurusd" and "a.b.tpl" becomes "a.b".
            // The caller's template is changed before writing, so the new name stays even if the
            // write then fails.
            if (template.getTemplateName() == null || template.getTemplateName().trim().isEmpty() || template.getTemplateName().equals("MyTemplate")) {
                template.setTemplateName(file.getName().replaceFirst("[.][^.]+$", ""));
            }

            // FileOutputStream overwrites an existing file. A template field that is not
            // serializable throws NotSerializableException, an IOException, which ends in the
            // catch below.
            try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(file))) {
                oos.writeObject(template);
                System.out.println("TemplateManager: Template saved successfully to: " + file.getAbsolutePath());
                showAlert(Alert.AlertType.INFORMATION, "Template Saved", "Template '" + template.getTemplateName() + "' saved successfully.", ownerWindow);
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                System.err.println("TemplateManager: Error saving template to file - " + e.getMessage());
                showAlert(Alert.AlertType.ERROR, "Save Error", "Failed to save template: " + e.getMessage(), ownerWindow);
                return false;
            }
        } else {
            System.out.println("TemplateManager: Save template operation cancelled by user.");
            return false;
        }
    }

    public ChartTemplate loadTemplateFromFile(Window ownerWindow) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Load Chart Template");
        FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter(TEMPLATE_EXTENSION_DESCRIPTION, TEMPLATE_EXTENSION_FILTER);
        fileChooser.getExtensionFilters().add(extFilter);
        fileChooser.setInitialDirectory(DEFAULT_TEMPLATES_DIRECTORY);

        File file = fileChooser.showOpenDialog(ownerWindow);

        if (file != null) {
            try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(file))) {
                // Set before readObject so that every class in the stream passes the filter,
                // including the top-level object.
                ois.setObjectInputFilter(TEMPLATE_CLASS_FILTER);
                Object loadedObject = ois.readObject();
                // Reached when the filter admits the stream but its root object is some other
                // type.
                if (loadedObject instanceof ChartTemplate) {
                    ChartTemplate template = (ChartTemplate) loadedObject;
                    System.out.println("TemplateManager: Template loaded successfully from: " + file.getAbsolutePath());
                    // Unlike saving, a stored "MyTemplate" name is kept. Only a blank name is
                    // replaced by the file name.
                    if (template.getTemplateName() == null || template.getTemplateName().trim().isEmpty()) {
                        template.setTemplateName(file.getName().replaceFirst("[.][^.]+$", ""));
                    }
                    showAlert(Alert.AlertType.INFORMATION, "Template Loaded", "Template '" + template.getTemplateName() + "' loaded successfully.", ownerWindow);
                    return template;
                } else {
                    System.err.println("TemplateManager: Loaded file is not a valid ChartTemplate instance.");
                    showAlert(Alert.AlertType.ERROR, "Load Error", "The selected file is not a valid chart template.", ownerWindow);
                    return null;
                }
            } catch (IOException | ClassNotFoundException e) {
                e.printStackTrace();
                System.err.println("TemplateManager: Error loading template from file - " + e.getMessage());
                showAlert(Alert.AlertType.ERROR, "Load Error", "Failed to load template: " + e.getMessage(), ownerWindow);
                return null;
            }
        } else {
            System.out.println("TemplateManager: Load template operation cancelled by user.");
            return null;
        }
    }

    /**
     * showAndWait blocks until the user closes the alert, so save and load return only after that.
     * With an owner the alert is modal to that window.
     */
    private void showAlert(Alert.AlertType alertType, String title, String message, Window owner) {
        Alert alert = new Alert(alertType);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        if (owner != null) {
            alert.initOwner(owner);
        }
        alert.showAndWait();
    }
}
