/*
 * Shows the JavaFX dialogs that create a platform and manage existing ones, and leaves the real
 * work to PlatformManager. showNewPlatform checks that creation is supported, loops in askName
 * until it gets a valid name or the user cancels, then creates the platform and launches it.
 * showManage fills a table with Row wrappers from PlatformManager.listPlatforms. After each action
 * it reruns two shared lambdas, refresh and updateButtons, so the table and the enabled buttons
 * match the new state. Exceptions from PlatformManager are shown as warning alerts owned by the
 * calling stage.
 */
package com.zalronix.controller;

import com.zalronix.ui.PlatformManager;
import com.zalronix.ui.UiHelper;

import java.util.Locale;
import java.util.Optional;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.geometry.Insets;
import javafx.scene.Node;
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
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * The "New Platform" / "Manage Platforms" dialogs.
 *
 * <p>Platform handling itself lives in {@link PlatformManager}; this class is
 * only the UI: pick a name, create, rename, delete, and open.</p>
 */
public final class PlatformsDialog {

    /**
     * Every member is static, so the class is never instantiated.
     */
    private PlatformsDialog() {
    }

    // ------------------------------------------------------------------ new

    /**
     * Asks for a name, creates a new platform and then opens it.
     *
     * @param owner the stage to own the dialogs
     */
    public static void showNewPlatform(Stage owner) {
        // A non-null reason is shown to the user as it is, and nothing is created.
        String unsupported = PlatformManager.getUnsupportedReason();
        if (unsupported != null) {
            alert(owner, Alert.AlertType.INFORMATION, "New Platform", unsupported);
            return;
        }

        // excludeId is null because no platform is being renamed here.
        Optional<String> name = askName(owner, "New Platform",
                "Name of the new platform.\nIt gets its own desktop icon, account, charts and robots.",
                PlatformManager.suggestNewName(), null);
        if (name.isEmpty()) {
            return;
        }

        // id is assigned only inside the try, so launching is reached only after creation
        // succeeds.
        final String id;
        try {
            id = PlatformManager.createPlatform(name.get());
        } catch (Exception e) {
            alert(owner, Alert.AlertType.WARNING, "New Platform", e.getMessage());
            return;
        }

        // Launching has its own try so the user can tell that creation succeeded and only opening
        // failed.
        try {
            PlatformManager.launchPlatform(id);
        } catch (Exception e) {
            // The platform was created; only opening it failed.
            alert(owner, Alert.AlertType.WARNING, "New Platform",
                    "The platform was created but could not be opened:\n" + e.getMessage());
        }
    }

    /**
     * Prompts for a name until it is a valid platform name or the user cancels.
     *
     * @param excludeId the id of the platform being renamed,
     *                  or {@code null} when creating a new one
     * @return the name, or empty if cancelled
     */
    private static Optional<String> askName(Stage owner, String title, String header,
                                            String initial, String excludeId) {
        String value = initial;
        // Each pass opens a fresh dialog. The loop ends only on a valid name or on cancel.
        while (true) {
            TextInputDialog dialog = new TextInputDialog(value);
            if (owner != null) {
                dialog.initOwner(owner);
            }
            dialog.setTitle(title);
            dialog.setHeaderText(header);
            dialog.setContentText("Name:");

            // The result is empty when the dialog is cancelled or closed, and that ends the
            // prompt.
            Optional<String> entered = dialog.showAndWait();
            if (entered.isEmpty()) {
                return Optional.empty();
            }
            // The untrimmed text is validated, but the trimmed text is returned. For example, "
            // Demo " is checked as typed and returned as "Demo".
            String error = PlatformManager.validateName(entered.get(), excludeId);
            if (error == null) {
                return Optional.of(entered.get().trim());
            }
            alert(owner, Alert.AlertType.WARNING, title, error);
            // The rejected text is offered again so the user can edit it instead of retyping. For
            // example, an invalid "a/b" reopens the dialog showing "a/b".
            value = entered.get();
        }
    }

    // --------------------------------------------------------------- manage

    /**
     * Lists every platform and offers to open, rename or delete one. The main
     * platform, the one you are running in and any open platform cannot be
     * deleted.
     */
    public static void showManage(Stage owner) {
        Stage stage = new Stage();
        if (owner != null) {
            stage.initOwner(owner);
        }
        // WINDOW_MODAL blocks input only to the owner window, and showAndWait below keeps the
        // caller waiting until this window closes.
        stage.initModality(Modality.WINDOW_MODAL);
        stage.setTitle("Manage Platforms");

        TableView<Row> table = new TableView<>();
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        table.setPlaceholder(new Label("No platforms"));
        table.getStyleClass().add("bs-table");

        TableColumn<Row, String> nameCol = new TableColumn<>("Platform");
        nameCol.setCellValueFactory(c -> new ReadOnlyStringWrapper(c.getValue().getName()));
        nameCol.setSortable(false);

        TableColumn<Row, String> statusCol = new TableColumn<>("Status");
        statusCol.setCellValueFactory(c -> new ReadOnlyStringWrapper(c.getValue().getStatus()));
        statusCol.setSortable(false);
        statusCol.setMaxWidth(140);
        statusCol.setMinWidth(110);

        table.getColumns().add(nameCol);
        table.getColumns().add(statusCol);

        Button newBtn = UiHelper.createGhostButton("New...");
        Button openBtn = UiHelper.createPrimaryButton("Open");
        Button renameBtn = UiHelper.createGhostButton("Rename...");
        Button deleteBtn = UiHelper.createRedButton("Delete");
        Button closeBtn = UiHelper.createGhostButton("Close");

        // Rebuilds the table from the platform list, keeping the selection where possible.
        Runnable refresh = () -> {
            // The id is remembered instead of the Row because refresh replaces every Row object.
            String selectedId = table.getSelectionModel().getSelectedItem() == null
                    ? null : table.getSelectionModel().getSelectedItem().info().id;
            // Clearing the items drops the selection, which fires the selection listener and so
            // updateButtons.
            table.getItems().clear();
            for (PlatformManager.PlatformInfo info : PlatformManager.listPlatforms()) {
                table.getItems().add(new Row(info));
            }
            if (selectedId != null) {
                for (Row row : table.getItems()) {
                    // If the selected platform is gone, for example after a delete, no row is
                    // selected and the listener disables the row buttons.
                    if (row.info().id.equals(selectedId)) {
                        table.getSelectionModel().select(row);
                        break;
                    }
                }
            }
        };

        // Enables only the buttons that make sense for the selected row.
        Runnable updateButtons = () -> {
            Row row = table.getSelectionModel().getSelectedItem();
            boolean hasRow = row != null;
            // A platform that is already open, or is the one this window runs, cannot be opened
            // again.
            openBtn.setDisable(!hasRow || row.info().isOpen || row.info().isCurrent);
            renameBtn.setDisable(!hasRow);
            // Delete needs a row that is not the main platform, not the current one and not open.
            deleteBtn.setDisable(!hasRow
                    || row.info().isMain
                    || row.info().isCurrent
                    || row.info().isOpen);
        };

        // This listener keeps the buttons in step with every selection change, including those
        // made by refresh.
        table.getSelectionModel().selectedItemProperty()
                .addListener((obs, oldRow, newRow) -> updateButtons.run());

        // New platforms cannot be created where they are unsupported.
        if (PlatformManager.getUnsupportedReason() != null) {
            newBtn.setDisable(true);
        }

        // showNewPlatform blocks until its dialogs close, so the refresh afterwards sees the new
        // platform.
        newBtn.setOnAction(e -> {
            showNewPlatform(stage);
            refresh.run();
            updateButtons.run();
        });

        openBtn.setOnAction(e -> {
            Row row = table.getSelectionModel().getSelectedItem();
            if (row == null) {
                return;
            }
            try {
                PlatformManager.launchPlatform(row.info().id);
            } catch (Exception ex) {
                alert(stage, Alert.AlertType.WARNING, "Open Platform", ex.getMessage());
            }
            // The window closes even when the launch failed, after the warning has been dismissed.
            stage.close();
        });

        renameBtn.setOnAction(e -> {
            Row row = table.getSelectionModel().getSelectedItem();
            if (row == null) {
                return;
            }
            // The row's id is passed as excludeId, presumably so the platform being renamed does
            // not clash with its own current name.
            Optional<String> name = askName(stage, "Rename Platform",
                    "New name for \"" + row.info().displayName + "\".\nIts account, charts and robots stay as they are.",
                    row.info().displayName, row.info().id);
            if (name.isEmpty()) {
                return;
            }
            try {
                PlatformManager.renamePlatform(row.info().id, name.get());
            } catch (Exception ex) {
                alert(stage, Alert.AlertType.WARNING, "Rename Platform", ex.getMessage());
            }
            // The table refreshes even after a failed rename, so the list shows whatever state
            // PlatformManager now reports.
            refresh.run();
            updateButtons.run();
        });

        deleteBtn.setOnAction(e -> {
            Row row = table.getSelectionModel().getSelectedItem();
            if (row == null) {
                return;
            }

            Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
            confirm.initOwner(stage);
            confirm.setTitle("Delete Platform");
            confirm.setHeaderText("Delete \"" + row.info().displayName + "\"?");
            confirm.setContentText("Its desktop icon, saved login, charts, profiles and robots settings "
                    + "will be removed from this computer.\n\n"
                    + "The trading account itself is not affected.");
            confirm.getButtonTypes().setAll(ButtonType.YES, ButtonType.NO);

            Optional<ButtonType> answer = confirm.showAndWait();
            // Closing the confirmation without choosing gives an empty answer, which is treated
            // the same as No.
            if (answer.isEmpty() || answer.get() != ButtonType.YES) {
                return;
            }
            try {
                PlatformManager.deletePlatform(row.info().id);
            } catch (Exception ex) {
                alert(stage, Alert.AlertType.WARNING, "Delete Platform", ex.getMessage());
            }
            refresh.run();
            updateButtons.run();
        });

        closeBtn.setOnAction(e -> stage.close());

        HBox buttons = UiHelper.createActionBar(
                new Node[]{newBtn, renameBtn, deleteBtn},
                closeBtn,
                openBtn);

        BorderPane content = new BorderPane(table);
        content.setPadding(new Insets(16, 18, 16, 18));

        BorderPane root = UiHelper.createPage(
                "Platforms", "Manage Platforms", "\u25C6", content, buttons);

        // The first refresh has no selection to keep, so the first row, if any, is selected
        // explicitly.
        refresh.run();
        if (!table.getItems().isEmpty()) {
            table.getSelectionModel().select(0);
        }
        // This call covers an empty table, where no selection event fires and the row buttons must
        // still be disabled.
        updateButtons.run();

        Scene scene = new Scene(root, 640, 400);
        UiHelper.applyTheme(scene);
        stage.setScene(scene);
        stage.showAndWait();
    }

    // --------------------------------------------------------------- helpers

    private static void alert(Stage owner, Alert.AlertType type, String title, String content) {
        // The header is cleared so only the content message shows. A null owner leaves the alert
        // without an owner window.
        Alert a = new Alert(type);
        if (owner != null) {
            a.initOwner(owner);
        }
        a.setTitle(title);
        a.setHeaderText(null);
        a.setContentText(content);
        a.showAndWait();
    }

    /** Table row wrapping one {@link PlatformManager.PlatformInfo}. */
    public static final class Row {

        /**
         * The wrapped info is read both for display and, through info(), for ids and the button
         * rules.
         */
        private final PlatformManager.PlatformInfo info;

        Row(PlatformManager.PlatformInfo info) {
            this.info = info;
        }

        public String getName() {
            // "(main)" is appended unless the name already contains "main" in any case. For
            // example, "Primary" becomes "Primary (main)" while "Main Account" is left unchanged.
            // Locale.ROOT keeps the lowercasing independent of the user's locale.
            if (info.isMain && !info.displayName.toLowerCase(Locale.ROOT).contains("main")) {
                return info.displayName + " (main)";
            }
            return info.displayName;
        }

        public String getStatus() {
            // Being the current platform takes precedence over being open, so this window's
            // platform shows "This window" rather than "Open".
            if (info.isCurrent) {
                return "This window";
            }
            return info.isOpen ? "Open" : "Closed";
        }

        /**
         * This accessor is package-private, unlike the getters used by the cell value factories.
         */
        PlatformManager.PlatformInfo info() {
            return info;
        }
    }
}
