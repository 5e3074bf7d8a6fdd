/*
 * Drives a JavaFX journal view with three areas: the live event table from JournalManager, a
 * browser for the files in the logs folder, and an account-journal table fed by the AccountJournal
 * singleton. initialize gets the manager, builds columns and filter controls, then wraps the
 * manager's event list in a FilteredList so the table follows new events without being rebuilt.
 * Filtering works by swapping the FilteredList predicate. Listeners on the source lists keep the
 * count label, category choices and account status up to date. Clear, save, export, open-folder
 * and delete actions go through dialogs and report each outcome in an alert.
 */
package com.zalronix.controller;

import com.zalronix.audio.AccountJournal;
import com.zalronix.sound.JournalManager;
import com.zalronix.i18n.TranslationManager;
import com.zalronix.model.JournalEvent;
import com.zalronix.ui.UiTranslator;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.transformation.FilteredList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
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
 * Journal Tab Controller - Controller for the Journal tab
 *
 * Provides UI for viewing and exporting all journal events.
 * Integrates with JournalManager for event logging.
 */
public class JournalTabController implements Initializable {

    @FXML private TableView<JournalEvent> journalTable;
    @FXML private TableColumn<JournalEvent, String> levelColumn;
    @FXML private TableColumn<JournalEvent, LocalDateTime> timeColumn;
    @FXML private TableColumn<JournalEvent, String> messageColumn;

    @FXML private ComboBox<String> levelFilterCombo;
    @FXML private ComboBox<String> categoryFilterCombo;
    @FXML private TextField searchField;
    @FXML private Label eventCountLabel;

    @FXML private Tab logFilesTab;
    @FXML private Label logsFolderLabel;
    @FXML private TableView<LogFileRow> logFilesTable;
    @FXML private TableColumn<LogFileRow, String> logFileNameColumn;
    @FXML private TableColumn<LogFileRow, String> logFileSizeColumn;
    @FXML private TableColumn<LogFileRow, String> logFileDateColumn;
    @FXML private TextArea logContentArea;
    @FXML private Label logViewerTitleLabel;

    private JournalManager journalService;
    private FilteredList<JournalEvent> filteredEvents;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Singleton, so this tab sees the same event list that the rest of the program logs into.
        journalService = JournalManager.getInstance();

        // Setup table columns
        setupTableColumns();

        // Setup filters
        setupFilters();

        // Create filtered list
        filteredEvents = new FilteredList<>(journalService.getEvents(), p -> true);
        // The predicate starts as accept-all, so every event shows until a filter control changes.
        journalTable.setItems(filteredEvents);

        // Update event count
        updateEventCount();

        // Update count when events are added
        journalService.getEvents().addListener((ListChangeListener<JournalEvent>) change -> {
            // Runs on every change to the source list, including clear. Both helpers post their
            // work with Platform.runLater, so the label and combo box are touched on the FX
            // application thread.
            updateEventCount();
            // Refresh category filter when new categories appear
            refreshCategoryFilter();
        });

        // Log-files and account-journal tabs.
        setupLogFilesTab();
        // Each setup method returns early when its controls were not injected, so an FXML layout
        // without those tabs still loads.
        setupAccountJournalTab();

        // Log initialization
        journalService.log("SYSTEM", "Journal tab initialized");
    }

    // ============================================================
    // ACCOUNT JOURNAL TAB
    // ============================================================

    @FXML private TableView<AccountJournal.JournalLine> accountJournalTable;
    @FXML private TableColumn<AccountJournal.JournalLine, String> ajTimeColumn;
    @FXML private TableColumn<AccountJournal.JournalLine, String> ajSourceColumn;
    @FXML private TableColumn<AccountJournal.JournalLine, String> ajMessageColumn;
    @FXML private TableColumn<AccountJournal.JournalLine, String> ajTicketColumn;
    @FXML private ComboBox<String> ajCategoryCombo;
    @FXML private TextField ajSearchField;
    @FXML private Label ajStatusLabel;
    @FXML private Button ajOlderButton;

    private FilteredList<AccountJournal.JournalLine> filteredAccountLines;

    /** Hook the account-journal reader onto its tab. */
    private void setupAccountJournalTab() {
        // When the table is absent, no filtered list is created. applyAccountFilters then does
        // nothing, and refreshAccountStatus reports a count of 0.
        if (accountJournalTable == null) return;
        AccountJournal aj = AccountJournal.getInstance();

        ajTimeColumn.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getFormattedTime()));
        ajSourceColumn.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getSourceLabel()));
        ajMessageColumn.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getMessage()));
        // A null ticket is shown as an empty cell rather than the text "null".
        ajTicketColumn.setCellValueFactory(c -> new SimpleStringProperty(
                c.getValue().getTicket() != null ? c.getValue().getTicket() : ""));

        // Fixed-width timestamp column.
        ajTimeColumn.setCellFactory(col -> new TableCell<>() {
            @Override protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty ? null : item);
                // Cells are reused while scrolling, so an emptied cell must drop the monospace
                // style it had before.
                setStyle(empty ? ""
                        : "-fx-font-family: 'Courier New'; -fx-font-size: 11px; -fx-text-fill: #333333;");
            }
        });

        // Message column: prepend "CATEGORY:" and colour refused / failed
        // messages red.
        ajMessageColumn.setCellFactory(col -> new TableCell<>() {
            @Override protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) { setText(null); setStyle(""); return; }

                // The cell value holds only the message, so the category is read from the row's
                // item. With no row item, no prefix is added.
                AccountJournal.JournalLine row = getTableRow() != null
                        ? getTableRow().getItem() : null;
                String cat = row != null ? row.getCategory() : "";
                // Display only, for example category "ORDER" and message "Answer: done" show as
                // "ORDER: Answer: done". Filtering still uses the raw message.
                setText(cat != null && !cat.isEmpty() ? cat + ": " + item : item);

                // "Answer: order refused" and "Connect failed: timeout" turn red and bold. "Order
                // refused" does not, because "refused" counts only after the "Answer: " prefix,
                // and it neither starts with "Sign-in refused" nor contains " failed:".
                boolean error = (item.startsWith("Answer: ")
                                && (item.contains("refused") || item.contains("not executed")))
                        || item.startsWith("Sign-in refused")
                        || item.contains(" failed:");
                setStyle(error ? "-fx-text-fill: #CC0000; -fx-font-weight: bold; -fx-font-size: 11px;"
                               : "-fx-text-fill: #000000; -fx-font-size: 11px;");
            }
        });

        // Wraps the reader's live line list, so lines the reader adds or loads later appear
        // without re-binding the table.
        filteredAccountLines = new FilteredList<>(aj.getLines(), p -> true);
        accountJournalTable.setItems(filteredAccountLines);

        // A fixed list; unlike the event tab's category combo, it is never rebuilt from the data.
        ajCategoryCombo.setItems(FXCollections.observableArrayList(
                "All", "ORDER", "TRADE", "PENDING", "BALANCE", "LOGIN", "CONNECTION", "PLATFORM"));
        ajCategoryCombo.setValue("All");
        ajCategoryCombo.setOnAction(e -> applyAccountFilters());
        ajSearchField.textProperty().addListener((obs, o, n) -> applyAccountFilters());

        // The status callback and the list listener both refresh the label, so either a new status
        // text or a change in lines updates it.
        aj.setOnStatus(this::refreshAccountStatus);
        aj.getLines().addListener((javafx.collections.ListChangeListener<AccountJournal.JournalLine>) c ->
                refreshAccountStatus());

        refreshAccountStatus();
    }

    private void applyAccountFilters() {
        if (filteredAccountLines == null) return;
        String cat = ajCategoryCombo.getValue();
        // Trimmed and lower-cased once here, and captured by the predicate, so typing re-creates
        // the predicate rather than re-reading the field per line.
        String search = ajSearchField.getText() == null ? "" : ajSearchField.getText().trim().toLowerCase();
        filteredAccountLines.setPredicate(line -> {
            // The category must match exactly and case-sensitively. A line with a null category is
            // hidden whenever a specific category is chosen.
            if (cat != null && !"All".equals(cat) && !cat.equals(line.getCategory())) return false;
            if (!search.isEmpty()) {
                String m = line.getMessage() != null ? line.getMessage().toLowerCase() : "";
                String t = line.getTicket() != null ? line.getTicket().toLowerCase() : "";
                // Case-insensitive substring match on message or ticket. For example " 123 "
                // becomes "123" and matches ticket "#1234" even if no message contains it.
                if (!m.contains(search) && !t.contains(search)) return false;
            }
            return true;
        });
        // The number of shown lines changes with the predicate, so the status label is recomputed.
        refreshAccountStatus();
    }

    private void refreshAccountStatus() {
        if (ajStatusLabel == null) return;
        AccountJournal aj = AccountJournal.getInstance();
        String txt = aj.getStatus();
        int shown = filteredAccountLines != null ? filteredAccountLines.size() : 0;
        // A non-null status from the reader takes priority. Only when it is null does the label
        // show the filtered count, for example "12 line(s)".
        ajStatusLabel.setText(txt != null ? txt : shown + " line(s)");
        // Re-evaluated on every refresh, so the button is enabled again once the reader reports
        // more history.
        if (ajOlderButton != null) ajOlderButton.setDisable(!aj.hasMoreHistory());
    }

    @FXML private void handleAccountJournalOlder() {
        // Only asks the reader for older lines. Any lines it adds reach the table and the status
        // label through the list listener and status callback set up above.
        AccountJournal.getInstance().loadOlder();
    }

    @FXML private void handleAccountJournalReload() {
        AccountJournal.getInstance().reloadAccount();
    }

    @FXML private void handleAccountJournalExport() {
        javafx.stage.FileChooser ch = new javafx.stage.FileChooser();
        ch.setTitle(TranslationManager.translate("Export Account Journal"));
        ch.setInitialFileName("account_journal_"
                + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss")) + ".csv");
        ch.getExtensionFilters().add(new javafx.stage.FileChooser.ExtensionFilter("CSV", "*.csv"));
        // The table's window owns the dialog, so this needs the tab to be in a showing scene. A
        // null result means the user cancelled, and nothing is written.
        java.io.File f = ch.showSaveDialog(accountJournalTable.getScene().getWindow());
        if (f == null) return;
        try {
            // The dialog title is translated, but the alert texts below are passed as plain
            // English.
            AccountJournal.getInstance().exportCsv(f.toPath());
            showAlert(Alert.AlertType.INFORMATION, "Export Successful",
                    "Account journal saved to:\n" + f.getAbsolutePath());
        } catch (IOException e) {
            showAlert(Alert.AlertType.ERROR, "Export Failed",
                    "Failed to save the account journal:\n" + e.getMessage());
        }
    }

    /**
     * Shared by the log-file and account-journal actions. showAndWait blocks until the user
     * dismisses the alert.
     */
    private void showAlert(Alert.AlertType type, String title, String msg) {
        Alert a = new Alert(type);
        a.setTitle(title);
        a.setHeaderText(null);
        a.setContentText(msg);
        a.showAndWait();
    }

    /**
     * Plain wrapper for a row of the log-files table.
     * File name, size and timestamp are pre-formatted strings.
     */
    public static class LogFileRow {
        /**
         * The path is kept for reading and deleting the file. The other three fields are display
         * strings built once, when the row is created.
         */
        private final Path path;
        private final SimpleStringProperty fileName;
        private final SimpleStringProperty size;
        private final SimpleStringProperty modified;

        LogFileRow(Path path, String fileName, String size, String modified) {
            this.path = path;
            this.fileName = new SimpleStringProperty(fileName);
            this.size = new SimpleStringProperty(size);
            this.modified = new SimpleStringProperty(modified);
        }

        /**
         * PropertyValueFactory finds no fileNameProperty-style methods here, so it falls back to
         * these getters and the cells show a snapshot of the strings.
         */
        public Path getPath()        { return path; }
        public String getFileName()  { return fileName.get(); }
        public String getSize()      { return size.get(); }
        public String getModified()  { return modified.get(); }
    }

    /**
     * Wire the "Log files" tab — set up the three table columns and
     * trigger the first refresh. Called once from {@code initialize}.
     */
    private void setupLogFilesTab() {
        if (logFilesTable == null) return;

        // Column factories bind to the properties of LogFileRow directly.
        logFileNameColumn.setCellValueFactory(new PropertyValueFactory<>("fileName"));
        logFileSizeColumn.setCellValueFactory(new PropertyValueFactory<>("size"));
        logFileDateColumn.setCellValueFactory(new PropertyValueFactory<>("modified"));

        // Double-click on a row → load the file into the viewer.
        logFilesTable.setOnMouseClicked(ev -> {
            // Only a primary-button double-click opens a file. It opens the row selected at that
            // moment, which the first click of the pair will have selected.
            if (ev.getButton() == MouseButton.PRIMARY && ev.getClickCount() == 2) {
                LogFileRow row = logFilesTable.getSelectionModel().getSelectedItem();
                if (row != null) openLogFile(row);
            }
        });

        if (logsFolderLabel != null) {
            UiTranslator.markSkip(logsFolderLabel);
            // Any failure to resolve the logs folder leaves a dash in the label instead of
            // aborting the tab setup.
            try {
                logsFolderLabel.setText(JournalManager.logsFolder().toString());
            } catch (Exception e) {
                logsFolderLabel.setText("—");
            }
        }

        // Re-scan when the tab is selected.
        if (logFilesTab != null) {
            // Fires on both selection and deselection; only becoming selected triggers a rescan,
            // so files written since the last visit appear.
            logFilesTab.setOnSelectionChanged(ev -> {
                if (logFilesTab.isSelected()) refreshLogFiles();
            });
        }

        // First scan, so the table is filled even if the tab is never re-selected.
        refreshLogFiles();
    }

    /** Re-scan the logs folder and rebuild the table contents. */
    private void refreshLogFiles() {
        if (logFilesTable == null) return;
        List<LogFileRow> rows = new ArrayList<>();
        DateTimeFormatter fmt = DateTimeFormatter.ofPattern("yyyy.MM.dd HH:mm");
        // Rows keep the order in which logFiles returns the paths.
        for (Path p : journalService.logFiles()) {
            String size;
            try {
                long bytes = Files.size(p);
                // For example 1023 bytes gives "1023 B" and 1536 gives "1.5 KB". Larger files also
                // stay in KB (5 MiB is "5120.0 KB"), and String.format uses the default locale, so
                // the decimal mark may be a comma.
                size = bytes < 1024
                    ? bytes + " B"
                    : String.format("%.1f KB", bytes / 1024.0);
            } catch (Exception e) { size = "—"; }
            String modified;
            try {
                // Converted to the system time zone before formatting as yyyy.MM.dd HH:mm.
                LocalDateTime dt = LocalDateTime.ofInstant(
                    Files.getLastModifiedTime(p).toInstant(),
                    java.time.ZoneId.systemDefault());
                modified = dt.format(fmt);
            } catch (Exception e) { modified = "—"; }
            rows.add(new LogFileRow(p, p.getFileName().toString(), size, modified));
        }
        // A fresh list each time, so rows for deleted files disappear and new files are added.
        logFilesTable.setItems(FXCollections.observableArrayList(rows));
    }

    /**
     * Load the chosen log file into the viewer.
     * For large files only the last 5 000 lines are shown.
     */
    private void openLogFile(LogFileRow row) {
        if (row == null || logContentArea == null) return;
        try {
            // Reads the whole file into memory before trimming. Content that is not valid UTF-8
            // makes this throw, which is caught below and shown in the viewer.
            List<String> lines = Files.readAllLines(row.getPath(), StandardCharsets.UTF_8);
            final int max = 5000;
            StringBuilder sb = new StringBuilder();
            int start = Math.max(0, lines.size() - max);
            if (start > 0) {
                sb.append("… ").append(start).append(" earlier line(s) not shown …\n\n");
            }
            for (int i = start; i < lines.size(); i++) sb.append(lines.get(i)).append('\n');
            logContentArea.setText(sb.toString());
            // Moving the caret to the end scrolls the viewer to the newest lines.
            logContentArea.positionCaret(logContentArea.getLength());
            if (logViewerTitleLabel != null) {
                // The title gives the file's full line count, not the number shown after trimming.
                logViewerTitleLabel.setText(row.getFileName()
                    + "  —  " + lines.size() + " line(s)");
            }
        } catch (Exception e) {
            // The exception message replaces any earlier content, so a failed read never leaves a
            // previous file on screen.
            logContentArea.setText("Could not read file:\n" + e.getMessage());
            if (logViewerTitleLabel != null) {
                logViewerTitleLabel.setText(row.getFileName() + "  —  read failed");
            }
        }
    }

    @FXML
    private void handleRefreshLogFiles() {
        refreshLogFiles();
    }

    @FXML
    private void handleOpenLogsFolder() {
        try {
            Path folder = JournalManager.logsFolder();
            // Creates the folder if needed so it can be opened even before any log has been
            // written. If it already exists, nothing changes.
            Files.createDirectories(folder);
            // Where desktop integration is missing, the path is shown in an alert instead.
            if (Desktop.isDesktopSupported()) {
                Desktop.getDesktop().open(folder.toFile());
            } else {
                showAlert(Alert.AlertType.INFORMATION, "Logs Folder", folder.toString());
            }
        } catch (Exception e) {
            showAlert(Alert.AlertType.ERROR, "Could Not Open Folder",
                "Failed to open the logs folder:\n" + e.getMessage());
        }
    }

    @FXML
    private void handleDeleteLogFile() {
        LogFileRow row = logFilesTable != null
            ? logFilesTable.getSelectionModel().getSelectedItem() : null;
        // The delete needs a table selection; without one the user is warned and nothing is
        // removed.
        if (row == null) {
            showAlert(Alert.AlertType.WARNING, "No Selection", "Select a log file to delete.");
            return;
        }
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle("Delete Log File");
        alert.setHeaderText(null);
        alert.setContentText("Delete " + row.getFileName() + "?");
        // A dismissed dialog or any button other than OK leaves the file alone.
        alert.showAndWait().ifPresent(response -> {
            if (response != ButtonType.OK) return;
            try {
                // deleteIfExists does not throw if the file is already gone, so a stale row still
                // leads to a rescan.
                Files.deleteIfExists(row.getPath());
                journalService.log("SYSTEM", "Log file deleted: " + row.getFileName());
                // The viewer is cleared even if it was showing a different file than the one
                // deleted.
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
     * Setup table columns with formatting.
     */
    private void setupTableColumns() {
        // Level column with color coding
        levelColumn.setCellValueFactory(new PropertyValueFactory<>("level"));
        // Each cell owns one Circle of radius 6 and only recolours it on reuse, instead of making
        // a new node per update.
        levelColumn.setCellFactory(column -> new TableCell<>() {
            private final Circle circle = new Circle(6);

            @Override
            protected void updateItem(String level, boolean empty) {
                super.updateItem(level, empty);
                if (empty || level == null) {
                    setGraphic(null);
                } else {
                    // Only INFO, WARN and ERROR get their own colours. Any other level shows a
                    // grey dot.
                    switch (level) {
                        case "INFO" -> circle.setFill(Color.web("#0066CC"));
                        case "WARN" -> circle.setFill(Color.web("#FF8800"));
                        case "ERROR" -> circle.setFill(Color.web("#CC0000"));
                        default -> circle.setFill(Color.web("#999999"));
                    }
                    setGraphic(circle);
                    setAlignment(Pos.CENTER);
                }
            }
        });

        // Time column with cell factory for proper formatting
        timeColumn.setCellValueFactory(new PropertyValueFactory<>("timestamp"));
        // The cell value is a LocalDateTime, but the text comes from the row's JournalEvent via
        // getFormattedTimestamp.
        timeColumn.setCellFactory(column -> new TableCell<>() {
            @Override
            protected void updateItem(LocalDateTime time, boolean empty) {
                super.updateItem(time, empty);
                if (empty || time == null) {
                    setText(null);
                    setStyle("");
                } else {
                    JournalEvent event = getTableRow().getItem();
                    if (event != null) {
                        setText(event.getFormattedTimestamp());
                        setStyle("-fx-font-family: 'Courier New'; -fx-font-size: 11px; -fx-text-fill: #333333;");
                    }
                }
            }
        });

        // Message column with cell factory for custom formatting
        messageColumn.setCellValueFactory(new PropertyValueFactory<>("message"));
        messageColumn.setCellFactory(column -> new TableCell<>() {
            @Override
            protected void updateItem(String message, boolean empty) {
                super.updateItem(message, empty);
                if (empty || message == null) {
                    setText(null);
                    setStyle("");
                } else {
                    // The category is not in the cell value, so the event is read from the row to
                    // build the "CATEGORY: message" text.
                    JournalEvent event = getTableRow().getItem();
                    if (event != null) {
                        // Prepend category to the message
                        String categoryPrefix = event.getCategory() + ": ";
                        setText(categoryPrefix + message);
                        // Color code based on level
                        String color = "#000000";
                        String fontWeight = "normal";
                        // ERROR turns red and bold and WARN orange. Any other level keeps the
                        // black, normal-weight defaults set above.
                        switch (event.getLevel()) {
                            case "ERROR" -> { color = "#CC0000"; fontWeight = "bold"; }
                            case "WARN" -> { color = "#FF8800"; }
                            case "INFO" -> { color = "#000000"; }
                        }
                        setStyle(String.format("-fx-text-fill: %s; -fx-font-weight: %s; -fx-font-size: 11px;", color, fontWeight));
                    }
                }
            }
        });

        // Row highlighting on hover
        journalTable.setRowFactory(tv -> new TableRow<>() {
            @Override
            protected void updateItem(JournalEvent item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setStyle("");
                } else {
                    // Alternate row colors
                    if (getIndex() % 2 == 0) {
                        // Stripes come from the row index: even rows white, odd rows light grey.
                        setStyle("-fx-background-color: #FFFFFF;");
                    } else {
                        setStyle("-fx-background-color: #F8F8F8;");
                    }

                    // Hover effect
                    setOnMouseEntered(e -> {
                        // On hover the row turns light blue. The exit handler below works out the
                        // stripe colour again from the current index, because a reused row may sit
                        // at a new position.
                        if (!isEmpty()) {
                            setStyle("-fx-background-color: #E3F2FD;");
                        }
                    });
                    setOnMouseExited(e -> {
                        if (!isEmpty()) {
                            setStyle(getIndex() % 2 == 0 ?
                                "-fx-background-color: #FFFFFF;" :
                                "-fx-background-color: #F8F8F8;");
                        }
                    });
                }
            }
        });
    }

    /**
     * Setup filters.
     */
    private void setupFilters() {
        // Level filter: All, INFO, WARN, ERROR
        levelFilterCombo.setItems(FXCollections.observableArrayList(
            "All", "INFO", "WARN", "ERROR"
        ));
        // The value is set before the action handler is attached, so setup does not run
        // applyFilters while filteredEvents is still null. The category combo follows the same
        // order.
        levelFilterCombo.setValue("All");
        levelFilterCombo.setOnAction(e -> applyFilters());

        // Category filter with standard categories
        categoryFilterCombo.setItems(FXCollections.observableArrayList(
            "All", "SYSTEM", "NETWORK", "LOGIN", "ACCOUNT",
            "CHART", "INDICATOR", "DRAWING", "EXPERT",
            "TRADE", "MARKETWATCH", "ALERT", "MAIL", "BSL", "DATA"
        ));
        categoryFilterCombo.setValue("All");
        categoryFilterCombo.setOnAction(e -> applyFilters());

        // Search field
        searchField.textProperty().addListener((obs, oldVal, newVal) -> applyFilters());
    }

    /**
     * Refresh category filter with custom categories.
     */
    private void refreshCategoryFilter() {
        // Deferred to the FX thread because it runs from the event list listener. The combo's
        // whole item list is rebuilt each time.
        Platform.runLater(() -> {
            String currentValue = categoryFilterCombo.getValue();
            List<String> activeCategories = journalService.getActiveCategories();

            // Build new category list
            javafx.collections.ObservableList<String> categories =
                FXCollections.observableArrayList("All");

            // Add standard categories
            String[] standardCategories = {
                "SYSTEM", "NETWORK", "LOGIN", "ACCOUNT",
                "CHART", "INDICATOR", "DRAWING", "EXPERT",
                "TRADE", "MARKETWATCH", "ALERT", "MAIL", "BSL", "DATA"
            };
            // Standard categories come first, in fixed order, then any active ones not already
            // listed. For example, active categories ["TRADE", "SCRIPT"] add only "SCRIPT", after
            // "DATA".
            for (String cat : standardCategories) {
                if (!categories.contains(cat)) {
                    categories.add(cat);
                }
            }

            // Add any custom active categories
            for (String cat : activeCategories) {
                if (!categories.contains(cat)) {
                    categories.add(cat);
                }
            }

            // Update combo box
            categoryFilterCombo.setItems(categories);
            // The earlier choice is put back after the items are replaced, so an active category
            // filter stays selected.
            categoryFilterCombo.setValue(currentValue != null ? currentValue : "All");
        });
    }

    /**
     * Apply filters to the journal table.
     */
    private void applyFilters() {
        // Each predicate reads its control when it tests an event, not when it is built, so the
        // combined predicate always reflects the controls at that time.
        Predicate<JournalEvent> levelFilter = event -> {
            String selectedLevel = levelFilterCombo.getValue();
            // Levels are matched exactly and case-sensitively against the combo's values.
            return selectedLevel == null || selectedLevel.equals("All") ||
                   event.getLevel().equals(selectedLevel);
        };

        Predicate<JournalEvent> categoryFilter = event -> {
            String selectedCategory = categoryFilterCombo.getValue();
            return selectedCategory == null || selectedCategory.equals("All") ||
                   event.getCategory().equals(selectedCategory);
        };

        Predicate<JournalEvent> searchFilter = event -> {
            String searchText = searchField.getText();
            if (searchText == null || searchText.isEmpty()) {
                return true;
            }
            String lowerSearch = searchText.toLowerCase();
            // Case-insensitive substring match on message or category, so "net" matches every
            // NETWORK event. The text is not trimmed, so a trailing space is part of the search.
            return event.getMessage().toLowerCase().contains(lowerSearch) ||
                   event.getCategory().toLowerCase().contains(lowerSearch);
        };

        // Setting a new predicate makes the FilteredList test every event again.
        filteredEvents.setPredicate(levelFilter.and(categoryFilter).and(searchFilter));
        // The count label needs the new filtered size, which setPredicate has already applied.
        updateEventCount();
    }

    /**
     * Handle Clear button action.
     */
    @FXML
    private void handleClear() {
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
        confirm.setTitle("Clear Journal");
        confirm.setHeaderText(null);
        confirm.setContentText("Are you sure you want to clear all journal entries?");

        // Clears only on OK. The list listener in initialize then updates the count and
        // categories.
        confirm.showAndWait().ifPresent(response -> {
            if (response == ButtonType.OK) {
                journalService.clear();
            }
        });
    }

    /**
     * Handle Save to file button action.
     */
    @FXML
    private void handleSaveToFile() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(TranslationManager.translate("Save Journal to File"));
        // The suggested name uses the current local time in yyyyMMdd_HHmmss form, so repeated
        // saves get different default names.
        fileChooser.setInitialFileName("journal_" +
            LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss")) + ".log");

        fileChooser.getExtensionFilters().addAll(
            new FileChooser.ExtensionFilter(TranslationManager.translate("Log Files"), "*.log"),
            new FileChooser.ExtensionFilter(TranslationManager.translate("Text Files"), "*.txt"),
            new FileChooser.ExtensionFilter(TranslationManager.translate("All Files"), "*.*")
        );

        File file = fileChooser.showSaveDialog(journalTable.getScene().getWindow());
        if (file != null) {
            try {
                // The journal is exported before the success entry is logged, so the saved file
                // does not contain its own "exported" line.
                journalService.exportTo(file.toPath());

                Alert alert = new Alert(Alert.AlertType.INFORMATION);
                alert.setTitle("Save Successful");
                alert.setHeaderText(null);
                alert.setContentText("Journal saved to:\n" + file.getAbsolutePath());
                alert.showAndWait();

                journalService.log("SYSTEM", "Journal exported to " + file.getName());
            } catch (IOException e) {
                Alert alert = new Alert(Alert.AlertType.ERROR);
                alert.setTitle("Save Failed");
                alert.setHeaderText(null);
                alert.setContentText("Failed to save journal:\n" + e.getMessage());
                alert.showAndWait();
            }
        }
    }

    /**
     * Update event count label.
     */
    private void updateEventCount() {
        // Deferred, so the sizes are read when the task runs. With 12 of 40 events shown, the
        // label reads "12 / 40 events". When all pass the filter, it reads "40 events".
        Platform.runLater(() -> {
            if (eventCountLabel != null) {
                int filtered = filteredEvents.size();
                // The total comes from the manager, not from the filtered list's source, so the
                // two numbers count the same events only if getEventCount matches getEvents.
                int total = journalService.getEventCount();
                if (filtered == total) {
                    eventCountLabel.setText(total + " events");
                } else {
                    eventCountLabel.setText(filtered + " / " + total + " events");
                }
            }
        });
    }
}
