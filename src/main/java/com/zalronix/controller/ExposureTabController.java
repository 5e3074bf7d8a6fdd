/*
 * Shows per-symbol exposure in a table, keeps long/short/P&L totals in labels, and turns table and
 * button actions into hedge or close requests on the parent BottomTabsAreaController. The parent
 * calls setExposureData, which stores the shared ExposureEntry list and the parent reference,
 * binds the table, installs cell renderers and a row context menu, and adds a listener that
 * recomputes the totals whenever the list changes. Action handlers first check gaps or position
 * counts locally, then show confirmation dialogs through the parent and delegate the trading to
 * it. Until setExposureData has supplied the parent reference, the single-row actions only warn,
 * and the button handlers send nothing.
 */
package com.zalronix.controller;

import com.zalronix.model.ExposureEntry;

import java.net.URL;
import java.text.DecimalFormat;
import java.util.ResourceBundle;

import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.paint.Color;

/**
 * Exposure tab.
 * TableView columns: Symbol, Net Volume, Position Type, Net P&L
 */
public class ExposureTabController implements Initializable {

    // ========== TABLE COMPONENTS ==========
    @FXML private TableView<ExposureEntry> exposureTable;
    /**
     * The generic value types must match the ExposureEntry getters that PropertyValueFactory
     * resolves by name below; the Double columns rely on the cell factories to format the boxed
     * value.
     */
    @FXML private TableColumn<ExposureEntry, String> expSymbolColumn;
    @FXML private TableColumn<ExposureEntry, Double> expNetVolumeColumn;
    @FXML private TableColumn<ExposureEntry, String> expPositionTypeColumn;
    @FXML private TableColumn<ExposureEntry, Double> expNetPLColumn;

    // ========== SUMMARY LABELS ==========
    @FXML private Label totalLongLabel;
    @FXML private Label totalShortLabel;
    @FXML private Label totalNetPLLabel;

    // ========== BUTTONS ==========
    @FXML private Button hedgeAllButton;
    @FXML private Button closeAllLongButton;
    @FXML private Button closeAllShortButton;
    @FXML private Button refreshButton;

    // ========== DATA ==========
    private ObservableList<ExposureEntry> exposureList;
    /**
     * Both patterns give at least one integer digit and exactly two decimals, e.g. 1.5 becomes
     * "1.50" and 0.004 becomes "0.00". Every instance shares them as static fields.
     */
    private static final DecimalFormat volumeFormat = new DecimalFormat("#0.00");
    private static final DecimalFormat plFormat = new DecimalFormat("#0.00");

    // Reference to main controller
    private BottomTabsAreaController mainBottomTabsController;

    /**
     * FXML fields are injected by this point, but the data and parent reference are not, so all
     * wiring waits for setExposureData.
     */
    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        System.out.println("✅ ExposureTabController initialized.");
    }

    /**
     * Setup data from main controller
     */
    public void setExposureData(ObservableList<ExposureEntry> exposureList,
                                BottomTabsAreaController mainController) {
        // Both references are stored before the null check, so the parent reference is kept even
        // if the table was not injected.
        this.exposureList = exposureList;
        this.mainBottomTabsController = mainController;

        // Binding needs both the injected table and a list; otherwise only errors are logged, and
        // no renderers, menu or listener are installed.
        if (this.exposureList != null && exposureTable != null) {
            exposureTable.setItems(this.exposureList);
            setupExposureTableColumns();

            setupContextMenuForExposureTable();
            // Keep the summary labels in step with every change to the list.
            this.exposureList.addListener(
                    (javafx.collections.ListChangeListener<ExposureEntry>) c ->
                            updateSummaryLabels());
            // The listener only reacts to later changes, so the totals are computed once here for
            // the list's current contents.
            updateSummaryLabels();

            System.out.println("✅ ExposureTabController data set successfully");
        } else {
            if (exposureTable == null) {
                System.err.println("❌ ExposureTabController: exposureTable is null!");
            }
            if (this.exposureList == null) {
                System.err.println("❌ ExposureTabController: exposureList is null!");
            }
        }
    }

    /**
     * Setup table columns with property names matching ExposureEntry
     */
    private void setupExposureTableColumns() {
        // The column fields are injected together with the table, so a missing table means nothing
        // here can be configured.
        if (exposureTable == null) return;

        // ========== SYMBOL COLUMN (String) ==========
        expSymbolColumn.setCellValueFactory(new PropertyValueFactory<>("symbol"));
        expSymbolColumn.setCellFactory(column -> new TableCell<ExposureEntry, String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                // Cells are reused as the table scrolls, so an empty cell must clear both text and
                // bold style left from a symbol it showed earlier.
                if (empty || item == null) {
                    setText(null);
                    setStyle("");
                } else {
                    setText(item);
                    setStyle("-fx-font-weight: bold;");
                }
            }
        });

        // ========== NET VOLUME COLUMN (Double) ==========
        expNetVolumeColumn.setCellValueFactory(new PropertyValueFactory<>("netVolume"));
        // The raw Double is shown through volumeFormat, so a net volume of 2.5 reads "2.50".
        expNetVolumeColumn.setCellFactory(column -> new TableCell<ExposureEntry, Double>() {
            @Override
            protected void updateItem(Double item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                } else {
                    setText(volumeFormat.format(item));
                }
            }
        });

        // ========== POSITION TYPE COLUMN (String) ==========
        expPositionTypeColumn.setCellValueFactory(new PropertyValueFactory<>("netPositionType"));
        expPositionTypeColumn.setCellFactory(column -> new TableCell<ExposureEntry, String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                    setTextFill(Color.BLACK);
                    setStyle("");
                } else {
                    setText(item);

                    // && binds tighter than ||, so any "Long" in any case is green, and so is text
                    // starting with "+" unless it is exactly "+0.00". "+1.20" turns green, "+0.00"
                    // and "Flat" fall through to dim gray.
                    if ("Long".equalsIgnoreCase(item) || item.startsWith("+") && !item.equals("+0.00")) {
                        setTextFill(Color.GREEN);
                        setStyle("-fx-font-weight: bold;");
                    }
                    else if ("Short".equalsIgnoreCase(item) || item.startsWith("-") && !item.equals("-0.00")) {
                        setTextFill(Color.RED);
                        setStyle("-fx-font-weight: bold;");
                    }
                    else {
                        setTextFill(Color.DIMGRAY);
                        setStyle("");
                    }
                }
            }
        });

        // ========== NET P&L COLUMN (Double) ==========
        expNetPLColumn.setCellValueFactory(new PropertyValueFactory<>("netProfitLoss"));
        expNetPLColumn.setCellFactory(column -> new TableCell<ExposureEntry, Double>() {
            @Override
            protected void updateItem(Double item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                    setTextFill(Color.BLACK);
                    setStyle("");
                } else {
                    setText(plFormat.format(item));

                    // The 0.00001 band treats tiny floating-point residue as zero, so 0.000001
                    // shows as gray "0.00" while 0.01 shows as bold green "0.01".
                    if (item > 0.00001) {
                        setTextFill(Color.GREEN);
                        setStyle("-fx-font-weight: bold;");
                    } else if (item < -0.00001) {
                        setTextFill(Color.RED);
                        setStyle("-fx-font-weight: bold;");
                    } else {
                        setTextFill(Color.DIMGRAY);
                        setStyle("");
                    }
                }
            }
        });
    }

    /**
     * Row factory that adds a right-click context menu for acting on one
     * symbol's exposure gap. The menu is suppressed on empty rows; the row the
     * user right-clicked is also selected first, so actions resolve against the
     * row under the cursor.
     */
    private void setupContextMenuForExposureTable() {
        if (exposureTable == null) return;
        // Each row gets its own ContextMenu, and its actions capture that row, so they act on
        // whatever item the row holds when clicked.
        exposureTable.setRowFactory(tv -> {
            TableRow<ExposureEntry> row = new TableRow<>();

            ContextMenu menu = new ContextMenu();

            MenuItem closeGapItem = new MenuItem("Close Hedge Gap for this Symbol");
            closeGapItem.setOnAction(e -> {
                // A row that cannot be resolved only logs; no hedge is attempted.
                ExposureEntry entry = resolveEntry(row);
                if (entry != null) handleHedgeGap(entry);
                else System.err.println("⚠️ V91: Close Hedge Gap — could not resolve the row");
            });

            MenuItem closeAllItem = new MenuItem("Close All Trades for Symbol");
            closeAllItem.setOnAction(e -> {
                ExposureEntry entry = resolveEntry(row);
                if (entry == null) {
                    System.err.println("⚠️ V91: Close All for Symbol — could not resolve the row");
                    return;
                }
                // The reference is checked before any dialog, because closing trades needs the
                // parent both to count and to close them.
                if (mainBottomTabsController == null) {
                    System.err.println("⚠️ V91: exposure tab has no controller reference — action ignored");
                    showAlert(Alert.AlertType.WARNING, "Not Ready",
                            "The exposure tab is not connected yet. Reopen the tab and try again.");
                    return;
                }
                handleCloseAllForSymbol(entry.getSymbol());
            });

            // Once the empty-state listener below has attached the menu, both items are always
            // shown. Each item does its own null and readiness checks.
            menu.getItems().addAll(closeGapItem, closeAllItem);

            // Show the menu only on populated rows.
            row.emptyProperty().addListener((obs, wasEmpty, isEmpty) ->
                    row.setContextMenu(isEmpty ? null : menu));

            // Select the row under the cursor.
            row.setOnContextMenuRequested(e -> {
                // Selecting the row under the cursor keeps the table selection in step with the
                // row that the menu acts on, which resolveEntry also uses as a fallback.
                if (!row.isEmpty()) exposureTable.getSelectionModel().select(row.getIndex());
            });

            return row;
        });
    }

    /**
     * Resolve the {@link ExposureEntry} a right-click applies to.
     * Prefers the row the user right-clicked; falls back to the table selection.
     * Returns null if neither resolves.
     */
    private ExposureEntry resolveEntry(TableRow<ExposureEntry> row) {
        // The right-clicked row's own item wins. Only an empty or unbound row falls back to the
        // current selection, which can itself be null.
        if (row != null && !row.isEmpty() && row.getItem() != null) {
            return row.getItem();
        }
        if (exposureTable != null) {
            return exposureTable.getSelectionModel().getSelectedItem();
        }
        return null;
    }

    /**
     * Hedge one symbol's gap after confirmation.
     */
    private void handleHedgeGap(ExposureEntry entry) {
        if (entry == null) {
            System.err.println("⚠️ V91: handleHedgeGap called with no entry");
            return;
        }
        if (mainBottomTabsController == null) {
            System.err.println("⚠️ V91: handleHedgeGap — no controller reference");
            showAlert(Alert.AlertType.WARNING, "Not Ready",
                    "The exposure tab is not connected yet. Reopen the tab and try again.");
            return;
        }
        // A gap needs a non-Flat type and a net volume that is not exactly zero. A "Long" entry
        // with 0.0 volume counts as no gap and only shows an information alert.
        boolean hasGap = !"Flat".equalsIgnoreCase(entry.getNetPositionType())
                && entry.getNetVolume() != 0;
        if (!hasGap) {
            showAlert(Alert.AlertType.INFORMATION, "No Gap",
                    "Position for " + entry.getSymbol() + " is already flat (hedged).");
            return;
        }
        boolean confirm = mainBottomTabsController.showConfirmationDialog(
                "Close Hedge Gap",
                "create an offsetting trade for " + entry.getSymbol()
                        + " (Net " + entry.getNetPositionType() + " "
                        + volumeFormat.format(entry.getNetVolume()) + ")?");
        if (confirm) {
            // "Long" in any case or text starting with "+" is offset with a SELL, and every other
            // non-flat type with a BUY. The volume is sent as an absolute value, so a Short of
            // -2.5 requests BUY 2.5.
            String tradeType = ("Long".equalsIgnoreCase(entry.getNetPositionType())
                    || entry.getNetPositionType().startsWith("+")) ? "SELL" : "BUY";
            System.out.println("📊 Requesting hedge closure for: " + entry.getSymbol()
                    + " Type: " + tradeType + " Volume: " + entry.getNetVolume());
            mainBottomTabsController.requestHedgeGapClosure(
                    entry.getSymbol(), tradeType, Math.abs(entry.getNetVolume()));
        }
    }

    /**
     * Close all open trades on one symbol after confirmation.
     */
    private void handleCloseAllForSymbol(String symbol) {
        // This returns without a message; the menu action has already warned about a missing
        // parent reference before calling here.
        if (symbol == null || mainBottomTabsController == null) return;
        // The parent supplies the open-trade count. With zero trades only an information alert
        // appears and no confirmation is asked.
        int openCount = mainBottomTabsController.countOpenTradesForSymbol(symbol);
        if (openCount == 0) {
            showAlert(Alert.AlertType.INFORMATION, "No Trades", "No open trades on " + symbol + ".");
            return;
        }
        boolean confirm = mainBottomTabsController.showConfirmationDialog(
                "Close All Trades for Symbol",
                "close all " + openCount + " open trade(s) on " + symbol + "?");
        if (confirm) {
            mainBottomTabsController.closeAllTradesForSymbol(symbol);
        }
    }

    /**
     * Update summary labels from the exposure list
     */
    private void updateSummaryLabels() {
        // Totals depend only on the list; missing labels are skipped individually below.
        if (exposureList == null) return;

        double totalLong = 0;
        double totalShort = 0;
        double totalPL = 0;

        // Long volumes add to totalLong and Short volumes to totalShort, keeping whatever sign the
        // entries carry. Entries of any other type add nothing to either total but still add their
        // P&L.
        for (ExposureEntry entry : exposureList) {
            // Calculate based on net volume and net position type
            if ("Long".equalsIgnoreCase(entry.getNetPositionType())) {
                totalLong += entry.getNetVolume();
            } else if ("Short".equalsIgnoreCase(entry.getNetPositionType())) {
                totalShort += entry.getNetVolume();
            }
            // For Flat, no volume

            totalPL += entry.getNetProfitLoss();
        }

        // Update labels if they exist
        if (totalLongLabel != null) {
            totalLongLabel.setText(volumeFormat.format(totalLong));
        }
        if (totalShortLabel != null) {
            totalShortLabel.setText(volumeFormat.format(totalShort));
        }
        if (totalNetPLLabel != null) {
            totalNetPLLabel.setText(plFormat.format(totalPL));

            // Unlike the P&L column, there is no tolerance band here: a total of 0.000001 prints
            // "0.00" but is still styled green.
            if (totalPL > 0) {
                totalNetPLLabel.setStyle("-fx-text-fill: #00AA00; -fx-font-weight: bold;");
            } else if (totalPL < 0) {
                totalNetPLLabel.setStyle("-fx-text-fill: #CC0000; -fx-font-weight: bold;");
            } else {
                totalNetPLLabel.setStyle("-fx-text-fill: #666666; -fx-font-weight: bold;");
            }
        }
    }

    /**
     * Handle Hedge All Gaps button
     */
    @FXML
    private void handleHedgeAllGaps() {
        // An empty or unset list stops here before any counting or dialog.
        if (exposureList == null || exposureList.isEmpty()) {
            showAlert(Alert.AlertType.INFORMATION, "No Exposure", "No exposure data to hedge.");
            return;
        }

        // Counts the symbols whose type is not Flat and whose volume has a nonzero magnitude. The
        // same count appears in the confirmation and the completion message.
        int gapCount = 0;
        for (ExposureEntry entry : exposureList) {
            // Check if position type is not Flat and has volume
            if (!"Flat".equalsIgnoreCase(entry.getNetPositionType())
                    && Math.abs(entry.getNetVolume()) > 0) {

                gapCount++;
            }
        }

        if (gapCount == 0) {
            showAlert(Alert.AlertType.INFORMATION, "No Gaps", "All positions are already flat (hedged).");
            return;
        }

        // Without a parent reference no dialog can be shown, so confirm stays false and no orders
        // are requested.
        boolean confirm = false;
        if (mainBottomTabsController != null) {
            confirm = mainBottomTabsController.showConfirmationDialog(
                    "Hedge All Gaps",
                    "create offsetting trades for " + gapCount + " symbol(s)?"
            );
        }

        if (confirm) {
            // The loop re-applies the counting filter, sending one requestHedgeGapClosure per
            // matching entry with the absolute volume.
            for (ExposureEntry entry : exposureList) {
                if (!"Flat".equalsIgnoreCase(entry.getNetPositionType())
                        && Math.abs(entry.getNetVolume()) > 0) {

                    // Determine trade type based on position type
                    String tradeType;
                    // As for a single row, "Long" in any case or "+"-prefixed text sells. Every
                    // other non-flat type buys.
                    if ("Long".equalsIgnoreCase(entry.getNetPositionType())
                            || entry.getNetPositionType().startsWith("+")) {
                        tradeType = "SELL"; // Close long position with sell
                    } else { // Short position type
                        tradeType = "BUY";  // Close short position with buy
                    }

                    if (mainBottomTabsController != null) {
                        mainBottomTabsController.requestHedgeGapClosure(
                                entry.getSymbol(),
                                tradeType,
                                Math.abs(entry.getNetVolume())
                        );
                    }
                }
            }

            // The message reports the count taken before confirmation, not a result returned by
            // the parent.
            showAlert(Alert.AlertType.INFORMATION, "Action Complete",
                    "Hedge orders placed for " + gapCount + " symbol(s).");
        }
    }

    /**
     * Handle Close All Longs button
     */
    @FXML
    private void handleCloseAllLong() {
        // Without a parent this returns silently. The list is then iterated directly, so the
        // parent reference must come from setExposureData along with a non-null list.
        if (mainBottomTabsController == null) return;

        // Only exact "Long" types in any case are counted, with no "+"-prefix check. The count
        // only decides whether to proceed; the parent's handleCloseAllBuyOrders does the closing.
        int longCount = 0;
        for (ExposureEntry entry : exposureList) {
            if ("Long".equalsIgnoreCase(entry.getNetPositionType())) {
                longCount++;
            }
        }

        if (longCount == 0) {
            showAlert(Alert.AlertType.INFORMATION, "No Long Positions", "No long positions to close.");
            return;
        }

        mainBottomTabsController.handleCloseAllBuyOrders();
    }

    /**
     * Handle Close All Shorts button
     */
    @FXML
    private void handleCloseAllShort() {
        if (mainBottomTabsController == null) return;

        // Mirrors the long case: only "Short" types in any case are counted, and
        // handleCloseAllSellOrders on the parent does the closing.
        int shortCount = 0;
        for (ExposureEntry entry : exposureList) {
            if ("Short".equalsIgnoreCase(entry.getNetPositionType())) {
                shortCount++;
            }
        }

        if (shortCount == 0) {
            showAlert(Alert.AlertType.INFORMATION, "No Short Positions", "No short positions to close.");
            return;
        }

        mainBottomTabsController.handleCloseAllSellOrders();
    }

    /**
     * Handle Refresh button
     */
    @FXML
    private void handleRefresh() {
        // Asks the parent to recompute exposure. The labels are then recomputed here too, so they
        // update even without a parent or if the parent's recompute leaves the list itself
        // unchanged.
        if (mainBottomTabsController != null) {
            mainBottomTabsController.calculateAndRefreshExposure();
        }
        updateSummaryLabels();
        System.out.println("🔄 Exposure data refreshed");
    }

    /**
     * Show alert dialog
     */
    private void showAlert(Alert.AlertType alertType, String title, String message) {
        // A null header leaves the dialog with just the title and the content text.
        Alert alert = new Alert(alertType);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);

        // The table's window becomes the owner only when the table is attached to a shown scene;
        // otherwise the alert opens without an owner.
        if (exposureTable != null && exposureTable.getScene() != null &&
                exposureTable.getScene().getWindow() != null) {
            alert.initOwner(exposureTable.getScene().getWindow());
        }

        // Blocks the calling handler until the user dismisses the dialog.
        alert.showAndWait();
    }

    /**
     * Force refresh the exposure table
     */
    public void refreshTable() {
        // refresh redraws every visible cell, covering edits inside existing entries that the list
        // listener might not report. The totals are then recomputed to match.
        if (exposureTable != null) {
            exposureTable.refresh();
            updateSummaryLabels();
        }
    }
}
