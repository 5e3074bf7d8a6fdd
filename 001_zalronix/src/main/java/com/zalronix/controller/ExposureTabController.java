/*
 * Shows per-symbol net exposure in a JavaFX table, colours direction and profit/loss cells, and
 * keeps long, short and net P/L totals in three labels. Hedge and close actions are confirmed
 * through BottomTabsAreaController and then handed to it. setExposureData must run after FXML
 * injection: it binds the shared list to the table, installs the cell and row factories, and adds
 * a listener that recomputes the totals on every list change. The exposureList and
 * mainBottomTabsController fields stay null until that call, and the action handlers return early
 * or do nothing while the controller is null.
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

public class ExposureTabController implements Initializable {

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

    private ObservableList<ExposureEntry> exposureList;
    /**
     * Both formats use "#0.00": at least one integer digit and exactly two decimals, so 0.5 shows
     * "0.50", 1234.567 shows "1234.57" and -3.2 shows "-3.20".
     */
    private static final DecimalFormat volumeFormat = new DecimalFormat("#0.00");
    private static final DecimalFormat plFormat = new DecimalFormat("#0.00");

    /**
     * Assigned only in setExposureData; while it is null, the hedge, close and confirmation paths
     * are skipped.
     */
    private BottomTabsAreaController mainBottomTabsController;

    /**
     * Runs at FXML load, before any data exists, so nothing is bound here.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        System.out.println("✅ ExposureTabController initialized.");
    }

    /**
     * The table displays this same list instance, so changes made by the caller appear in the
     * table and, through the listener below, in the totals. The totals are not computed here; they
     * first update on a list change, handleRefresh or refreshTable.
     */
    public void setExposureData(ObservableList<ExposureEntry> exposureList,
                                BottomTabsAreaController mainBottomTabsController) {
        this.exposureList = exposureList;
        this.mainBottomTabsController = mainBottomTabsController;

        // Both the injected table and a non-null list are required; otherwise nothing is bound and
        // only the missing part is logged.
        if (this.exposureList != null && exposureTable != null) {
            exposureTable.setItems(this.exposureList);
            setupExposureTableColumns();
            setupContextMenuForExposureTable();
            
            // Update summary when data changes
            this.exposureList.addListener((ListChangeListener<ExposureEntry>) c -> 
                updateSummaryLabels());
            
            System.out.println("✅ ExposureTabController data set successfully");
        } else {
            if (exposureTable == null) System.err.println("❌ ExposureTabController: exposureTable is null!");
            if (this.exposureList == null) System.err.println("❌ ExposureTabController: exposureList is null!");
        }
    }

    private void setupExposureTableColumns() {
        if (exposureTable == null) return;

        // Symbol column
        expSymbolColumn.setCellValueFactory(new PropertyValueFactory<>("symbol"));
        expSymbolColumn.setCellFactory(col -> new TableCell<ExposureEntry, String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                // Cells are reused while scrolling, so empty cells must clear both text and style,
                // or a previous symbol's bold text would remain.
                if (empty || item == null) {
                    setText(null);
                    setStyle("");
                } else {
                    setText(item);
                    setStyle("-fx-font-weight: bold;");
                }
            }
        });

        // Net Volume column
        expNetVolumeColumn.setCellValueFactory(new PropertyValueFactory<>("netVolume"));
        expNetVolumeColumn.setCellFactory(col -> new TableCell<ExposureEntry, Double>() {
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

        // Direction column
        expPositionTypeColumn.setCellValueFactory(new PropertyValueFactory<>("netPositionType"));
        expPositionTypeColumn.setCellFactory(col -> new TableCell<ExposureEntry, String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                    setTextFill(Color.BLACK);
                    setStyle("");
                } else {
                    setText(item);
                    // Because && binds tighter than ||, this reads "Long", or a "+" prefix other
                    // than "+0.00". For example, "+1.50" is green, "+0.00" falls through to gray,
                    // and "Flat" is gray.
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

        // Net P/L column
        expNetPLColumn.setCellValueFactory(new PropertyValueFactory<>("netProfitLoss"));
        expNetPLColumn.setCellFactory(col -> new TableCell<ExposureEntry, Double>() {
            @Override
            protected void updateItem(Double item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                    setTextFill(Color.BLACK);
                    setStyle("");
                } else {
                    setText(plFormat.format(item));
                    // The 0.00001 band treats float residue as zero. For example, 0.000004 shows
                    // "0.00" in gray, while 0.004 also shows "0.00" but is green because it
                    // exceeds the band.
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

    private void setupContextMenuForExposureTable() {
        if (exposureTable == null) return;
        
        // Each row gets its own menu. The row is read with getItem at click time, so a reused row
        // acts on whichever entry it currently shows.
        exposureTable.setRowFactory(tv -> {
            TableRow<ExposureEntry> row = new TableRow<>();
            ContextMenu contextMenu = new ContextMenu();

            MenuItem hedgeGapItem = new MenuItem("Close Hedge Gap for this Symbol");
            hedgeGapItem.setOnAction(event -> {
                ExposureEntry entry = row.getItem();
                if (entry != null) {
                    handleHedgeGap(entry);
                }
            });

            MenuItem closeAllSymbolItem = new MenuItem("Close All Trades for Symbol");
            closeAllSymbolItem.setOnAction(event -> {
                ExposureEntry entry = row.getItem();
                if (entry != null && mainBottomTabsController != null) {
                    System.out.println("📊 Closing all trades for: " + entry.getSymbol());
                }
            });

            contextMenu.getItems().addAll(hedgeGapItem, closeAllSymbolItem);

            // The menu is attached only while the row holds an entry, so blank filler rows below
            // the data open no menu.
            row.emptyProperty().addListener((obs, oldEmpty, newEmpty) -> {
                row.setContextMenu(newEmpty ? null : contextMenu);
            });

            return row;
        });
    }

    /**
     * Returns silently without the controller. A "Flat" type or a net volume exactly 0 shows an
     * info alert instead of a dialog.
     */
    private void handleHedgeGap(ExposureEntry entry) {
        if (entry == null || mainBottomTabsController == null) return;
        
        if ("Flat".equalsIgnoreCase(entry.getNetPositionType()) || entry.getNetVolume() == 0) {
            showAlert(Alert.AlertType.INFORMATION, "No Gap", 
                "Position for " + entry.getSymbol() + " is already flat (hedged).");
            return;
        }

        boolean confirmed = mainBottomTabsController.showConfirmationDialog(
            "Close Hedge Gap",
            "create an offsetting trade for " + entry.getSymbol() + 
            " (Net " + entry.getNetPositionType() + " " + volumeFormat.format(entry.getNetVolume()) + ")?"
        );

        if (confirmed) {
            // "Long" or a "+" prefix places a SELL, and anything else (for example "Short") places
            // a BUY. The order uses the displayed net volume, so a Long row of 2.50 requests SELL
            // 2.50.
            String actionToPlace = ("Long".equalsIgnoreCase(entry.getNetPositionType()) || entry.getNetPositionType().startsWith("+")) 
                ? "SELL" : "BUY";
            System.out.println("📊 Requesting hedge closure for: " + entry.getSymbol() + 
                " Type: " + actionToPlace + " Volume: " + entry.getNetVolume());
            
            mainBottomTabsController.requestHedgeGapClosure(entry.getSymbol(), actionToPlace, entry.getNetVolume());
        }
    }

    /**
     * Volumes are summed only for types equal to "Long" or "Short", ignoring case, so "+"-prefixed
     * or "Flat" rows add nothing to either total; P/L is summed over every row. For example, Long
     * 1.0 (P/L 10), Short 0.5 (P/L -4) and Long 2.0 (P/L 1) give 3.00, 0.50 and 7.00 in green.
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
            // The sign check is exact, unlike the cell band, so a total of 0.000001 shows "0.00"
            // in green.
            if (totalNetPL > 0) {
                totalNetPLLabel.setStyle("-fx-text-fill: #00AA00; -fx-font-weight: bold;");
            } else if (totalNetPL < 0) {
                totalNetPLLabel.setStyle("-fx-text-fill: #CC0000; -fx-font-weight: bold;");
            } else {
                totalNetPLLabel.setStyle("-fx-text-fill: #666666; -fx-font-weight: bold;");
            }
        }
    }

    /**
     * A gap here is a non-"Flat" row with net volume above 0, whereas the single-row path checks
     * only for exactly 0. The same filter runs twice, once to count for the dialog and once to
     * place orders, so the count matches the orders requested.
     */
    @FXML
    private void handleHedgeAllGaps() {
        if (exposureList == null || exposureList.isEmpty()) {
            showAlert(Alert.AlertType.INFORMATION, "No Exposure", "No exposure data to hedge.");
            return;
        }

        int gapCount = 0;
        for (ExposureEntry entry : exposureList) {
            if (!"Flat".equalsIgnoreCase(entry.getNetPositionType()) && entry.getNetVolume() > 0) {
                gapCount++;
            }
        }

        if (gapCount == 0) {
            showAlert(Alert.AlertType.INFORMATION, "No Gaps", "All positions are already flat (hedged).");
            return;
        }

        if (mainBottomTabsController != null) {
            boolean confirmed = mainBottomTabsController.showConfirmationDialog(
                "Hedge All Gaps",
                "create offsetting trades for " + gapCount + " symbol(s)?"
            );

            if (confirmed) {
                for (ExposureEntry entry : exposureList) {
                    if (!"Flat".equalsIgnoreCase(entry.getNetPositionType()) && entry.getNetVolume() > 0) {
                        // As for a single row, "Long" or a "+" prefix maps to SELL, and every
                        // other non-flat entry maps to BUY.
                        String positionType = entry.getNetPositionType();
                        // The null check keeps startsWith from being called on a missing type.
                        String actionToPlace = ("Long".equalsIgnoreCase(positionType)
                            || (positionType != null && positionType.startsWith("+"))) ? "SELL" : "BUY";
                        mainBottomTabsController.requestHedgeGapClosure(
                            entry.getSymbol(), actionToPlace, entry.getNetVolume());
                    }
                }
                // Shown after all requests are issued; it reports the gap count, not the result of
                // each request.
                showAlert(Alert.AlertType.INFORMATION, "Action Complete", 
                    "Hedge orders placed for " + gapCount + " symbol(s).");
            }
        }
    }

    /**
     * Counts "Long" rows only to decide whether there is anything to close. The close itself is
     * delegated to handleCloseAllBuyOrders and does not use the list.
     */
    @FXML
    private void handleCloseAllLong() {
        if (mainBottomTabsController == null) return;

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

        boolean confirmed = mainBottomTabsController.showConfirmationDialog(
            "Close All Long", "close all BUY trades?");
        
        if (confirmed) {
            mainBottomTabsController.handleCloseAllBuyOrders();
        }
    }

    /**
     * Mirrors handleCloseAllLong: "Short" rows gate the dialog, and the close is delegated to
     * handleCloseAllSellOrders.
     */
    @FXML
    private void handleCloseAllShort() {
        if (mainBottomTabsController == null) return;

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

        boolean confirmed = mainBottomTabsController.showConfirmationDialog(
            "Close All Short", "close all SELL trades?");
        
        if (confirmed) {
            mainBottomTabsController.handleCloseAllSellOrders();
        }
    }

    /**
     * Asks the main controller to recompute exposure. The totals are then recomputed directly so
     * the labels update even when no list change event fires.
     */
    @FXML
    private void handleRefresh() {
        if (mainBottomTabsController != null) {
            mainBottomTabsController.calculateAndRefreshExposure();
        }
        updateSummaryLabels();
        System.out.println("🔄 Exposure data refreshed");
    }

    /**
     * The alert is owned by the table's window only when the table is already shown, so it stays
     * over that window. showAndWait blocks the calling handler until the alert is closed.
     */
    private void showAlert(Alert.AlertType type, String title, String message) {
        Alert alert = new Alert(type);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        if (exposureTable != null && exposureTable.getScene() != null && exposureTable.getScene().getWindow() != null) {
            alert.initOwner(exposureTable.getScene().getWindow());
        }
        alert.showAndWait();
    }

    /**
     * Refreshes the table and the summary labels.
     */
    public void refreshTable() {
        // Does nothing before the table is injected; refresh re-renders visible cells from current
        // entry values before the totals are recomputed.
        if (exposureTable != null) {
            exposureTable.refresh();
            updateSummaryLabels();
        }
    }
}
