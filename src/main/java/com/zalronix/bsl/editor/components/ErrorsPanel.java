/*
 * Shows diagnostics in a table backed by one observable list of entries, with a toolbar to clear
 * the list, copy the selected row and show a running count. The addError, addWarning and addInfo
 * methods each append an entry tagged "Error", "Warning" or "Info" and then call updateSummary,
 * which rescans the list to refresh the label's text and style. Double-clicking a row passes the
 * selected entry's file, line and column to the callback given to the constructor. The list is the
 * only state the table, the counters and the copy action share.
 */
package com.zalronix.bsl.editor.components;

import com.zalronix.ui.UiHelper;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.ToolBar;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

public class ErrorsPanel extends VBox {

    private TableView<ErrorEntry> tableView;
    private ObservableList<ErrorEntry> errors;
    private Label summaryLabel;
    private ErrorClickHandler onErrorClick;

    /**
     * Each field is a JavaFX property because the table columns use PropertyValueFactory, which
     * finds the xxxProperty() accessor by name, so renaming these methods or the column keys
     * breaks the columns.
     */
    public static class ErrorEntry {
        private final StringProperty type;
        private final StringProperty file;
        private final IntegerProperty line;
        private final IntegerProperty column;
        private final StringProperty message;

        public ErrorEntry(String type, String file, int line, int column, String message) {
            this.type = new SimpleStringProperty(type);
            this.file = new SimpleStringProperty(file);
            this.line = new SimpleIntegerProperty(line);
            this.column = new SimpleIntegerProperty(column);
            this.message = new SimpleStringProperty(message);
        }

        public String getType() { return type.get(); }
        public String getFile() { return file.get(); }
        public int getLine() { return line.get(); }
        public int getColumn() { return column.get(); }
        public String getMessage() { return message.get(); }

        public StringProperty typeProperty() { return type; }
        public StringProperty fileProperty() { return file; }
        public IntegerProperty lineProperty() { return line; }
        public IntegerProperty columnProperty() { return column; }
        public StringProperty messageProperty() { return message; }
    }

    /**
     * Gets the location of a double-clicked entry; the handler may be null, in which case
     * double-clicks do nothing.
     */
    @FunctionalInterface
    public interface ErrorClickHandler {
        void onClick(String file, int line, int column);
    }

    public ErrorsPanel(ErrorClickHandler onErrorClick) {
        this.onErrorClick = onErrorClick;
        // The list must exist before initializeUI, because the TableView is built directly on it
        // and shows its contents.
        this.errors = FXCollections.observableArrayList();
        initializeUI();
    }

    private void initializeUI() {
        ToolBar toolBar = new ToolBar();
        toolBar.setStyle("-fx-background-color: #fbfcfe; -fx-border-color: #e3e8ef; -fx-border-width: 0 0 1 0; -fx-padding: 5 8 5 8; -fx-spacing: 6;");

        Button clearBtn = UiHelper.createGhostButton("Clear");
        clearBtn.getStyleClass().add("bs-btn-xs");
        clearBtn.setOnAction(e -> clear());

        Button copyBtn = UiHelper.createGhostButton("Copy");
        copyBtn.getStyleClass().add("bs-btn-xs");
        copyBtn.setOnAction(e -> copySelected());

        // The starting text matches what updateSummary produces for an empty list, since the
        // constructor never calls updateSummary.
        summaryLabel = new Label("0 error(s), 0 warning(s)");
        summaryLabel.setStyle("-fx-text-fill: #15803d; -fx-font-weight: bold;");

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        toolBar.getItems().addAll(clearBtn, copyBtn, spacer, summaryLabel);

        tableView = new TableView<>(errors);
        tableView.setPlaceholder(new Label("No errors"));
        tableView.getStyleClass().add("bs-table");
        tableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        VBox.setVgrow(tableView, Priority.ALWAYS);

        // Type column colored by severity
        TableColumn<ErrorEntry, String> typeCol = new TableColumn<>("Type");
        typeCol.setCellValueFactory(new PropertyValueFactory<>("type"));
        typeCol.setPrefWidth(70);
        // Cells are reused across rows while scrolling, so the empty branch resets both text and
        // style; otherwise a recycled cell would keep a previous row's severity style. Any type
        // other than "Error" or "Warning", such as "Info", gets the third style.
        typeCol.setCellFactory(col -> new TableCell<>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                    setStyle("");
                } else {
                    setText(item);
                    if ("Error".equals(item)) {
                        setStyle("-fx-text-fill: #c21f1f; -fx-font-weight: bold;");
                    } else if ("Warning".equals(item)) {
                        setStyle("-fx-text-fill: #b7791f; -fx-font-weight: bold;");
                    } else {
                        setStyle("-fx-text-fill: #1a5fb4;");
                    }
                }
            }
        });

        TableColumn<ErrorEntry, String> fileCol = new TableColumn<>("File");
        fileCol.setCellValueFactory(new PropertyValueFactory<>("file"));
        fileCol.setPrefWidth(150);

        TableColumn<ErrorEntry, Integer> lineCol = new TableColumn<>("Line");
        lineCol.setCellValueFactory(new PropertyValueFactory<>("line"));
        lineCol.setPrefWidth(50);

        TableColumn<ErrorEntry, Integer> colCol = new TableColumn<>("Col");
        colCol.setCellValueFactory(new PropertyValueFactory<>("column"));
        colCol.setPrefWidth(50);

        TableColumn<ErrorEntry, String> msgCol = new TableColumn<>("Message");
        msgCol.setCellValueFactory(new PropertyValueFactory<>("message"));
        msgCol.setPrefWidth(520);

        tableView.getColumns().addAll(typeCol, fileCol, lineCol, colCol, msgCol);

        // Only a click count of exactly 2 acts; it uses the selection model's current item, which
        // the first click of the pair has set.
        tableView.setOnMouseClicked(e -> {
            if (e.getClickCount() == 2) {
                ErrorEntry selected = tableView.getSelectionModel().getSelectedItem();
                if (selected != null && onErrorClick != null) {
                    onErrorClick.onClick(selected.getFile(), selected.getLine(), selected.getColumn());
                }
            }
        });

        getChildren().addAll(toolBar, tableView);
        setPadding(new Insets(0));
    }

    public void addError(String file, int line, int column, String message) {
        errors.add(new ErrorEntry("Error", file, line, column, message));
        updateSummary();
    }

    public void addWarning(String file, int line, int column, String message) {
        errors.add(new ErrorEntry("Warning", file, line, column, message));
        updateSummary();
    }

    /**
     * Info entries show in the table but are counted by neither getErrorCount nor getWarningCount,
     * so they never change the summary.
     */
    public void addInfo(String file, int line, int column, String message) {
        errors.add(new ErrorEntry("Info", file, line, column, message));
        updateSummary();
    }

    /**
     * Also resets the summary to zero counts and its no-problem style.
     */
    public void clear() {
        errors.clear();
        updateSummary();
    }

    /**
     * Scans the whole list and matches the exact, case-sensitive type string, so each call costs
     * time in proportion to the number of entries.
     */
    public int getErrorCount() {
        return (int) errors.stream().filter(e -> "Error".equals(e.getType())).count();
    }

    public int getWarningCount() {
        return (int) errors.stream().filter(e -> "Warning".equals(e.getType())).count();
    }

    /**
     * Errors take precedence over warnings for the style: with 2 errors and 5 warnings the text is
     * "2 error(s), 5 warning(s)" in the error style, and with 0 errors and 3 warnings it gets the
     * warning style.
     */
    private void updateSummary() {
        int errorCount = getErrorCount();
        int warningCount = getWarningCount();
        summaryLabel.setText(errorCount + " error(s), " + warningCount + " warning(s)");

        if (errorCount > 0) {
            summaryLabel.setStyle("-fx-text-fill: #c21f1f; -fx-font-weight: bold;");
        } else if (warningCount > 0) {
            summaryLabel.setStyle("-fx-text-fill: #b7791f; -fx-font-weight: bold;");
        } else {
            summaryLabel.setStyle("-fx-text-fill: #15803d; -fx-font-weight: bold;");
        }
    }

    /**
     * Does nothing when no row is selected, leaving the clipboard unchanged.
     */
    private void copySelected() {
        ErrorEntry selected = tableView.getSelectionModel().getSelectedItem();
        if (selected != null) {
            String text = String.format("%s(%d,%d): %s: %s",
                selected.getFile(), selected.getLine(), selected.getColumn(),
                selected.getType(), selected.getMessage());
            ClipboardContent content = new ClipboardContent();
            content.putString(text);
            Clipboard.getSystemClipboard().setContent(content);
        }
    }
}
