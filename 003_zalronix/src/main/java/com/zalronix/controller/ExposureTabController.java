/*
 * Shows one row per symbol of net exposure in a JavaFX table, with totals labels and buttons and
 * menus that hedge or close positions. FXML calls initialize first, but nothing is wired until
 * setExposureData supplies the shared list and the parent BottomTabsAreaController. That method
 * binds the list to the table, sets up cells and row menus, and recomputes the totals whenever the
 * list reports a change. Every trading action goes through the parent controller reference, and
 * each action checks that reference before using it.
 */
package com.zalronix.controller;

import com.zalronix.model.ExposureEntry;

import java.net.URL;
import java.text.DecimalFormat;
import java.util.ResourceBundle;

import javafx.collections.ListChangeListener;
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
 * Controller for the Exposure tab.
 */
public class ExposureTabController implements Initializable {

    /**
     * PropertyValueFactory finds the value by property name on ExposureEntry, so each column's
     * name string ("symbol", "netVolume", "netPositionType", "netProfitLoss") must match an
     * accessor there.
     */
    @FXML private TableView<ExposureEntry> exposureTable;
    @FXML private TableColumn<ExposureEntry, String> expSymbolColumn;
    @FXML private TableColumn<ExposureEntry, Double> expNetVolumeColumn;
    @FXML private TableColumn<ExposureEntry, String> expPositionTypeColumn;
    @FXML private TableColumn<ExposureEntry, Double> expNetPLColumn;

    @FXML private Label totalLongLabel;
    @FXML private Label totalShortLabel;
    @FXML private Label totalNetPLLabel;

    @FXML private Button hedgeAllButton;
    @FXML private Button closeAllLongButton;
    @FXML private Button closeAllShortButton;
    @FXML private Button refreshButton;

    /**
     * The caller's list instance, shown directly by the table; the totals labels are recomputed
     * from it.
     */
    private ObservableList<ExposureEntry> exposureList;

    /**
     * Both patterns give two decimals and at least one integer digit, e.g. 0.5 becomes "0.50" and
     * 1234.567 becomes "1234.57".
     */
    private static final DecimalFormat volumeFormat = new DecimalFormat("#0.00");
    private static final DecimalFormat plFormat = new DecimalFormat("#0.00");

    /**
     * Set only by setExposureData and null until then; every action handler checks it before
     * calling through.
     */
    private BottomTabsAreaController mainBottomTabsController;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // FXML fields are injected at this point, but the data list has not arrived yet.
        System.out.println("✅ ExposureTabController initialized.");
        // The tables are wired up in setExposureData()
        // after the data is ready (to ensure correct initialization order)
    }

    /**
     * Wires into the tab after initialization.
     */
    public void setExposureData(ObservableList<ExposureEntry> exposureList,
                                BottomTabsAreaController mainBottomTabsController) {
        // Both fields are stored before the null check, so the controller reference is kept even
        // when wiring stops early.
        this.exposureList = exposureList;
        this.mainBottomTabsController = mainBottomTabsController;

        if (exposureList == null || exposureTable == null) {
            if (exposureTable == null) System.err.println("❌ ExposureTabController: exposureTable is null!");
            if (exposureList == null) System.err.println("❌ ExposureTabController: exposureList is null!");
            return;
        }

        // The table shows the same list instance, so adds and removes on it appear without calling
        // setItems again.
        exposureTable.setItems(exposureList);
        setupExposureTableColumns();
        setupContextMenuForExposureTable();

        // Listen for list changes
        exposureList.addListener((ListChangeListener.Change<? extends ExposureEntry> c) -> {
            // Fires on changes the list reports, such as adds, removes and replacements; a field
            // changing inside an entry is not picked up here, which is what refreshTable is for.
            updateSummaryLabels();
        });
        // Run once now so the labels match the list's contents before any change arrives.
        updateSummaryLabels();

        System.out.println("✅ ExposureTabController data set successfully");
    }

    /**
     * Cells are reused for different rows, so every branch below sets text, fill and style again
     * instead of relying on earlier values.
     */
    private void setupExposureTableColumns() {
        if (exposureTable == null) return;

        expSymbolColumn.setCellValueFactory(new PropertyValueFactory<>("symbol"));
        expSymbolColumn.setCellFactory(column -> new TableCell<>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                // Clearing the style matters: a recycled cell would otherwise keep the bold from
                // the symbol it showed before.
                if (empty || item == null) {
                    setText(null);
                    setStyle("");
                } else {
                    setText(item);
                    setStyle("-fx-font-weight: bold;");
                }
            }
        });

        expNetVolumeColumn.setCellValueFactory(new PropertyValueFactory<>("netVolume"));
        expNetVolumeColumn.setCellFactory(column -> new TableCell<>() {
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

        expPositionTypeColumn.setCellValueFactory(new PropertyValueFactory<>("netPositionType"));
        expPositionTypeColumn.setCellFactory(column -> new TableCell<>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                    setTextFill(Color.BLACK);
                    setStyle("");
                } else {
                    setText(item);
                    // && binds tighter than ||, so the test is "Long", or a "+" prefix other than
                    // exactly "+0.00". "+1.50" shows green, while "+0.00" and "Flat" fall through
                    // to grey.
                    if ("Long".equalsIgnoreCase(item) || item.startsWith("+") && !item.equals("+0.00")) {
                        setTextFill(Color.GREEN);
                        setStyle("-fx-font-weight: bold;");
                    } else if ("Short".equalsIgnoreCase(item) || item.startsWith("-") && !item.equals("-0.00")) {
                        setTextFill(Color.RED);
                        setStyle("-fx-font-weight: bold;");
                    } else {
                        setTextFill(Color.DIMGRAY);
                        setStyle("");
                    }
                }
            }
        });

        expNetPLColumn.setCellValueFactory(new PropertyValueFactory<>("netProfitLoss"));
        expNetPLColumn.setCellFactory(column -> new TableCell<>() {
            @Override
            protected void updateItem(Double item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                    setTextFill(Color.BLACK);
                    setStyle("");
                } else {
                    setText(plFormat.format(item));
                    // Values within 1e-5 of zero show grey. 0.004 still prints "0.00", but it is
                    // green because it is above the threshold.
                    if (item > 1e-5) {
                        setTextFill(Color.GREEN);
                        setStyle("-fx-font-weight: bold;");
                    } else if (item < -1e-5) {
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
     * Right-click menu with an "empty row" guard and a resolveEntry() fallback.
     */
    private void setupContextMenuForExposureTable() {
        if (exposureTable == null) return;

        // Each row gets its own menu whose actions capture that row; since rows are reused, the
        // entry is looked up when the menu item is clicked, not when the row is built.
        exposureTable.setRowFactory(tv -> {
            final TableRow<ExposureEntry> thisRow = new TableRow<>();

            ContextMenu contextMenu = new ContextMenu();

            MenuItem closeHedgeGapItem = new MenuItem("Close Hedge Gap for this Symbol");
            closeHedgeGapItem.setOnAction(e -> {
                // The lookup happens at click time, so the entry is the one the row holds now.
                ExposureEntry entry = resolveEntry(thisRow);
                if (entry != null) {
                    handleHedgeGap(entry);
                } else {
                    System.err.println("⚠️ V91: Close Hedge Gap — could not resolve the row");
                }
            });

            MenuItem closeAllForSymbolItem = new MenuItem("Close All Trades for Symbol");
            closeAllForSymbolItem.setOnAction(e -> {
                ExposureEntry entry = resolveEntry(thisRow);
                if (entry == null) {
                    System.err.println("⚠️ V91: Close All for Symbol — could not resolve the row");
                    return;
                }
                // Guard against a missing controller reference
                if (mainBottomTabsController == null) {
                    System.err.println("⚠️ V91: exposure tab has no controller reference — action ignored");
                    showAlert(Alert.AlertType.WARNING, "Not Ready",
                            "The exposure tab is not connected yet. Reopen the tab and try again.");
                    return;
                }
                // Only the symbol is passed on; the trade count and confirmation come from the
                // parent controller.
                handleCloseAllForSymbol(entry.getSymbol());
            });

            contextMenu.getItems().addAll(closeHedgeGapItem, closeAllForSymbolItem);

            // "Empty row" guard — a menu never opens on an empty row
            thisRow.emptyProperty().addListener((obs, wasEmpty, isNowEmpty) -> {
                // A new row starts empty and so has no menu; it gets one when it first holds an
                // item and loses it again when it empties.
                thisRow.setContextMenu(isNowEmpty ? null : contextMenu);
            });

            // Right-clicked row gets selected too
            thisRow.setOnContextMenuRequested(e -> {
                if (!thisRow.isEmpty()) {
                    // Selecting the row makes the selection fallback in resolveEntry point at the
                    // same entry as the clicked row.
                    exposureTable.getSelectionModel().select(thisRow.getIndex());
                }
            });

            return thisRow;
        });
    }

    /**
     * Resolve the ExposureEntry for the right-clicked row —
     * the row's own item first, then the table's selected row as the fallback.
     */
    private ExposureEntry resolveEntry(TableRow<ExposureEntry> row) {
        // The fallback may return null when nothing is selected; callers log that case and do
        // nothing.
        if (row != null && !row.isEmpty() && row.getItem() != null) {
            return row.getItem();
        }
        if (exposureTable != null) {
            return exposureTable.getSelectionModel().getSelectedItem();
        }
        return null;
    }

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
        // A position counts as flat if its type is "Flat" or its volume is exactly 0, so "Long"
        // with volume 0.0 also reports "No Gap".
        if ("Flat".equalsIgnoreCase(entry.getNetPositionType())
                || entry.getNetVolume() == 0) {
            showAlert(Alert.AlertType.INFORMATION, "No Gap",
                  "Position for " + entry.getSymbol() + " is already flat (hedged).");
            return;
      }
        String action = "create an offsetting trade for " + entry.getSymbol() +
                " (Net " + entry.getNetPositionType() + " " + volumeFormat.format(entry.getNetVolume()) + ")?";
       
        		// The side is the opposite of the net position: "Long" or a "+" prefix gives SELL,
        		// and anything else, such as "Short", gives BUY. For example, Long 1.20 requests a
        		// SELL of 1.2. The volume is sent as an absolute value, so -2.5 is sent as 2.5.
        		if (mainBottomTabsController.showConfirmationDialog("Close Hedge Gap", action)) 
        		{
        			// Place the offsetting order in the opposite direction
        		String side = "Long".equalsIgnoreCase(entry.getNetPositionType()) || entry.getNetPositionType().startsWith("+")
        				? "SELL" : "BUY";
        		System.out.println("📊 Requesting hedge closure for: " + entry.getSymbol() + " Type: " + side + " Volume: " + entry.getNetVolume());
        		mainBottomTabsController.requestHedgeGapClosure(entry.getSymbol(), side, Math.abs(entry.getNetVolume()));
        	}
    }

    private void handleCloseAllForSymbol(String symbol) {
        if (symbol == null || mainBottomTabsController == null) return;

        // The count comes from the parent controller's trades, not from this table's rows.
        int tradeCount = mainBottomTabsController.countOpenTradesForSymbol(symbol);

        if (tradeCount == 0) {
            showAlert(Alert.AlertType.INFORMATION, "No Trades", "No open trades on " + symbol + ".");
            return;
        }

        // Trades are closed only if the user confirms the dialog.
        if (mainBottomTabsController.showConfirmationDialog("Close All Trades for Symbol",
                "close all " + tradeCount + " open trade(s) on " + symbol + "?")) {
            mainBottomTabsController.closeAllTradesForSymbol(symbol);
        }
    }

    /**
     * Long and short totals add netVolume as stored, sign included. Entries of any other type add
     * only to P/L. For example, Long 1.0, Short 2.0 and Flat with P/L 5 give "1.00", "2.00" and
     * "5.00".
     */
    private void updateSummaryLabels() {
        if (exposureList == null) return;

        double totalLong = 0;
        double totalShort = 0;
        double totalNetPL = 0;

        for (ExposureEntry entry : exposureList) {
            if ("Long".equalsIgnoreCase(entry.getNetPositionType())) {
                totalLong += entry.getNetVolume();
            } else if ("Short".equalsIgnoreCase(entry.getNetPositionType())) {
                totalShort += entry.getNetVolume();
            }
            totalNetPL += entry.getNetProfitLoss();
        }

        if (totalLongLabel != null) {
            totalLongLabel.setText(volumeFormat.format(totalLong));
        }
        if (totalShortLabel != null) {
            totalShortLabel.setText(volumeFormat.format(totalShort));
        }
        if (totalNetPLLabel != null) {
            totalNetPLLabel.setText(plFormat.format(totalNetPL));
            // Unlike the column's 1e-5 band, this uses exact comparisons, so a total of 0.000001
            // prints "0.00" in green.
            if (totalNetPL > 0) {
                totalNetPLLabel.setStyle("-fx-text-fill: #00AA00; -fx-font-weight: bold;");
            } else if (totalNetPL < 0) {
                totalNetPLLabel.setStyle("-fx-text-fill: #CC0000; -fx-font-weight: bold;");
            } else {
                totalNetPLLabel.setStyle("-fx-text-fill: #666666; -fx-font-weight: bold;");
            }
        }
    }

    @FXML
    private void handleHedgeAllGaps() {
        if (exposureList == null || exposureList.isEmpty()) {
            showAlert(Alert.AlertType.INFORMATION, "No Exposure", "No exposure data to hedge.");
            return;
        }

        // Uses the same non-flat, non-zero test as the order loop below, so the count in the
        // dialogs equals the number of requests sent.
        int gapCount = 0;
        for (ExposureEntry entry : exposureList) {
            if (!"Flat".equalsIgnoreCase(entry.getNetPositionType()) && Math.abs(entry.getNetVolume()) > 0) {
                gapCount++;
            }
        }

        if (gapCount == 0) {
            showAlert(Alert.AlertType.INFORMATION, "No Gaps", "All positions are already flat (hedged).");
            return;
        }

        // Without a parent controller the handler ends quietly after the checks, with no alert.
        if (mainBottomTabsController != null) {
            if (mainBottomTabsController.showConfirmationDialog("Hedge All Gaps",
                    "create offsetting trades for " + gapCount + " symbol(s)?")) {
                for (ExposureEntry entry : exposureList) {
                    if (!"Flat".equalsIgnoreCase(entry.getNetPositionType()) && Math.abs(entry.getNetVolume()) > 0) {
                        // As for a single row, "Long" or a "+" prefix maps to SELL. Every other
                        // non-flat entry with a non-zero volume gets BUY.
                        String side = "Long".equalsIgnoreCase(entry.getNetPositionType()) || entry.getNetPositionType().startsWith("+")
                                ? "SELL" : "BUY";
                        // One request is sent per open gap, in list order, with the same side rule
                        // as handleHedgeGap; the closing alert reports gapCount.
                        mainBottomTabsController.requestHedgeGapClosure(entry.getSymbol(), side, Math.abs(entry.getNetVolume()));
                    }
                }
                showAlert(Alert.AlertType.INFORMATION, "Action Complete", "Hedge orders placed for " + gapCount + " symbol(s).");
            }
        }
    }

    @FXML
    private void handleCloseAllLong() {
        if (mainBottomTabsController == null) return;

        // Counts only entries whose type is "Long" (any case); a "+" prefix is not counted here.
        // The count only decides whether to call through, and this method shows no confirmation
        // dialog.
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

    @FXML
    private void handleCloseAllShort() {
        if (mainBottomTabsController == null) return;

        // Counts only "Short" (any case) and, like handleCloseAllLong, uses the count solely to
        // gate the call.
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

    @FXML
    private void handleRefresh() {
        if (mainBottomTabsController != null) {
            // Recomputation happens in the parent controller; if it changes the list, the listener
            // also updates the labels.
            mainBottomTabsController.calculateAndRefreshExposure();
        }
        // Called directly as well, so the labels are recomputed even when there is no parent
        // controller or the list reported no change.
        updateSummaryLabels();
        System.out.println("🔄 Exposure data refreshed");
    }

    private void showAlert(Alert.AlertType alertType, String title, String message) {
        Alert alert = new Alert(alertType);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        // The owner is set only once the table sits in a shown window; otherwise the alert opens
        // without an owner.
        if (exposureTable != null && exposureTable.getScene() != null &&
            exposureTable.getScene().getWindow() != null) {
            alert.initOwner(exposureTable.getScene().getWindow());
        }
        // showAndWait blocks the calling handler until the user closes the alert.
        alert.showAndWait();
    }

    public void refreshTable() {
        if (exposureTable != null) {
            // refresh redraws every visible cell, picking up field changes inside entries that the
            // list listener does not report.
            exposureTable.refresh();
            updateSummaryLabels();
        }
    }
}
