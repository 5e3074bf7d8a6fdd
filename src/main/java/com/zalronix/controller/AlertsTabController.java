/*
 * Shows price alerts in a JavaFX table and checks them against live bid/ask quotes on a one-second
 * background schedule. Users create, modify, delete or toggle alerts through a context menu;
 * create and modify go through an FXML editor dialog, and every change lands in masterAlertsList.
 * Each cycle snapshots that list and tests every enabled alert against quotes from the
 * MarketWatchAreaController singleton, falling back to cachedPrices. When a condition holds and
 * its timeout has passed, the FX thread increments the counter, disables the alert at its limit,
 * journals the trigger and may play a sound. The checking service starts in initialize, and
 * setMainBottomTabsController must be called before the editor can list symbols.
 */
package com.zalronix.controller;

import com.zalronix.model.AlertEntry;
import com.zalronix.sound.SoundManager;

import java.net.URL;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

import javafx.application.HostServices;
import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.concurrent.ScheduledService;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Dialog;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.stage.Modality;
import javafx.stage.Window;
import javafx.util.Duration;

public class AlertsTabController implements Initializable {

    @FXML private TableView<AlertEntry> alertsTable;
    @FXML private TableColumn<AlertEntry, Boolean> alertEnabledColumn;
    @FXML private TableColumn<AlertEntry, String> alertSymbolColumn;
    @FXML private TableColumn<AlertEntry, String> alertConditionColumn;
    @FXML private TableColumn<AlertEntry, Integer> alertCounterColumn;
    @FXML private TableColumn<AlertEntry, Integer> alertLimitColumn;
    @FXML private TableColumn<AlertEntry, String> alertTimeoutColumn;
    @FXML private TableColumn<AlertEntry, LocalDateTime> alertExpirationColumn;
    @FXML private TableColumn<AlertEntry, String> alertActionColumn;

    /**
     * Holds every alert. The table shows it through filteredAlertsList, and the checker reads a
     * copy of it each cycle; rows are only added or removed from the context-menu handlers.
     */
    private ObservableList<AlertEntry> masterAlertsList = FXCollections.observableArrayList();
    /**
     * Built in initialize with a predicate that accepts every entry, so for now the table shows
     * the whole master list.
     */
    private FilteredList<AlertEntry> filteredAlertsList;
    // Кеш котировок, заполняемый через listener цен
    // ConcurrentHashMap: listener пишет, AlertCheckingService читает параллельно
    private final java.util.concurrent.ConcurrentHashMap<String, double[]> cachedPrices = new java.util.concurrent.ConcurrentHashMap<>(); // [bid, ask]
    // Track last trigger time per alert for timeout enforcement: key = "symbol|condition|value"
    private final ConcurrentHashMap<String, Long> alertLastTriggered = new ConcurrentHashMap<>();

    private HostServices hostServices;
    /**
     * Supplies the delete confirmation and the symbol list for the editor. It may be null: delete
     * then falls back to a local dialog, and the editor refuses to open for lack of symbols.
     */
    private BottomTabsAreaController mainBottomTabsController;
    private AlertCheckingService alertCheckingService;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // The predicate p -> true lets every row through; it must exist before the table's items
        // are set below.
        filteredAlertsList = new FilteredList<>(masterAlertsList, p -> true);

        // Both setup methods log and return early if the FXML did not inject alertsTable, so a
        // missing table does not stop the checker from starting.
        setupAlertsTableColumns();
        if (alertsTable != null) {
            alertsTable.setItems(filteredAlertsList);
        }

        setupContextMenuForAlertsTable();

        // The service gets the master list, not the filtered one, so alerts are checked whether or
        // not the table shows them.
        alertCheckingService = new AlertCheckingService(masterAlertsList);
        // ScheduledService runs on a background thread and restarts after failures.
        alertCheckingService.setPeriod(Duration.seconds(1));
        // Unlimited restarts keep a failed cycle from stopping alert checking for good; in
        // practice most errors are caught per alert inside the task.
        alertCheckingService.setRestartOnFailure(true);
        alertCheckingService.setMaximumFailureCount(Integer.MAX_VALUE);
        // Runs on the FX thread after a failed cycle and only logs; the restart comes from the two
        // settings above.
        alertCheckingService.setOnFailed(e -> {
            Throwable ex = alertCheckingService.getException();
            System.err.println("❌ AlertCheckingService cycle failed (will restart): " + ex);
        });
        // Starts the first cycle at once, then one cycle per period.
        alertCheckingService.start();

        System.out.println("AlertsTabController initialized. Alert checking service started.");
    }

    public void setHostServices(HostServices hostServices) {
        this.hostServices = hostServices;
    }

    public void setMainBottomTabsController(BottomTabsAreaController controller) {
        this.mainBottomTabsController = controller;
    }

    /**
     * Регистрирует listener цен, который заполняет cachedPrices.
     */
    public void setMarketWatchController(MarketWatchAreaController mwController) {
        // With a null controller no listener is registered, and cachedPrices is filled only
        // through onPriceUpdate.
        if (mwController == null) {
            System.err.println("❌ AlertsTabController.setMarketWatchController called with NULL!");
            return;
        }
        // Unlike onPriceUpdate, this listener stores every quote, zero or negative prices
        // included. Each tick puts a fresh array, so a reader gets either the old pair or the new
        // one.
        mwController.addPriceUpdateListener((symbol, bid, ask, timestamp) -> {
            cachedPrices.put(symbol, new double[]{bid, ask});
        });
        System.out.println("✅ AlertsTabController registered as price listener — cachedPrices will fill on next tick");
    }

    private void setupAlertsTableColumns() {
        if (alertsTable == null) {
            System.err.println("AlertsTabController: alertsTable is null in setupAlertsTableColumns.");
            return;
        }

        alertsTable.setStyle("-fx-selection-bar: #CCE8FF; -fx-selection-bar-non-focused: #E0E0E0; -fx-background-color: white; -fx-table-cell-border-color: #E8E8E8;");

        alertsTable.setRowFactory(tv -> {
            TableRow<AlertEntry> row = new TableRow<>();
            row.setStyle("-fx-text-fill: #000000;");
            // Selected rows get a light-blue background and all others white, with text kept black
            // in both states; the row style overrides the table's selection-bar colours.
            row.selectedProperty().addListener((obs, wasSelected, isSelected) -> {
                if (isSelected) {
                    row.setStyle("-fx-background-color: #CCE8FF; -fx-text-fill: #000000;");
                } else {
                    row.setStyle("-fx-background-color: white; -fx-text-fill: #000000;");
                }
            });
            return row;
        });

        // PropertyValueFactory looks up the enabled property on AlertEntry by name; a misspelt
        // name leaves the cell empty rather than failing.
        alertEnabledColumn.setCellValueFactory(new PropertyValueFactory<>("enabled"));
        alertEnabledColumn.setCellFactory(CheckBoxTableCell.forTableColumn(alertEnabledColumn));
        alertEnabledColumn.setEditable(true);
        // Writes a committed checkbox edit back to the row's alert; this is the same enabled flag
        // the checker reads.
        alertEnabledColumn.setOnEditCommit(event -> {
            AlertEntry alert = event.getRowValue();
            if (alert != null) {
                alert.setEnabled(event.getNewValue());
            }
        });

        alertSymbolColumn.setCellValueFactory(new PropertyValueFactory<>("symbol"));
        // Joins condition and value for display, so "Bid <" and "1.25" show as "Bid < 1.25"; an
        // empty row gets an empty string.
        alertConditionColumn.setCellValueFactory(cellData -> {
            AlertEntry alert = cellData.getValue();
            if (alert == null) return new SimpleStringProperty("");
            return new SimpleStringProperty(alert.getCondition() + " " + alert.getValue());
        });
        alertCounterColumn.setCellValueFactory(new PropertyValueFactory<>("counter"));
        alertLimitColumn.setCellValueFactory(new PropertyValueFactory<>("maxIterations"));
        alertTimeoutColumn.setCellValueFactory(new PropertyValueFactory<>("timeout"));
        alertActionColumn.setCellValueFactory(new PropertyValueFactory<>("action"));
        alertExpirationColumn.setCellValueFactory(new PropertyValueFactory<>("expiration"));

        alertExpirationColumn.setCellFactory(column -> new TableCell<AlertEntry, LocalDateTime>() {
            // One formatter per cell, giving year-month-day hour:minute text.
            private final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

            @Override
            protected void updateItem(LocalDateTime item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                } else {
                    // Expirations before this cutoff show as "None". The checker uses the same
                    // cutoff to treat an alert as never expiring, so both places must change
                    // together.
                    if (item.isBefore(LocalDate.of(1971, 1, 1).atStartOfDay())) {
                        setText("None");
                    } else {
                        setText(formatter.format(item));
                    }
                }
            }
        });
    }

    private void setupContextMenuForAlertsTable() {
        if (alertsTable == null) {
            System.err.println("AlertsTabController: alertsTable is null, cannot setup context menu.");
            return;
        }

        // A single menu is reused; its items are rebuilt on every right-click so they match the
        // current selection.
        final ContextMenu contextMenu = new ContextMenu();

        MenuItem createItem = new MenuItem("Create Alert");
        // Passing null puts the editor in create mode.
        createItem.setOnAction(event -> openAlertEditorDialog(null));

        MenuItem modifyItem = new MenuItem("Modify Alert");
        modifyItem.setOnAction(event -> {
            AlertEntry selectedAlert = alertsTable.getSelectionModel().getSelectedItem();
            if (selectedAlert != null) {
                openAlertEditorDialog(selectedAlert);
            } else {
                showAlert(Alert.AlertType.WARNING, "No Selection", "Please select an alert to modify.");
            }
        });

        MenuItem deleteItem = new MenuItem("Delete Alert");
        deleteItem.setOnAction(event -> {
            AlertEntry selectedAlert = alertsTable.getSelectionModel().getSelectedItem();
            if (selectedAlert != null) {
                // With mainBottomTabsController, its dialog returns the answer and removal happens
                // below. Without it, the local confirmation removes the row through its callback
                // while confirm stays false, so the row is never removed twice.
                boolean confirm = false;
                if (mainBottomTabsController != null) {
                    confirm = mainBottomTabsController.showConfirmationDialog(
                            "Delete Alert",
                            "Are you sure you want to delete the alert for " + selectedAlert.getSymbol() + "?");
                } else {
                    // Fallback: confirm with a local alert dialog
                    showAlert(Alert.AlertType.CONFIRMATION, "Delete Alert",
                            "Are you sure you want to delete the alert for " + selectedAlert.getSymbol() + "?", () -> {
                            masterAlertsList.remove(selectedAlert);
                        });
                }
                if (confirm) { // This condition means user clicked "Yes"
                    masterAlertsList.remove(selectedAlert);
                }
            } else {
                showAlert(Alert.AlertType.WARNING, "No Selection", "Please select an alert to delete.");
            }
        });

        // Has no text of its own; the label is set each time the menu opens, from the selected
        // alert's current state.
        MenuItem enableDisableItem = new MenuItem();
        enableDisableItem.setOnAction(event -> {
            AlertEntry selectedAlert = alertsTable.getSelectionModel().getSelectedItem();
            if (selectedAlert != null) {
                // Flips the flag in place; the checker sees it on its next cycle.
                selectedAlert.setEnabled(!selectedAlert.isEnabled());
            } else {
                showAlert(Alert.AlertType.WARNING, "No Selection", "Please select an alert to enable/disable.");
            }
        });

        alertsTable.setOnContextMenuRequested(event -> {
            AlertEntry selectedAlert = alertsTable.getSelectionModel().getSelectedItem();
            contextMenu.getItems().clear();
            // "Create Alert" is always present. Modify, delete and enable/disable are added after
            // a separator only when a row is selected.
            contextMenu.getItems().add(createItem);

            if (selectedAlert != null) {
                enableDisableItem.setText(selectedAlert.isEnabled() ? "Disable Alert" : "Enable Alert");
                contextMenu.getItems().addAll(new SeparatorMenuItem(), modifyItem, deleteItem, enableDisableItem);
            }

            if (!contextMenu.getItems().isEmpty()) {
                // Anchors to the window when the table is in a scene; otherwise the menu is shown
                // on the table node itself.
                Window owner = (alertsTable.getScene() != null) ? alertsTable.getScene().getWindow() : null;
                if (owner != null) {
                    contextMenu.show(owner, event.getScreenX(), event.getScreenY());
                } else {
                    contextMenu.show(alertsTable, event.getScreenX(), event.getScreenY());
                }
            }
            // Consuming the request keeps parent nodes from handling the same right-click.
            event.consume();
        });
    }

    /**
     * A null argument creates a new alert. Otherwise the existing entry is edited: on OK the
     * returned entry is not inserted, and only the table is refreshed to show that entry's current
     * values.
     */
    private void openAlertEditorDialog(AlertEntry existingAlertToEdit) {
        try {
            System.out.println("═══════════════════════════════════════════════════════════════");
            System.out.println("🔔 Opening Alert Editor Dialog...");
            System.out.println("═══════════════════════════════════════════════════════════════");

            // A missing or broken FXML makes load throw; the catch at the end logs it and shows an
            // error dialog.
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/zalronix/view/AlertEditorDialog.fxml"));

            Parent dialogPaneContent = loader.load();
            AlertEditorDialogController dialogController = loader.getController();

            // Get symbols from Market Watch
            System.out.println("📊 Requesting symbols...");
            System.out.println(
                    "   mainBottomTabsController = " + mainBottomTabsController);

            // This can be empty, or null if the delegate returned null; both cases stop the editor
            // from opening below.
            List<String> allSymbolsFromMarketWatch = getAvailableSymbolsFromMarketWatch();

            System.out.println("📊 Received symbols: "
                    + (allSymbolsFromMarketWatch != null ? allSymbolsFromMarketWatch.size() : "null") + " symbols");

            // Without symbols there is nothing to choose, so the dialog is never built.
            if (allSymbolsFromMarketWatch == null || allSymbolsFromMarketWatch.isEmpty()) {
                System.err.println("❌ WARNING: No symbols available!");
                showAlert(Alert.AlertType.WARNING, "No Symbols",
                        "No symbols found in Market Watch. Please add symbols first.");
                return;
            }

            // The alert goes in first: setAvailableSymbols preselects a symbol and loads its market
            // price only for a new alert (one without an entry), so an edited alert keeps its level.
            dialogController.setAlertEntry(existingAlertToEdit);
            dialogController.setAvailableSymbols(allSymbolsFromMarketWatch);
            System.out.println("✅ Passed " + allSymbolsFromMarketWatch.size() + " symbols to dialog");

            // The dialog has three buttons: OK, Cancel and a Test button for previewing sounds.
            Dialog<ButtonType> dialog = new Dialog<>();
            dialog.setTitle(existingAlertToEdit == null ? "Create New Alert" : "Modify Alert");
            dialog.getDialogPane().setContent(dialogPaneContent);

            dialog.getDialogPane().getButtonTypes().add(ButtonType.OK);
            dialog.getDialogPane().getButtonTypes().add(ButtonType.CANCEL);

            // Add Test button for sound previews
            ButtonType testBtnDef = new ButtonType("Test", javafx.scene.control.ButtonBar.ButtonData.HELP_2);
            dialog.getDialogPane().getButtonTypes().add(testBtnDef);

            // lookupButton returns the Button node the pane created for the Test button type; the
            // null check covers a type that has no node.
            Button testBtn = (Button) dialog.getDialogPane().lookupButton(testBtnDef);
            if (testBtn != null) {
                // An event filter runs before the pane's own close handling. Consuming the event
                // keeps the dialog open while the sound chosen in the editor plays; a blank choice
                // plays nothing.
                testBtn.addEventFilter(javafx.event.ActionEvent.ACTION, evt -> {
                    String soundName = dialogController.getSelectedSoundSource();
                    if (soundName != null && !soundName.isEmpty()) {
                        try {
                            SoundManager.getInstance().playByName(soundName);
                            System.out.println("🔊 Test sound via SoundManager: " + soundName);
                        } catch (Throwable t) {
                            System.err.println("❌ Test sound error: " + t);
                        }
                    }
                    evt.consume(); // prevent dialog from closing
                });
            }

            // The owner and application modality are set only when the table is shown in a window;
            // otherwise the dialog opens unowned.
            Window owner = null;
            if (alertsTable != null && alertsTable.getScene() != null) {
                owner = alertsTable.getScene().getWindow();
            }
            if (owner != null) {
                dialog.initOwner(owner);
                dialog.initModality(Modality.APPLICATION_MODAL);
            }

            // Blocks this handler until the dialog closes; Test never closes it.
            Optional<ButtonType> result = dialog.showAndWait();

            // Cancel, or closing the window, leaves the list untouched.
            if (result.isPresent() && result.get() == ButtonType.OK) {
                AlertEntry details = dialogController.getAlertEntryFromFields();
                // A null result from the fields, for example when the editor rejects its input,
                // adds or refreshes nothing.
                if (details != null) {
                    if (existingAlertToEdit == null) {
                        masterAlertsList.add(details);
                        System.out.println("✅ Alert created");
                    } else {
                        alertsTable.refresh();
                        System.out.println("✅ Alert updated");
                    }
                }
            }

            System.out.println("═══════════════════════════════════════════════════════════════");

        } catch (Exception ex) {
            ex.printStackTrace();
            showAlert(Alert.AlertType.ERROR, "Error", "Could not open dialog: " + ex.getMessage());
        }
    }

    /**
     * Returns the delegate's list when it is non-empty. Otherwise it returns the empty list, or
     * null if the delegate returned null; exceptions are logged and whatever list is held at that
     * point is returned.
     */
    private java.util.List<String> getAvailableSymbolsFromMarketWatch() {
        java.util.List<String> symbols = new java.util.ArrayList<>();

        try {
            // ✅ Получаем символы из MarketWatchAreaController через BottomTabsAreaController
            if (mainBottomTabsController != null) {
                symbols = mainBottomTabsController.getAvailableSymbolsFromMarketWatch();

                if (symbols != null && !symbols.isEmpty()) {
                    System.out.println("✅ Retrieved " + symbols.size() + " symbols from Market Watch");
                    return symbols;
                }
            }

            System.err.println("⚠️ Could not get symbols from mainBottomTabsController");
        } catch (Exception e) {
            System.err.println("❌ Error getting symbols from Market Watch: " + e.getMessage());
            e.printStackTrace();
        }

        return symbols;
    }

    private void showAlert(Alert.AlertType alertType, String title, String message) {
        showAlert(alertType, title, message, null);
    }

    /**
     * The callback is used only for CONFIRMATION. Its buttons become YES and NO, and the callback
     * runs only on YES; every other type just blocks until closed.
     */
    private void showAlert(Alert.AlertType alertType, String title, String message, Runnable onConfirm) {
        Alert alert = new Alert(alertType);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        // The dialog gets an owner only when the table is in a window, so it still shows before
        // the scene exists.
        if (alertsTable != null && alertsTable.getScene() != null && alertsTable.getScene().getWindow() != null) {
            alert.initOwner(alertsTable.getScene().getWindow());
        }

        if (alertType == Alert.AlertType.CONFIRMATION && onConfirm != null) {
            alert.getButtonTypes().setAll(ButtonType.YES, ButtonType.NO);
            alert.showAndWait().ifPresent(response -> {
                if (response == ButtonType.YES) {
                    onConfirm.run();
                }
            });
        } else {
            alert.showAndWait();
        }
    }

    /**
     * Заполняет кеш цен; пустой символ и неположительные котировки пропускаются.
     */
    public void onPriceUpdate(String symbol, double bidPrice, double askPrice, long timestamp) {
        // Skips empty symbols, and any quote where either side is zero or below; for example bid
        // 0.0 with ask 1.1 is dropped and the older cached pair stays.
        if (symbol == null || symbol.isEmpty()) return;
        if (bidPrice <= 0.0 || askPrice <= 0.0) return; // invalid quote — skip
        // The latest quote replaces the previous one; there is no history.
        cachedPrices.put(symbol, new double[]{bidPrice, askPrice});
    }

    /**
     * refresh only redraws cells from current property values, for example after the counter
     * changes on an existing entry.
     */
    public void refreshTable() {
        if (alertsTable != null) {
            alertsTable.refresh();
        }
        System.out.println("DEBUG: AlertsTable explicitly refreshed. Items: " + (masterAlertsList != null ? masterAlertsList.size() : "null master list"));
    }

    /**
     * An inner class, so each task can reach cachedPrices, alertLastTriggered and alertsTable on
     * the controller.
     */
    private class AlertCheckingService extends ScheduledService<Void> {
        private final ObservableList<AlertEntry> localAlertsListRef;
        /**
         * Records, per symbol, when the "no price" message was last printed, so it appears at most
         * about twice a minute instead of every second.
         */
        private final java.util.concurrent.ConcurrentHashMap<String, Long> noPriceLogThrottle = new java.util.concurrent.ConcurrentHashMap<>();

        public AlertCheckingService(ObservableList<AlertEntry> alertsListRef) {
            this.localAlertsListRef = alertsListRef;
        }

        @Override
        protected Task<Void> createTask() {
            // ScheduledService needs a fresh Task for every run, so each cycle builds a new one.
            return new Task<>() {
                @Override
                protected Void call() {
                    // Снимок списка — чтобы избежать ConcurrentModificationException
                    // если пользователь добавляет алерт во время обхода
                    java.util.List<AlertEntry> snapshot;
                    try {
                        // If the copy fails, the whole cycle is skipped and the next one tries
                        // again.
                        snapshot = new java.util.ArrayList<>(localAlertsListRef);
                    } catch (Throwable t) {
                        System.err.println("❌ AlertCheck snapshot error: " + t);
                        return null;
                    }

                    for (AlertEntry alert : snapshot) {
                        try {
                            if (!alert.isEnabled()) continue;

                            // A null or pre-1971 ("None") expiration never expires. Disabling runs on the FX thread,
                            // and the alert is skipped for this cycle whatever the result.
                            if (alert.getExpiration() != null && !alert.getExpiration().isBefore(LocalDate.of(1971, 1, 1).atStartOfDay())
                                    && LocalDateTime.now().isAfter(alert.getExpiration())) {
                                Platform.runLater(() -> {
                                    System.out.println("Alert for " + alert.getSymbol() + " expired. Disabling.");
                                    alert.setEnabled(false);
                                });
                                // The alert is skipped right away, even though the disable has not
                                // run yet.
                                continue;
                            }

                            // Checked before the condition so an exhausted alert never fires
                            // again; for example limit 3 with counter 3 is disabled without
                            // testing the price. The isEnabled check skips the write when the
                            // trigger path already disabled it.
                            if (alert.getCounter() >= alert.getMaxIterations()) {
                                Platform.runLater(() -> {
                                    if (alert.isEnabled()) alert.setEnabled(false);
                                });
                                continue;
                            }

                            // A false result also covers a missing price, a missing condition and
                            // a value that will not parse.
                            if (!checkConditionAgainstMarket(alert)) continue;

                            // Enforce timeout interval between consecutive triggers
                            String alertKey = alert.getSymbol() + "|" + alert.getCondition() + "|" + alert.getValue();
                            // Alerts with the same symbol, condition and value share one key, and
                            // so one timeout clock. With timeout "1min", a trigger at time T
                            // blocks further triggers until now minus T reaches 60000 ms.
                            long nowMs = System.currentTimeMillis();
                            Long lastMs = alertLastTriggered.get(alertKey);
                            long timeoutMs = parseTimeoutMs(alert.getTimeout());
                            if (lastMs != null && (nowMs - lastMs) < timeoutMs) {
                                continue; // still waiting for the timeout interval to elapse
                            }
                            // The time is recorded on this thread before the FX update runs, so
                            // the next cycle one second later sees it even if runLater is still
                            // pending.
                            alertLastTriggered.put(alertKey, nowMs);

                            // Counter changes, disabling and the action all run on the FX thread.
                            // Separate try blocks let the action run even when the counter update
                            // fails.
                            Platform.runLater(() -> {
                                try {
                                    alert.incrementCounter();
                                    // With a limit of 1, the first trigger raises the counter from
                                    // 0 to 1 and disables the alert at once.
                                    if (alert.getCounter() >= alert.getMaxIterations()) {
                                        alert.setEnabled(false);
                                    }
                                    if (alertsTable != null) alertsTable.refresh();
                                } catch (Throwable t) {
                                    System.err.println("❌ Alert counter update error: " + t);
                                }
                                try {
                                    triggerAlertAction(alert);
                                } catch (Throwable t) {
                                    System.err.println("❌ Alert action error: " + t);
                                }
                            });
                        } catch (Throwable t) {
                            // A failure on one alert is logged and the loop goes on with the next.
                            System.err.println("❌ AlertCheck error for " + alert.getSymbol() + ": " + t);
                        }
                    }
                    return null;
                }
            };
        }

        /**
         * Проверяет условие алерта по текущим котировкам.
         *
         * Условия:
         *   "Bid <"  → bid < value
         *   "Bid >"  → bid > value
         *   "Ask <"  → ask < value
         *   "Ask >"  → ask > value
         *
         * Источник цены: MarketWatchAreaController, с fallback на cachedPrices.
         */
        private boolean checkConditionAgainstMarket(AlertEntry alert) {
            String symbol = alert.getSymbol();
            if (symbol == null || symbol.isEmpty()) return false;

            double[] quote = null;
            // The MarketWatch singleton comes first; the cache is read only when the singleton
            // returns null or an array shorter than two.
            MarketWatchAreaController mw = MarketWatchAreaController.getInstance();
            if (mw != null) {
                quote = mw.getPricesForSymbol(symbol);
            }
            // Fallback на кеш, если MarketWatch не вернул котировки
            if (quote == null || quote.length < 2) {
                quote = cachedPrices.get(symbol);
            }
            // quote: [bid, ask]

            if (quote == null || quote.length < 2) {
                // The first miss is logged; further misses for that symbol stay silent until more
                // than 30000 ms have passed.
                long now = System.currentTimeMillis();
                Long last = noPriceLogThrottle.get(symbol);
                if (last == null || now - last > 30_000L) {
                    noPriceLogThrottle.put(symbol, now);
                    System.err.println("❌ AlertCheck [" + symbol + "]: no price available (MW=" + mw + ")");
                }
                return false;
            }

            // Element 0 is bid and 1 is ask, the same order that both cache writers use.
            double bid = quote[0];
            double ask = quote[1];

            // Не срабатываем если нет реальных котировок (0.0 = данные ещё не пришли)
            if (bid <= 0.0 && ask <= 0.0) return false;

            String condition = alert.getCondition();
            // A missing condition never fires.
            if (condition == null) return false;

            double thresholdValue;
            try {
                // String.valueOf accepts whatever type getValue returns: "1.2500" becomes 1.25,
                // while a null value becomes "null", which fails to parse and returns false.
                thresholdValue = Double.parseDouble(String.valueOf(alert.getValue()));
            } catch (NumberFormatException e) {
                return false;
            }

            // Trimmed, exact and case-sensitive matching, with strict comparisons: under "Bid <"
            // 1.25, a bid of 1.2499 fires but 1.25 does not. Any other condition text never fires.
            switch (condition.trim()) {
                case "Bid <":  return bid < thresholdValue;
                case "Bid >":  return bid > thresholdValue;
                case "Ask <":  return ask < thresholdValue;
                case "Ask >":  return ask > thresholdValue;
                default:       return false;
            }
        }

        /**
         * Parses the alert timeout string ("10sec", "1min", "30hour") into milliseconds.
         * Falls back to 10 seconds for empty or unparsable values.
         */
        private long parseTimeoutMs(String timeout) {
            // A missing or empty timeout means 10 seconds between triggers.
            if (timeout == null || timeout.isEmpty()) return 10_000L; // default: 10 sec
            try {
                // Lowercasing lets "10SEC" work. Worked values: "1min" gives 60000, "30hour" gives
                // 108000000, a plain "45" gives 45000, and "abc" falls back to 10000. A negative
                // number gives a negative interval, so the wait check above never blocks.
                String t = timeout.trim().toLowerCase();
                if (t.endsWith("min")) return Long.parseLong(t.replace("min", "").trim()) * 60_000L;
                if (t.endsWith("sec")) return Long.parseLong(t.replace("sec", "").trim()) * 1_000L;
                if (t.endsWith("hour")) return Long.parseLong(t.replace("hour", "").trim()) * 3_600_000L;
                // plain number — treat as seconds
                return Long.parseLong(t) * 1_000L;
            } catch (NumberFormatException e) {
                return 10_000L;
            }
        }

        /**
         * Called only from the FX runnable above. If the value parse here throws, the caller's
         * catch logs it and no sound plays.
         */
        private void triggerAlertAction(AlertEntry alert) {
            System.out.println(
                    ">>>> ALERT TRIGGERED: " + alert.getSymbol() + " " + alert.getCondition() + " " + alert.getValue() + " <<<<");
            com.zalronix.sound.JournalManager.getInstance().logAlertTriggered(alert.getSymbol(), alert.getCondition(),
                    Double.parseDouble(alert.getValue()));
            String action = alert.getAction();
            // Both the Sound and Notification actions play a sound, falling back to "alert.wav"
            // when the alert has none; any other action is only logged and journalled.
            if ("Sound".equals(action) || "Notification".equals(action)) {
                String src = alert.getSoundSource();
                if (src == null || src.trim().isEmpty()) src = "alert.wav";
                try {
                    SoundManager.getInstance().playByName(src);
                } catch (Throwable t) {
                    System.err.println("❌ Error playing alert sound: " + t);
                }
            }
            // A second refresh after the action; the counter change was already redrawn before
            // this method ran.
            if (alertsTable != null) {
                alertsTable.refresh();
            }
        }
    }
}
