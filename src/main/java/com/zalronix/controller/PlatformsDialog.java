/*
 * Shows the JavaFX windows for making a new platform and for listing, opening, renaming and
 * deleting existing ones, passing every change to PlatformManager and reporting its problems in
 * alerts. showNewPlatform checks for an installation problem, asks for a validated name through
 * askName, creates the platform and launches it. showManage builds a window-modal table whose rows
 * wrap PlatformManager.PlatformInfo. After each action it re-lists the platforms, restores the
 * selection by platform id and recomputes which buttons are enabled. Both paths block on
 * showAndWait, so each call returns only after its dialogs are closed.
 */
package com.zalronix.controller;

import com.zalronix.instance.PlatformManager;

import java.util.Optional;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextInputDialog;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * Multiple Platforms &rarr; New Platform / Manage Platforms.
 *
 * <p>It has NO trading logic: it asks {@link PlatformManager} to create,
 * list, rename or delete platforms, and uses {@link PlatformManager#launchPlatform}
 * to open one.</p>
 */
public final class PlatformsDialog {

    /**
     * Private so the class is used only through its static methods.
     */
    private PlatformsDialog() { }

    // ==========================================================
    // New Platform
    // ==========================================================

    /**
     * Creates and opens a new platform.
     *
     * <p>The whole job is delegated to {@link PlatformManager}.</p>
     */
    public static void showNewPlatform(Stage owner) {

        // When the installation reports a problem, explain it instead of creating a platform.
        String problem = PlatformManager.getInstallProblem();
        // A non-null problem string is shown as it is and nothing is created; showManage disables
        // its New button in the same case.
        if (problem != null) {
            alert(owner, Alert.AlertType.INFORMATION, "New Platform", problem);
            return;
        }

        // The suggested name prefills the field. Null is passed as the id handed to name
        // validation, whereas rename passes the platform's own id there.
        Optional<String> name = askName(owner,
                "New Platform",
                "Name of the new platform.\nIt gets its own desktop icon, account, charts and robots.",
                PlatformManager.suggestPlatformName(),
                null);

        if (!name.isPresent()) {
            return; // cancelled
        }

        // Creation and launch sit in separate try blocks, so a launch failure can say the platform
        // already exists instead of reporting a failed creation.
        final String platformId;
        try {
            platformId = PlatformManager.createPlatform(name.get());
        } catch (Exception e) {
            alert(owner, Alert.AlertType.WARNING, "New Platform", e.getMessage());
            return;
        }

        try {
            PlatformManager.launchPlatform(platformId);
        } catch (Exception e) {
            alert(owner, Alert.AlertType.WARNING, "New Platform",
                    "The platform was created but could not be opened:\n" + e.getMessage());
        }
    }

    /**
     * Asks for a platform name, looping until the name passes
     * {@link PlatformManager#validatePlatformName(String, String)} or the user
     * gives up.
     */
    private static Optional<String> askName(Stage owner, String title, String header,
                                            String initial, String ignoreId) {
        String suggestion = initial;
        while (true) {
            // A new dialog is built on every pass of the loop, prefilled with the current
            // suggestion; the loop ends only on cancel or when validation accepts a name.
            TextInputDialog dialog = new TextInputDialog(suggestion);
            if (owner != null) {
                dialog.initOwner(owner);
            }
            dialog.setTitle(title);
            dialog.setHeaderText(header);
            dialog.setContentText("Name:");

            Optional<String> answer = dialog.showAndWait();
            if (!answer.isPresent()) {
                return Optional.empty(); // cancelled
            }

            // validatePlatformName returns null for an acceptable name and otherwise a message to
            // show. The untrimmed text is validated but the trimmed text is returned, so an
            // accepted "  Demo " comes back as "Demo".
            String invalid = PlatformManager.validatePlatformName(answer.get(), ignoreId);
            if (invalid == null) {
                return Optional.of(answer.get().trim());
            }

            alert(owner, Alert.AlertType.WARNING, title, invalid);
            suggestion = answer.get(); // keep what the user typed, let them fix it
        }
    }

    // ==========================================================
    // Manage Platforms
    // ==========================================================

    /**
     * Lists every platform with Open / Rename / Delete.
     *
     * <p>Rows are re-built from {@link PlatformManager#listPlatforms()} after
     * every action.</p>
     */
    public static void showManage(Stage owner) {

        // The window is modal only to its owner; with a null owner no owner is set.
        Stage dialog = new Stage();
        if (owner != null) {
            dialog.initOwner(owner);
        }
        dialog.initModality(Modality.WINDOW_MODAL);
        dialog.setTitle("Manage Platforms");

        TableView<Row> table = new TableView<Row>();
        // Constrained resizing shares the table width between the two columns, and Status is held
        // between 110 and 140 pixels, so Platform takes the rest.
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        table.setPlaceholder(new Label("No platforms"));

        TableColumn<Row, String> nameColumn = new TableColumn<>("Platform");
        // Cell values come from Row.getName and Row.getStatus. Rows never change in place, because
        // each action replaces all of them, so read-only wrappers are enough.
        nameColumn.setCellValueFactory(cell -> new ReadOnlyStringWrapper(cell.getValue().getName()));
        nameColumn.setSortable(false);

        TableColumn<Row, String> statusColumn = new TableColumn<>("Status");
        statusColumn.setCellValueFactory(cell -> new ReadOnlyStringWrapper(cell.getValue().getStatus()));
        statusColumn.setSortable(false);
        statusColumn.setMaxWidth(140);
        statusColumn.setMinWidth(110);

        table.getColumns().add(nameColumn);
        table.getColumns().add(statusColumn);

        Button newButton = new Button("New...");
        Button openButton = new Button("Open");
        Button renameButton = new Button("Rename...");
        Button deleteButton = new Button("Delete");
        Button closeButton = new Button("Close");

        // ---- data & state --------------------------------------------------------

        Runnable reload = () -> {
            // The selected platform id is captured before clearing, because clearing the items
            // also drops the selection.
            String selectedId = table.getSelectionModel().getSelectedItem() == null
                    ? null : table.getSelectionModel().getSelectedItem().info().platformId;

            table.getItems().clear();
            // Rows are rebuilt from a fresh list each time, so names and statuses follow
            // PlatformManager after every action.
            for (PlatformManager.PlatformInfo info : PlatformManager.listPlatforms()) {
                table.getItems().add(new Row(info));
            }

            // keep the selection on the same platform across a re-list
            if (selectedId != null) {
                for (Row row : table.getItems()) {
                    // Matching is by platform id rather than Row identity, since every reload
                    // creates new Row objects; a deleted platform finds no match and leaves
                    // nothing selected.
                    if (row.info().platformId.equals(selectedId)) {
                        table.getSelectionModel().select(row);
                        break;
                    }
                }
            }
        };

        Runnable refreshButtons = () -> {
            Row row = table.getSelectionModel().getSelectedItem();
            boolean hasSelection = row != null;
            // Open is disabled for this window's own platform and for one already open; Delete is
            // also disabled for the main platform. Rename is allowed for any selected row,
            // including the main and current ones.
            openButton.setDisable(!hasSelection || row.info().isOpen || row.info().isCurrent);
            renameButton.setDisable(!hasSelection);
            deleteButton.setDisable(!hasSelection || row.info().isMain
                    || row.info().isCurrent || row.info().isOpen);
        };

        // Any selection change, including those made by reload, re-runs the enable rules.
        table.getSelectionModel().selectedItemProperty().addListener((obs, oldV, newV) -> refreshButtons.run());

        // ---- handlers ------------------------------------------------------------

        if (PlatformManager.getInstallProblem() != null) {
            // showNewPlatform would only stop at the same installation check, so the button is
            // disabled from the start.
            newButton.setDisable(true);
        }
        newButton.setOnAction(event -> {
            // The manage window owns the New dialogs, and the list is rebuilt afterwards whether
            // or not a platform was created.
            showNewPlatform(dialog);
            reload.run();
            refreshButtons.run();
        });

        openButton.setOnAction(event -> {
            Row row = table.getSelectionModel().getSelectedItem();
            if (row == null) {
                return;
            }
            try {
                // A launch error is reported, and the manage window closes afterwards whether
                // launching succeeded or not.
                PlatformManager.launchPlatform(row.info().platformId);
            } catch (Exception e) {
                alert(dialog, Alert.AlertType.WARNING, "Open Platform", e.getMessage());
            }
            dialog.close();
        });

        renameButton.setOnAction(event -> {
            Row row = table.getSelectionModel().getSelectedItem();
            if (row == null) {
                return;
            }
            // The current name prefills the field, and the platform's own id is handed to
            // validation as the ignore id.
            Optional<String> name = askName(dialog,
                    "Rename Platform",
                    "New name for \"" + row.info().displayName + "\".\nIts account, charts and robots stay as they are.",
                    row.info().displayName,
                    row.info().platformId);
            if (!name.isPresent()) {
                return;
            }
            try {
                PlatformManager.renamePlatform(row.info().platformId, name.get());
            } catch (Exception e) {
                // The list is reloaded even after a failed rename, so the table shows whatever
                // name PlatformManager kept.
                alert(dialog, Alert.AlertType.WARNING, "Rename Platform", e.getMessage());
            }
            reload.run();
            refreshButtons.run();
        });

        deleteButton.setOnAction(event -> {
            Row row = table.getSelectionModel().getSelectedItem();
            if (row == null) {
                return;
            }

            Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
            confirm.initOwner(dialog);
            confirm.setTitle("Delete Platform");
            confirm.setHeaderText("Delete \"" + row.info().displayName + "\"?");
            confirm.setContentText("Its desktop icon, saved login, charts, profiles "
                    + "and robots settings will be removed from this computer.\n\n"
                    + "The trading account itself is not affected.");
            confirm.getButtonTypes().setAll(ButtonType.YES, ButtonType.NO);

            Optional<ButtonType> answer = confirm.showAndWait();
            // Anything other than Yes, including an empty result, leaves the platform in place.
            if (!answer.isPresent() || answer.get() != ButtonType.YES) {
                return;
            }

            try {
                PlatformManager.deletePlatform(row.info().platformId);
            } catch (Exception e) {
                alert(dialog, Alert.AlertType.WARNING, "Delete Platform", e.getMessage());
            }
            reload.run();
            refreshButtons.run();
        });

        closeButton.setOnAction(event -> dialog.close());

        // ---- layout --------------------------------------------------------------

        Region spacer = new Region();
        // The growing spacer pushes Close to the right edge, away from the row actions.
        HBox.setHgrow(spacer, Priority.ALWAYS);

        HBox buttonRow = new HBox(8, newButton, openButton, renameButton, deleteButton, spacer, closeButton);
        buttonRow.setAlignment(Pos.CENTER_LEFT);
        buttonRow.setPadding(new Insets(10, 0, 0, 0));

        BorderPane root = new BorderPane();
        root.setPadding(new Insets(12));
        root.setCenter(table);
        root.setBottom(buttonRow);

        // The first row is selected after the initial load, so the buttons start out enabled for
        // it; an empty list leaves Open, Rename and Delete disabled.
        reload.run();
        if (!table.getItems().isEmpty()) {
            table.getSelectionModel().select(0);
        }
        refreshButtons.run();

        dialog.setScene(new Scene(root, 520, 340));
        // Blocks the caller until this window is closed by Close, by Open or by the window frame.
        dialog.showAndWait();
    }

    // ==========================================================
    // Helpers
    // ==========================================================

    private static void alert(Stage owner, Alert.AlertType type, String title, String text) {
        // A null owner leaves the alert unowned. The header is cleared so only the title and the
        // text appear, and the call blocks until the alert is dismissed.
        Alert alert = new Alert(type);
        if (owner != null) {
            alert.initOwner(owner);
        }
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(text);
        alert.showAndWait();
    }

    /** One row of the manage table. */
    public static final class Row {

        /**
         * Snapshot taken at reload; the table reads the getters for display and the handlers use
         * info() for ids and flags.
         */
        private final PlatformManager.PlatformInfo info;

        Row(PlatformManager.PlatformInfo info) {
            this.info = info;
        }

        public String getName() {
            // Two spaces separate the name from the marker, as in "Demo  (main)"; other platforms
            // show only their display name.
            return info.isMain ? info.displayName + "  (main)" : info.displayName;
        }

        public String getStatus() {
            // The current window's platform is checked first, so it reads "This window" even when
            // its open flag is set.
            if (info.isCurrent) {
                return "This window";
            }
            return info.isOpen ? "Open" : "Closed";
        }

        PlatformManager.PlatformInfo info() {
            return info;
        }
    }
}
