/*
 * Shows the journal events from the JournalManager singleton in a three-column table and filters
 * them live by level, category and search text. initialize wires the columns and filter controls,
 * then wraps the manager's event list in a FilteredList. applyFilters rebuilds that list's
 * predicate from the current control values on every change. Each change to the source list
 * refreshes the count label and rebuilds the category choices, with both updates deferred through
 * Platform.runLater. The clear and save actions hand off to the manager after a dialog.
 */
package com.zalronix.controller;

import com.zalronix.model.JournalEvent;
import com.zalronix.sound.JournalManager;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.ResourceBundle;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.stage.FileChooser;

/**
 * Controller for Journal Tab - displays all journal events in a table view
 */
public class JournalTabController implements Initializable {

    /**
     * Columns are bound to JournalEvent properties by name ("level", "timestamp", "message"), so
     * renaming those getters silently empties the cells.
     */
    @FXML private TableView<JournalEvent> journalTable;
    @FXML private TableColumn<JournalEvent, String> levelColumn;
    @FXML private TableColumn<JournalEvent, LocalDateTime> timeColumn;
    @FXML private TableColumn<JournalEvent, String> messageColumn;

    @FXML private ComboBox<String> levelFilterCombo;
    @FXML private ComboBox<String> categoryFilterCombo;
    @FXML private TextField searchField;
    @FXML private Label eventCountLabel;

    /**
     * Shared singleton; the same event list backs this table and any other view of the journal.
     */
    private JournalManager journalService;
    /**
     * Stays null until initialize wraps the event list, so nothing may call applyFilters or
     * updateEventCount before then.
     */
    private FilteredList<JournalEvent> filteredEvents;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // The order matters: filter handlers are installed before filteredEvents exists, which is
        // only safe because setupFilters sets the combo values before attaching onAction.
        journalService = JournalManager.getInstance();

        // Setup table columns
        setupTableColumns();

        // Setup filters
        setupFilters();

        // Wrap events in filtered list
        filteredEvents = new FilteredList<>(journalService.getEvents(), p -> true);
        // The table shows the filtered view, so sorting and filtering never touch the manager's
        // own list.
        journalTable.setItems(filteredEvents);

        // Update event count
        updateEventCount();

        // Listen for new events
        journalService.getEvents().addListener((ListChangeListener.Change<? extends JournalEvent> change) -> {
            // Runs on every add, remove or clear of the source list, including the events this
            // controller logs itself.
            updateEventCount();
            refreshCategoryFilter(); // Update category list when new categories are added
        });

        // This logged event lands in the list just wrapped, so the table starts with at least this
        // entry.
        journalService.logInfo("SYSTEM", "Journal tab initialized");
    }

    private void setupTableColumns() {
        // Level column with icon
        levelColumn.setCellValueFactory(new PropertyValueFactory<>("level"));
        // Each cell owns one Circle of radius 6 and only recolours it on reuse; any level other
        // than INFO, WARN or ERROR gets the fallback fill.
        levelColumn.setCellFactory(column -> new TableCell<JournalEvent, String>() {
            private final Circle icon = new Circle(6);
            @Override
            protected void updateItem(String level, boolean empty) {
                super.updateItem(level, empty);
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
                        default:
                            icon.setFill(Color.web("#999999"));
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
                    // The cell value is the raw timestamp, but the text comes from the row's
                    // event; if the row has no item yet, the text is left as it was.
                    JournalEvent event = getTableRow().getItem();
                    if (event != null) {
                        setText(event.getFormattedTimestamp());
                        setStyle("-fx-font-family: 'Courier New'; -fx-font-size: 11px; -fx-text-fill: #333333;");
                    }
                }
            }
        });

        // Message column with level-based coloring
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
                        // Category is prepended, e.g. category "TRADE" and message "Order filled"
                        // show as "TRADE: Order filled".
                        setText(event.getCategory() + ": " + message);

                        String color = "#000000";
                        String fontWeight = "normal";

                        // ERROR is the only level that is also bolded; INFO and any unknown level
                        // share the default colour.
                        switch (event.getLevel()) {
                            case "ERROR":
                                color = "#CC0000";
                                fontWeight = "bold";
                                break;
                            case "WARN":
                                color = "#FF8800";
                                break;
                            case "INFO":
                            default:
                                color = "#000000";
                                break;
                        }

                        setStyle("-fx-text-fill: " + color + "; -fx-font-weight: " + fontWeight + "; -fx-font-size: 11px;");
                    }
                }
            }
        });

        // Zebra striping and hover highlighting for rows
        journalTable.setRowFactory(tv -> {
            return new TableRow<JournalEvent>() {
                @Override
                protected void updateItem(JournalEvent item, boolean empty) {
                    super.updateItem(item, empty);

                    // Empty rows get their style cleared, otherwise a recycled row would keep the
                    // stripe or hover colour of its earlier item.
                    if (!empty && item != null) {
                        // Zebra striping
                        if (getIndex() % 2 == 0) {
                            setStyle("-fx-background-color: #FFFFFF;");
                        } else {
                            setStyle("-fx-background-color: #F8F8F8;");
                        }

                        // Hover highlighting
                        setOnMouseEntered(event -> {
                            if (!isEmpty()) {
                                setStyle("-fx-background-color: #E3F2FD;");
                            }
                        });

                        setOnMouseExited(event -> {
                            if (!isEmpty()) {
                                // Restores the stripe from the row's current index, so a row
                                // reused at a new position returns to the right parity when the
                                // pointer leaves.
                                if (getIndex() % 2 == 0) {
                                    setStyle("-fx-background-color: #FFFFFF;");
                                } else {
                                    setStyle("-fx-background-color: #F8F8F8;");
                                }
                            }
                        });
                    } else {
                        setStyle("");
                    }
                }
            };
        });
    }

    /**
     * Each choice must match the stored strings exactly, because applyFilters compares with
     * equals, not ignoring case.
     */
    private void setupFilters() {
        // Level filter
        ObservableList<String> levels = FXCollections.observableArrayList("All", "INFO", "WARN", "ERROR");
        levelFilterCombo.setItems(levels);
        // Set before the handler below is attached, so this initial value does not trigger
        // applyFilters while filteredEvents is still null.
        levelFilterCombo.setValue("All");
        levelFilterCombo.setOnAction(e -> applyFilters());

        // Category filter - predefined categories
        categoryFilterCombo.setItems(FXCollections.observableArrayList("All", "SYSTEM", "NETWORK", "LOGIN",
                "CHART", "INDICATOR", "DRAWING", "EXPERT", "TRADE", "MARKETWATCH", "ALERT", "MAIL", "BSL", "DATA"));
        categoryFilterCombo.setValue("All");
        // The category list here must stay in step with the predefined array in
        // refreshCategoryFilter, which replaces these items on the first list change.
        categoryFilterCombo.setOnAction(e -> applyFilters());

        // Search field
        searchField.textProperty().addListener((observable, oldValue, newValue) -> applyFilters());
    }

    /**
     * Refreshes the category filter dropdown with active categories
     */
    private void refreshCategoryFilter() {
        // Deferred because list change events may arrive off the FX thread, and the combo may only
        // be touched on it.
        Platform.runLater(() -> {
            // Store current selection
            String currentSelection = categoryFilterCombo.getValue();

            // Get active categories from service
            List<String> activeCategories = journalService.getActiveCategories();

            // Build category list: "All" + all predefined + active ones
            ObservableList<String> categories = FXCollections.observableArrayList("All");

            // Add all predefined categories (to show even if empty)
            String[] predefinedCategories = {"SYSTEM", "NETWORK", "LOGIN", "CHART", "INDICATOR",
                                            "DRAWING", "EXPERT", "TRADE", "MARKETWATCH", "ALERT",
                                            "MAIL", "BSL", "DATA"};
            // The result is "All", then the 13 fixed categories in order, then any extra active
            // ones in the order the manager returns them; e.g. active ["TRADE", "SCRIPT"] appends
            // only "SCRIPT".
            for (String category : predefinedCategories) {
                if (!categories.contains(category)) {
                    categories.add(category);
                }
            }

            // Add any additional active categories not in predefined list
            for (String category : activeCategories) {
                if (!categories.contains(category)) {
                    categories.add(category);
                }
            }

            // Update combo box
            categoryFilterCombo.setItems(categories);

            // Restore previous selection
            categoryFilterCombo.setValue(currentSelection != null ? currentSelection : "All");
        });
    }

    /**
     * The lambdas read the controls each time they test an event, so the combined predicate
     * reflects current values; a null or "All" value lets every event through.
     */
    private void applyFilters() {
        Predicate<JournalEvent> levelPredicate = event -> {
            String level = levelFilterCombo.getValue();
            return level == null || level.equals("All") || event.getLevel().equals(level);
        };

        Predicate<JournalEvent> categoryPredicate = event -> {
            String category = categoryFilterCombo.getValue();
            return category == null || category.equals("All") || event.getCategory().equals(category);
        };

        Predicate<JournalEvent> searchPredicate = event -> {
            String searchText = searchField.getText();
            if (searchText == null || searchText.isEmpty()) {
                return true;
            }
            // Case-insensitive match against the message or the category, e.g. "net" matches an
            // event in category NETWORK.
            String lowerSearch = searchText.toLowerCase();
            return event.getMessage().toLowerCase().contains(lowerSearch) ||
                   event.getCategory().toLowerCase().contains(lowerSearch);
        };

        // setPredicate makes the FilteredList re-test every event, after which the count is
        // refreshed to show the new visible size.
        filteredEvents.setPredicate(levelPredicate.and(categoryPredicate).and(searchPredicate));
        updateEventCount();
    }

    @FXML
    private void handleClear() {
        // Only an explicit OK clears; Cancel or closing the dialog leaves the journal intact.
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle("Clear Journal");
        alert.setHeaderText(null);
        alert.setContentText("Are you sure you want to clear all journal entries?");

        alert.showAndWait().ifPresent(response -> {
            if (response == ButtonType.OK) {
                journalService.clear();
            }
        });
    }

    @FXML
    private void handleSaveToFile() {
        // Default name follows "journal_" plus the current local time as yyyyMMdd_HHmmss plus
        // ".log".
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Save Journal to File");

        // Set default filename with timestamp
        String defaultFilename = "journal_" + LocalDateTime.now()
            .format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss")) + ".log";
        fileChooser.setInitialFileName(defaultFilename);

        // Add file filters
        fileChooser.getExtensionFilters().addAll(
            new FileChooser.ExtensionFilter("Log Files", "*.log"),
            new FileChooser.ExtensionFilter("Text Files", "*.txt"),
            new FileChooser.ExtensionFilter("All Files", "*.*")
        );

        // Needs the table to be attached to a shown window; a null result means the user
        // cancelled, and nothing is written.
        File file = fileChooser.showSaveDialog(journalTable.getScene().getWindow());

        if (file != null) {
            try {
                // Export journal to file
                journalService.exportJournal(file.toPath());

                // Show success message
                Alert alert = new Alert(Alert.AlertType.INFORMATION);
                alert.setTitle("Save Successful");
                alert.setHeaderText(null);
                alert.setContentText("Journal saved to:\n" + file.getAbsolutePath());
                alert.showAndWait();

                // This success entry goes into the live journal after the export, so it is not
                // part of the saved file.
                journalService.logInfo("SYSTEM", "Journal exported to " + file.getName());

            } catch (IOException e) {
                // Show error message
                Alert alert = new Alert(Alert.AlertType.ERROR);
                alert.setTitle("Save Failed");
                alert.setHeaderText(null);
                alert.setContentText("Failed to save journal:\n" + e.getMessage());
                // Only IOException is caught; the message from the export is shown to the user as
                // is.
                alert.showAndWait();
            }
        }
    }

    /**
     * Deferred to the FX thread; e.g. 15 of 120 events visible shows "15 / 120 events", all
     * visible shows "120 events".
     */
    private void updateEventCount() {
        Platform.runLater(() -> {
            // Skips the update when no label was injected from the FXML.
            if (eventCountLabel != null) {
                int displayed = filteredEvents.size();
                int total = journalService.getEventCount();
                if (displayed == total) {
                    eventCountLabel.setText(total + " events");
                } else {
                    eventCountLabel.setText(displayed + " / " + total + " events");
                }
            }
        });
    }
}
