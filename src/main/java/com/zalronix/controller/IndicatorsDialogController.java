/*
 * Backs a JavaFX dialog that lists the registered indicators next to those attached to a chart,
 * filtered by a group combo box. refreshRowsByGroup rebuilds the table rows from IndicatorRegistry
 * and the ChartAreaController's indicators. It runs when the chart controller is set, when the
 * group changes, after Add or Edit, and after a confirmed Remove. The buttons hand the selected
 * row to callbacks set from outside, then fire onIndicatorsChanged and rebuild. OK and Cancel run
 * their callbacks and then close the window.
 */
package com.zalronix.controller;

import com.zalronix.chart.controller.ChartAreaController;
import com.zalronix.chart.indicator.Indicator;
import com.zalronix.chart.indicator.IndicatorRegistry;
import com.zalronix.chart.indicator.IndicatorType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.stage.Stage;

public class IndicatorsDialogController {

    @FXML
    private TableView<IndicatorRow> indicatorsTable;
    @FXML
    private TableColumn<IndicatorRow, String> nameCol;
    @FXML
    private TableColumn<IndicatorRow, String> typeCol;
    @FXML
    private TableColumn<IndicatorRow, String> statusCol;
    @FXML
    private TableColumn<IndicatorRow, Boolean> attachedCol;
    @FXML
    private ComboBox<String> groupCombo;

    @FXML
    private Button addButton;
    @FXML
    private Button editButton;
    @FXML
    private Button removeButton;
    @FXML
    private Button okButton;
    @FXML
    private Button cancelButton;

    /**
     * The table is bound to this one list in initialize, so refreshes clear and refill it in place
     * instead of replacing it.
     */
    private final ObservableList<IndicatorRow> indicatorRows = FXCollections.observableArrayList();
    /**
     * Stays null until setChartAreaController is called; while it is null, every refresh leaves
     * the table empty.
     */
    private ChartAreaController chartAreaController;

    /**
     * Each callback may stay null; the matching action then only notifies onIndicatorsChanged and
     * rebuilds the rows.
     */
    private Consumer<IndicatorRow> addIndicatorCallback;
    private Consumer<IndicatorRow> editIndicatorCallback;
    private Consumer<IndicatorRow> removeIndicatorCallback;
    private Runnable okCallback;
    private Runnable cancelCallback;
    private Runnable onIndicatorsChanged;

    /**
     * The rebuild here reads groupCombo, so this must be called after FXML loading has injected
     * the fields and run initialize.
     */
    public void setChartAreaController(ChartAreaController chartAreaController) {
        this.chartAreaController = chartAreaController;
        refreshRowsByGroup();
    }

    @FXML
    private void initialize() {
        // Each call wraps a getter value in a new property, and rows never change, so a changed
        // indicator only shows after the rows are rebuilt.
        nameCol.setCellValueFactory(features -> new SimpleStringProperty(features.getValue().getName()));
        typeCol.setCellValueFactory(features -> new SimpleStringProperty(features.getValue().getType()));
        statusCol.setCellValueFactory(features -> new SimpleStringProperty(features.getValue().getStatus()));
        attachedCol.setCellValueFactory(features -> new SimpleBooleanProperty(features.getValue().isAttached()));

        indicatorsTable.setItems(indicatorRows);
        // These labels are compared, ignoring case, with the strings returned by getGroupFromType
        // and getGroupFromIndicatorType. "All" turns filtering off.
        groupCombo.getItems().setAll("All", "Trend", "Oscillator", "BillWilliams", "Volume", "Custom");
        groupCombo.getSelectionModel().select("All");

        // The listener ignores the old and new values because refreshRowsByGroup reads the combo
        // value itself.
        groupCombo.valueProperty().addListener((a, b, n) -> refreshRowsByGroup());
        indicatorsTable.getSelectionModel().selectedItemProperty().addListener((a, b, n) -> updateButtonStates());

        addButton.setOnAction(e -> handleAdd());
        editButton.setOnAction(e -> handleEdit());
        removeButton.setOnAction(e -> handleRemove());
        okButton.setOnAction(e -> handleOk());
        cancelButton.setOnAction(e -> handleCancel());

        updateButtonStates();
    }

    /**
     * With nothing selected, all three buttons are disabled. An Attached row enables Edit and
     * Remove and disables Add. An Available row does the reverse.
     */
    private void updateButtonStates() {
        IndicatorRow row = indicatorsTable.getSelectionModel().getSelectedItem();
        boolean hasSelection = row != null;

        if (!hasSelection) {
            addButton.setDisable(true);
            editButton.setDisable(true);
            removeButton.setDisable(true);
            return;
        }

        boolean attached = row.isAttached();
        addButton.setDisable(attached);
        editButton.setDisable(!attached);
        removeButton.setDisable(!attached);
    }

    public void refreshRowsByGroup() {
        indicatorRows.clear();
        if (chartAreaController == null) {
            return;
        }

        String group = groupCombo.getValue();
        List<Indicator> attached = new ArrayList<>();
        // Only elements that are Indicator instances are collected; anything else in the chart's
        // list is skipped.
        for (Object o : chartAreaController.getIndicators()) {
            if (o instanceof Indicator ind) {
                attached.add(ind);
            }
        }

        // Registry entries are kept only if the group derived from their type string matches the
        // selection, and they are then sorted by name.
        List<IndicatorRegistry.IndicatorInfo> knownIndicators = IndicatorRegistry.getAllIndicators().stream()
                .filter(info -> {
                    if ("All".equals(group)) {
                        return true;
                    }
                    return group.equalsIgnoreCase(getGroupFromType(String.valueOf(info.getType())));
                })
                .sorted(Comparator.comparing(IndicatorRegistry.IndicatorInfo::getName))
                .collect(Collectors.toList());

        // Names are matched after trimming and ignoring case. An entry with no match gives one
        // Available row; otherwise it gives one Attached row for each match, so two RSI instances
        // give two rows. Matched indicators are then removed from the list so they are not listed
        // again as custom.
        for (IndicatorRegistry.IndicatorInfo def : knownIndicators) {
            List<Indicator> byName = attached.stream()
                    .filter(ind -> ind.getName().trim().equalsIgnoreCase(def.getName().trim()))
                    .collect(Collectors.toList());

            if (byName.isEmpty()) {
                String type = String.valueOf(def.getType());
                indicatorRows.add(new IndicatorRow(null, def.getName(), type, "Available", false));
            } else {
                byName.forEach(ind -> indicatorRows.add(
                        new IndicatorRow(ind.getId(), ind.getName(), ind.getType().toString(), "Attached", true)
                ));
                attached.removeAll(byName);
            }
        }

        // Attached indicators with no matching registry entry
        attached.removeIf(ind -> IndicatorRegistry.getAllIndicators().stream()
                .anyMatch(info -> info.getName().trim().equalsIgnoreCase(ind.getName().trim())));
        // Only indicators whose name matches no registry entry at all remain, because the removeIf
        // above checks the whole registry rather than the filtered list. An indicator whose
        // registry entry was filtered out by group is therefore dropped, not shown as custom.
        // Their group comes from the enum, so only Trend, Oscillator or Custom can match here.
        attached.forEach(ind -> {
            String indGroup = getGroupFromIndicatorType(ind.getType());
            if ("All".equals(group) || group.equalsIgnoreCase(indGroup)) {
                indicatorRows.add(new IndicatorRow(ind.getId(), ind.getName(), ind.getType().toString(), "Attached (Custom)", true));
            }
        });

        // Selecting the first row fires the selection listener. The explicit call afterwards also
        // covers an empty table, where no row is selected.
        if (!indicatorRows.isEmpty()) {
            indicatorsTable.getSelectionModel().selectFirst();
        }
        updateButtonStates();
    }

    // Guesses the group from keywords in the type name; first match wins
    private String getGroupFromType(String rawType) {
        if (rawType == null) {
            return "Custom";
        }
        String type = rawType.toLowerCase();

        // Placement names are checked before any keyword. For example, "SUB_WINDOW" returns
        // "Oscillator" before the oscillator keywords are tried.
        if (type.contains("on_price_chart") || type.contains("onpricechart")) {
            return "Trend";
        }
        if (type.contains("sub_window") || type.contains("subwindow")) {
            return "Oscillator";
        }
        // The "ma" test catches names such as "SMA" or "EMA" but excludes "MACD", so "MACD" falls
        // through to the oscillator check.
        if (type.contains("trend") || type.contains("moving") || (type.contains("ma") && !type.contains("macd")) || type.contains("bollinger") || type.contains("envelope") || type.contains("parabolic")) {
            return "Trend";
        }
        if (type.contains("oscillator") || type.contains("rsi") || type.contains("stochastic") || type.contains("macd") || type.contains("momentum") || type.contains("cci") || type.contains("atr") || type.contains("rvi")) {
            return "Oscillator";
        }
        // These are plain substring tests, so short keys like "ac" and "ao" match inside any
        // longer type name that reaches this point.
        if (type.contains("williams") || type.contains("alligator") || type.contains("fractal") || type.contains("awesome") || type.contains("ac") || type.contains("ao") || type.contains("gator")) {
            return "BillWilliams";
        }
        if (type.contains("volume") || type.contains("obv") || type.contains("mfi") || type.contains("volumes") || type.contains("money flow")) {
            return "Volume";
        }
        return "Custom";
    }

    /**
     * Only the two placement values are told apart; null and every other enum value give "Custom".
     */
    private String getGroupFromIndicatorType(IndicatorType type) {
        if (type == null) {
            return "Custom";
        }
        if (type == IndicatorType.ON_PRICE_CHART) {
            return "Trend";
        }
        if (type == IndicatorType.SUB_WINDOW) {
            return "Oscillator";
        }
        return "Custom";
    }

    public void setAddIndicatorCallback(Consumer<IndicatorRow> callback) {
        this.addIndicatorCallback = callback;
    }

    public void setEditIndicatorCallback(Consumer<IndicatorRow> callback) {
        this.editIndicatorCallback = callback;
    }

    public void setRemoveIndicatorCallback(Consumer<IndicatorRow> callback) {
        this.removeIndicatorCallback = callback;
    }

    public void setOkCallback(Runnable callback) {
        this.okCallback = callback;
    }

    public void setCancelCallback(Runnable callback) {
        this.cancelCallback = callback;
    }

    public void setOnIndicatorsChanged(Runnable callback) {
        this.onIndicatorsChanged = callback;
    }

    /**
     * The order is callback, then notify, then rebuild, so the table shows whatever the callback
     * changed. With no row selected the callback is skipped, but the notification and the refresh
     * still run.
     */
    @FXML
    private void handleAdd() {
        executeCallback(addIndicatorCallback);
        if (onIndicatorsChanged != null) {
            onIndicatorsChanged.run();
        }
        refreshRowsByGroup();
    }

    @FXML
    private void handleEdit() {
        executeCallback(editIndicatorCallback);
        if (onIndicatorsChanged != null) {
            onIndicatorsChanged.run();
        }
        refreshRowsByGroup();
    }

    @FXML
    private void handleRemove() {
        // Only attached rows can be removed; an Available row or no selection returns without
        // showing the dialog.
        IndicatorRow selected = indicatorsTable.getSelectionModel().getSelectedItem();
        if (selected == null || !selected.isAttached()) {
            return;
        }

        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
        confirm.setTitle("Remove Indicator");
        confirm.setHeaderText("Remove " + selected.getName() + "?");
        confirm.setContentText("Are you sure you want to remove this indicator from the chart?");

        // showAndWait blocks until the alert closes. Any response other than OK leaves the chart
        // and the rows unchanged.
        confirm.showAndWait().ifPresent(response -> {
            if (response == ButtonType.OK) {
                executeCallback(removeIndicatorCallback);
                if (onIndicatorsChanged != null) {
                    onIndicatorsChanged.run();
                }
                refreshRowsByGroup();
            }
        });
    }

    @FXML
    private void handleOk() {
        if (okCallback != null) {
            okCallback.run();
        }
        closeDialog();
    }

    @FXML
    private void handleCancel() {
        if (cancelCallback != null) {
            cancelCallback.run();
        }
        closeDialog();
    }

    /**
     * Reads the selection at the moment of the click, so the callback gets the row highlighted
     * then. It does nothing if there is no selection or no callback.
     */
    private void executeCallback(Consumer<IndicatorRow> callback) {
        IndicatorRow selected = indicatorsTable.getSelectionModel().getSelectedItem();
        if (selected != null && callback != null) {
            callback.accept(selected);
        }
    }

    private void closeDialog() {
        // Closing needs the OK button to be in a scene with a window; otherwise nothing happens.
        // The window is assumed to be a Stage.
        if (okButton != null && okButton.getScene() != null && okButton.getScene().getWindow() != null) {
            Stage stage = (Stage) okButton.getScene().getWindow();
            stage.close();
        }
    }

    /**
     * An immutable snapshot of one table line. id is null for Available rows, which are registry
     * entries not on the chart, and holds the indicator's id otherwise. status is "Available",
     * "Attached" or "Attached (Custom)".
     */
    public static class IndicatorRow {
        private final String id;
        private final String name;
        private final String type;
        private final String status;
        private final boolean attached;

        public IndicatorRow(String id, String name, String type, String status, boolean attached) {
            this.id = id;
            this.name = name;
            this.type = type;
            this.status = status;
            this.attached = attached;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getType() {
            return type;
        }

        public String getStatus() {
            return status;
        }

        public boolean isAttached() {
            return attached;
        }
    }
}
