/*
 * Shows the shared journal's events in a filterable table and lists files from the journal's log
 * directory for viewing and deletion. initialize wires everything once: it takes the JournalLogger
 * singleton, builds the custom cells, seeds the filter controls, and wraps the event list in a
 * FilteredList whose predicate applyFilters replaces whenever a filter control changes. A listener
 * on the event list keeps the count label and category dropdown in step with added or cleared
 * events, deferring both updates with Platform.runLater. The log files table is rebuilt from disk
 * after setup, on request and after a delete, and double-clicking a row loads that file's tail
 * into the text area.
 */
package com.zalronix.controller;

import com.zalronix.journal.JournalLogger;
import com.zalronix.model.JournalEvent;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.transformation.FilteredList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.MouseButton;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.stage.FileChooser;

/**
 * Controller for the Journal tab — displays the journal table with level,
 * category and search filters, the journal actions (Clear / Save), and the
 * Log Files tab that lists log files and opens them in an internal viewer.
 * The journal service is obtained via JournalLogger.getInstance().
 */
public class JournalTabController implements Initializable {

    /**
     * Injected by FXMLLoader from matching fx:id values; these journal controls are used without
     * null checks, so the layout must define them all.
     */
    @FXML private TableView<JournalEvent> journalTable;
    @FXML private TableColumn<JournalEvent, String> levelColumn;
    @FXML private TableColumn<JournalEvent, LocalDateTime> timeColumn;
    @FXML private TableColumn<JournalEvent, String> messageColumn;
    @FXML private ComboBox<String> levelFilterCombo;
    @FXML private ComboBox<String> categoryFilterCombo;
    @FXML private TextField searchField;
    @FXML private Label eventCountLabel;

    // ── Internal Log Files tab
    @FXML private Tab logFilesTab;
    /**
     * Unlike the journal controls, every use of these log-file controls is guarded by a null
     * check, so a layout without the log files section still loads.
     */
    @FXML private Label logsFolderLabel;
    @FXML private TableView<LogFileRow> logFilesTable;
    @FXML private TableColumn<LogFileRow, String> logFileNameColumn;
    @FXML private TableColumn<LogFileRow, String> logFileSizeColumn;
    @FXML private TableColumn<LogFileRow, String> logFileDateColumn;
    @FXML private TextArea logContentArea;
    @FXML private Label logViewerTitleLabel;

    /**
     * Assigned in initialize before any other method runs; every handler relies on it being set.
     */
    private JournalLogger journalService;
    /**
     * View over journalService.getEvents(); it stays live, so new events appear or are hidden
     * without rebuilding, and only its predicate is swapped by applyFilters.
     */
    private FilteredList<JournalEvent> filteredEvents;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Use the shared singleton instance
        journalService = JournalLogger.getInstance();

        // Setup table columns
        setupTableColumns();

        // Setup filters
        setupFilters();

        // Bind data
        filteredEvents = new FilteredList<>(journalService.getEvents(), p -> true);
        // The table shows the filtered view, so row indexes and counts refer to visible events,
        // not the full journal.
        journalTable.setItems(filteredEvents);

        // Update event count and category filter when journal changes
        updateEventCount();
        // Fires on every add, remove or clear of the journal list, so the count and category list
        // follow events logged anywhere in the program.
        journalService.getEvents().addListener((javafx.collections.ListChangeListener.Change<? extends JournalEvent> change) -> {
            updateEventCount();
            refreshCategoryFilter();
        });

        // Internal Log Files tab
        setupLogFilesTab();

        // Log initialization
        journalService.logInfo("SYSTEM", "Journal tab initialized");
    }

    // ── INTERNAL LOG FILES TAB ──────────────

    private void setupLogFilesTab() {
        // Returning here when the table is absent also skips the column and label setup below,
        // leaving the whole log files section idle.
        if (logFilesTable == null) return;
        // PropertyValueFactory finds each value through the matching LogFileRow getter, such as
        // getFileName for "fileName".
        logFileNameColumn.setCellValueFactory(new PropertyValueFactory<>("fileName"));
        logFileSizeColumn.setCellValueFactory(new PropertyValueFactory<>("size"));
        logFileDateColumn.setCellValueFactory(new PropertyValueFactory<>("modified"));
        logFilesTable.setOnMouseClicked(event -> {
            // Only a primary-button double-click opens a file; single clicks just change the
            // selection.
            if (event.getButton() == MouseButton.PRIMARY && event.getClickCount() == 2) {
                LogFileRow selected = logFilesTable.getSelectionModel().getSelectedItem();
                if (selected != null) openLogFile(selected);
            }
        });
        if (logsFolderLabel != null) {
            // Any failure resolving the directory shows a dash instead of a path rather than
            // aborting setup.
            try { logsFolderLabel.setText(JournalLogger.getLogDirectory().toString()); }
            catch (Exception e) { logsFolderLabel.setText("—"); }
        }
        refreshLogFiles();
    }

    /** Reload the list of log files from disk into the table. */
    private void refreshLogFiles() {
        // Each call builds a fresh list of rows, so files added or deleted outside the program
        // show up after the next refresh.
        if (logFilesTable == null) return;
        java.util.List<LogFileRow> rows = new java.util.ArrayList<>();
        java.time.format.DateTimeFormatter fmt =
                java.time.format.DateTimeFormatter.ofPattern("yyyy.MM.dd HH:mm");
        for (Path file : journalService.listLogFiles()) {
            String size;
            try {
                long bytes = Files.size(file);
                // Sizes under 1024 bytes are shown whole, larger ones in KB with one decimal: 512
                // gives "512 B", 1536 gives "1.5 KB". String.format uses the default locale, so
                // the decimal separator may differ.
                size = bytes < 1024 ? bytes + " B"
                        : String.format("%.1f KB", bytes / 1024.0);
            } catch (Exception e) { size = "—"; }
            String modified;
            try {
                // The file's modification instant is shown in the system time zone using the
                // pattern above.
                modified = LocalDateTime.ofInstant(
                        Files.getLastModifiedTime(file).toInstant(),
                        java.time.ZoneId.systemDefault()).format(fmt);
            } catch (Exception e) { modified = "—"; }
            rows.add(new LogFileRow(file, file.getFileName().toString(), size, modified));
        }
        // Replacing the whole item list drops the current selection.
        logFilesTable.setItems(javafx.collections.FXCollections.observableArrayList(rows));
    }

    /** Open the selected log file in the internal TextArea editor (tail view). */
    private void openLogFile(LogFileRow row) {
        // A null row or a missing text area makes this a no-op, with no error shown.
        if (row == null || logContentArea == null) return;
        try {
            // The whole file is read into memory before trimming; input that is not valid UTF-8
            // throws and ends up in the catch below.
            java.util.List<String> lines = Files.readAllLines(row.getPath(),
                    java.nio.charset.StandardCharsets.UTF_8);
            final int maxLines = 5000;
            StringBuilder sb = new StringBuilder();
            int start = Math.max(0, lines.size() - maxLines);
            if (start > 0) sb.append("… ").append(start).append(" earlier line(s) not shown …\n\n");
            for (int i = start; i < lines.size(); i++) sb.append(lines.get(i)).append('\n');
            logContentArea.setText(sb.toString());
            // Moving the caret to the end scrolls the area to the newest lines.
            logContentArea.positionCaret(logContentArea.getLength()); // jump to end
            if (logViewerTitleLabel != null) {
                // The title gives the file's full line count, 7200 in the example above, not the
                // number shown.
                logViewerTitleLabel.setText(row.getFileName() + "  —  " + lines.size() + " line(s)");
            }
        } catch (Exception e) {
            // Any read failure replaces the previous content, so a stale file is never left on
            // screen under a failed title.
            logContentArea.setText("Could not read file:\n" + e.getMessage());
            if (logViewerTitleLabel != null) {
                logViewerTitleLabel.setText(row.getFileName() + "  —  read failed");
            }
        }
    }

    @FXML
    private void handleRefreshLogFiles() { refreshLogFiles(); }

    /** Select and refresh the internal Log Files tab. */
    @FXML
    private void handleOpenLogFilesTab() {
        try {
            refreshLogFiles();
            // Selection only happens when the tab is attached to a TabPane; otherwise only the
            // refresh takes effect.
            if (logFilesTab != null && logFilesTab.getTabPane() != null) {
                logFilesTab.getTabPane().getSelectionModel().select(logFilesTab);
            }
        } catch (Exception e) {
            // Failures here go to standard error instead of a dialog.
            System.err.println("Could not open Log Files tab: " + e.getMessage());
        }
    }

    @FXML
    private void handleOpenLogsFolder() {
        try {
            Path logDir = JournalLogger.getLogDirectory();
            // Creating the directory first lets the folder open even before any log file has been
            // written.
            Files.createDirectories(logDir);
            // Without desktop integration the path is shown in a dialog so it can still be found
            // by hand.
            if (java.awt.Desktop.isDesktopSupported()) {
                java.awt.Desktop.getDesktop().open(logDir.toFile());
            } else {
                showAlert(Alert.AlertType.INFORMATION, "Logs Folder", logDir.toString());
            }
        } catch (Exception e) {
            showAlert(Alert.AlertType.ERROR, "Could Not Open Folder",
                    "Failed to open the logs folder:\n" + e.getMessage());
        }
    }

    /** Delete the selected log file from disk (after confirmation). */
    @FXML
    private void handleDeleteLogFile() {
        // With no log table in the layout, or no row selected, the user gets a warning instead of
        // a delete.
        LogFileRow row = logFilesTable == null ? null
                : logFilesTable.getSelectionModel().getSelectedItem();
        if (row == null) {
            showAlert(Alert.AlertType.WARNING, "No Selection", "Select a log file to delete.");
            return;
        }
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
        confirm.setTitle("Delete Log File");
        confirm.setHeaderText(null);
        confirm.setContentText("Delete " + row.getFileName() + "?");
        confirm.showAndWait().ifPresent(response -> {
            // Any answer other than OK, including closing the dialog, leaves the file in place.
            if (response != ButtonType.OK) return;
            try {
                // deleteIfExists does not fail when the file is already gone, so the journal entry
                // and refresh still happen.
                Files.deleteIfExists(row.getPath());
                journalService.logInfo("SYSTEM", "Log file deleted: " + row.getFileName());
                // The viewer is cleared whichever file it showed, because it may have been
                // displaying the deleted one.
                if (logContentArea != null) logContentArea.clear();
                if (logViewerTitleLabel != null) logViewerTitleLabel.setText("Double-click a file to open it");
                refreshLogFiles();
            } catch (Exception e) {
                showAlert(Alert.AlertType.ERROR, "Delete Failed",
                        "Could not delete the file:\n" + e.getMessage());
            }
        });
    }

    /**
     * Shared helper for simple blocking dialogs with no header; it returns once the user closes
     * the dialog.
     */
    private void showAlert(Alert.AlertType type, String title, String content) {
        Alert alert = new Alert(type);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(content);
        alert.showAndWait();
    }

    /** Row model for one file listed in the internal Log Files tab. */
    public static class LogFileRow {
        /**
         * The real file location; delete and open use this rather than the display name.
         */
        private final Path path;
        private final javafx.beans.property.SimpleStringProperty fileName;
        private final javafx.beans.property.SimpleStringProperty size;
        private final javafx.beans.property.SimpleStringProperty modified;

        LogFileRow(Path path, String fileName, String size, String modified) {
            this.path = path;
            this.fileName = new javafx.beans.property.SimpleStringProperty(fileName);
            this.size = new javafx.beans.property.SimpleStringProperty(size);
            this.modified = new javafx.beans.property.SimpleStringProperty(modified);
        }

        public Path getPath() { return path; }
        public String getFileName() { return fileName.get(); }
        public String getSize() { return size.get(); }
        public String getModified() { return modified.get(); }
    }

    /**
     * Setup table columns with cell factories
     */
    private void setupTableColumns() {
        // Level column with icon
        levelColumn.setCellValueFactory(new PropertyValueFactory<>("level"));
        levelColumn.setCellFactory(column -> new TableCell<JournalEvent, String>() {
            // One circle per cell, reused and recoloured as the table recycles the cell for other
            // rows.
            private final Circle icon = new Circle(6);

            @Override
            protected void updateItem(String level, boolean empty) {
                super.updateItem(level, empty);
                // Recycled cells that become empty must drop the icon, or a stale dot would remain
                // in blank rows.
                if (empty || level == null) {
                    setGraphic(null);
                } else {
                    switch (level) {
                        case "INFO":
                            icon.setFill(Color.web("#0066CC"));
                            break;
                        case "WARN":
                            icon.setFill(Color.web("#FF8800"));
                            break;
                        case "ERROR":
                            icon.setFill(Color.web("#CC0000"));
                            break;
                        // Any level outside INFO, WARN and ERROR gets a fallback fill rather than
                        // no icon.
                        default:
                            icon.setFill(Color.web("#999999"));
                            break;
                    }
                    setGraphic(icon);
                    setAlignment(Pos.CENTER);
                }
            }
        });

        // Time column
        timeColumn.setCellValueFactory(new PropertyValueFactory<>("timestamp"));
        timeColumn.setCellFactory(column -> new TableCell<JournalEvent, LocalDateTime>() {
            @Override
            protected void updateItem(LocalDateTime timestamp, boolean empty) {
                super.updateItem(timestamp, empty);
                if (empty || timestamp == null) {
                    setText(null);
                    setStyle("");
                } else {
                    // The text comes from the row's event through getFormattedTimestamp, not from
                    // the raw LocalDateTime value.
                    JournalEvent event = getTableRow().getItem();
                    if (event != null) {
                        setText(event.getFormattedTimestamp());
                        setStyle("-fx-font-family: 'Courier New'; -fx-font-size: 11px; -fx-text-fill: #333333;");
                    }
                }
            }
        });

        // Message column with category
        messageColumn.setCellValueFactory(new PropertyValueFactory<>("message"));
        messageColumn.setCellFactory(column -> new TableCell<JournalEvent, String>() {
            @Override
            protected void updateItem(String message, boolean empty) {
                super.updateItem(message, empty);
                if (empty || message == null) {
                    setText(null);
                    setStyle("");
                } else {
                    JournalEvent event = getTableRow().getItem();
                    if (event != null) {
                        // The category is prefixed to the message, as in "NETWORK: connected",
                        // which is why search also matches categories.
                        setText(event.getCategory() + ": " + message);
                        String color = "#000000";
                        String fontWeight = "normal";

                        // Only ERROR is bold; WARN changes colour only; every other level uses the
                        // default style.
                        switch (event.getLevel()) {
                            case "ERROR":
                                color = "#CC0000";
                                fontWeight = "bold";
                                break;
                            case "WARN":
                                color = "#FF8800";
                                break;
                            default:
                                color = "#000000";
                                break;
                        }

                        setStyle(String.format("-fx-text-fill: %s; -fx-font-weight: %s; -fx-font-size: 11px;",
                                color, fontWeight));
                    }
                }
            }
        });

        // Row factory for alternating colors and hover
        journalTable.setRowFactory(tv -> new TableRow<JournalEvent>() {
            @Override
            protected void updateItem(JournalEvent event, boolean empty) {
                super.updateItem(event, empty);
                if (empty || event == null) {
                    setStyle("");
                } else {
                    // Alternating row colors
                    if (getIndex() % 2 == 0) {
                        setStyle("-fx-background-color: #FFFFFF;");
                    } else {
                        setStyle("-fx-background-color: #F8F8F8;");
                    }

                    // Hover effect
                    setOnMouseEntered(e -> {
                        if (!isEmpty()) {
                            setStyle("-fx-background-color: #E3F2FD;");
                        }
                    });

                    // Leaving the row restores the same parity stripe that updateItem set.
                    setOnMouseExited(e -> {
                        if (!isEmpty()) {
                            if (getIndex() % 2 == 0) {
                                setStyle("-fx-background-color: #FFFFFF;");
                            } else {
                                setStyle("-fx-background-color: #F8F8F8;");
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Setup filter controls.
     *
     * The category dropdown starts from a fixed list of standard categories;
     * refreshCategoryFilter() later adds any further categories reported by
     * journalService.getActiveCategories().
     */
    private void setupFilters() {
        // Level filter
        levelFilterCombo.setItems(FXCollections.observableArrayList(
                "All", "INFO", "WARN", "ERROR"
        ));
        // The initial value is set before the action handler is attached, so seeding does not
        // trigger a filter pass.
        levelFilterCombo.setValue("All");
        levelFilterCombo.setOnAction(e -> applyFilters());

        // Category filter — seeded with a default set; kept in sync with the
        // journal's active categories as events arrive (see initialize()).
        categoryFilterCombo.setItems(FXCollections.observableArrayList(
                "All", "SYSTEM", "NETWORK", "LOGIN", "ACCOUNT", "CHART", "INDICATOR",
                "DRAWING", "EXPERT", "TRADE", "MARKETWATCH", "ALERT", "MAIL", "BSL", "DATA"
        ));
        categoryFilterCombo.setValue("All");
        categoryFilterCombo.setOnAction(e -> applyFilters());

        // Search field
        searchField.textProperty().addListener((obs, oldVal, newVal) -> applyFilters());
    }

    /**
     * Rebuild the category dropdown from the standard categories plus the
     * journal's currently-active categories, restoring the user's current
     * selection. Invoked whenever the event list changes (see initialize()).
     */
    private void refreshCategoryFilter() {
        // Deferred to the FX thread because it is called from the journal list listener, which may
        // fire on whichever thread changed the list.
        Platform.runLater(() -> {
            // Read first because setItems below replaces the list the selection refers to.
            String currentSelection = categoryFilterCombo.getValue();
            java.util.List<String> active = journalService.getActiveCategories();

            javafx.collections.ObservableList<String> items =
                    FXCollections.observableArrayList("All");
            // Known/standard categories first (stable order), then any extras.
            for (String known : new String[]{
                    "SYSTEM", "NETWORK", "LOGIN", "ACCOUNT", "CHART", "INDICATOR",
                    "DRAWING", "EXPERT", "TRADE", "MARKETWATCH", "ALERT", "MAIL",
                    "BSL", "DATA"}) {
                // The contains checks keep each name once: "All" and the standard names come
                // first, then only categories not already listed, in the order getActiveCategories
                // returns them.
                if (!items.contains(known)) items.add(known);
            }
            for (String cat : active) {
                if (!items.contains(cat)) items.add(cat);
            }

            categoryFilterCombo.setItems(items);
            // Puts back the previous choice so an active category filter survives the rebuild;
            // with no prior choice it falls back to "All".
            categoryFilterCombo.setValue(currentSelection != null ? currentSelection : "All");
        });
    }

    /**
     * Apply all active filters
     */
    private void applyFilters() {
        // Each predicate reads its control when it is evaluated, so they always use the current
        // filter values.
        java.util.function.Predicate<JournalEvent> levelFilter = event -> {
            String levelValue = levelFilterCombo.getValue();
            // A null or "All" value disables that filter by passing every event.
            if (levelValue == null || levelValue.equals("All")) return true;
            return event.getLevel().equals(levelValue);
        };

        java.util.function.Predicate<JournalEvent> categoryFilter = event -> {
            String categoryValue = categoryFilterCombo.getValue();
            if (categoryValue == null || categoryValue.equals("All")) return true;
            return event.getCategory().equals(categoryValue);
        };

        java.util.function.Predicate<JournalEvent> searchFilter = event -> {
            String searchText = searchField.getText();
            if (searchText == null || searchText.isEmpty()) return true;
            // Search is a case-insensitive substring match on message or category: "net" matches
            // category "NETWORK" as well as a message containing "Net".
            String lowerSearch = searchText.toLowerCase();
            return event.getMessage().toLowerCase().contains(lowerSearch) ||
                    event.getCategory().toLowerCase().contains(lowerSearch);
        };

        // Setting a new predicate makes the FilteredList re-test every event; all three filters
        // must pass for an event to show.
        filteredEvents.setPredicate(levelFilter.and(categoryFilter).and(searchFilter));
        // Called here because changing the predicate does not fire the journal list listener that
        // normally updates the count.
        updateEventCount();
    }

    /**
     * Handle Clear button
     */
    @FXML
    private void handleClear() {
        Alert confirmation = new Alert(Alert.AlertType.CONFIRMATION);
        confirmation.setTitle("Clear Journal");
        confirmation.setHeaderText(null);
        confirmation.setContentText("Are you sure you want to clear all journal entries?");

        confirmation.showAndWait().ifPresent(response -> {
            // Only OK clears; the clear reaches the table and the count through the list listener
            // set up in initialize.
            if (response == ButtonType.OK) {
                journalService.clear();
            }
        });
    }

    /**
     * Handle Save to File button
     */
    @FXML
    private void handleSaveToFile() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Save Journal to File");
        // The suggested name embeds the current time in yyyyMMdd_HHmmss form, so repeated saves
        // get distinct defaults.
        fileChooser.setInitialFileName("journal_" +
                LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss")) + ".log");
        fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("Log Files", "*.log"),
                new FileChooser.ExtensionFilter("Text Files", "*.txt"),
                new FileChooser.ExtensionFilter("All Files", "*.*")
        );

        File file = fileChooser.showSaveDialog(journalTable.getScene().getWindow());
        // A null file means the dialog was cancelled, and nothing is written.
        if (file != null) {
            try {
                // The export happens before the "exported" entry is logged, so that entry is not
                // in the saved file.
                journalService.exportTo(file.toPath());

                Alert success = new Alert(Alert.AlertType.INFORMATION);
                success.setTitle("Save Successful");
                success.setHeaderText(null);
                success.setContentText("Journal saved to:\n" + file.getAbsolutePath());
                success.showAndWait();

                journalService.logInfo("SYSTEM", "Journal exported to " + file.getName());
            } catch (IOException e) {
                Alert error = new Alert(Alert.AlertType.ERROR);
                error.setTitle("Save Failed");
                error.setHeaderText(null);
                error.setContentText("Failed to save journal:\n" + e.getMessage());
                error.showAndWait();
            }
        }
    }

    /**
     * Update event count label
     */
    private void updateEventCount() {
        // Deferred so it can be triggered from the list listener off the FX thread and still
        // update the label there.
        Platform.runLater(() -> {
            if (eventCountLabel != null) {
                int filtered = filteredEvents.size();
                int total = journalService.getEventCount();
                // Equal counts mean no filter is hiding anything; otherwise both appear, for
                // example 7 visible of 120 reads "7 / 120 events".
                if (filtered == total) {
                    eventCountLabel.setText(total + " events");
                } else {
                    eventCountLabel.setText(filtered + " / " + total + " events");
                }
            }
        });
    }

}
