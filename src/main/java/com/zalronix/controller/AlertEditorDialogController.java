/*
 * Backs the alert editor form: it fills the choice lists and spinners, loads an existing
 * AlertEntry or resets to defaults, and turns the form back into an AlertEntry. Picking a symbol
 * or condition pulls the current bid or ask from the MarketWatchAreaController singleton into the
 * value spinner. Code that presets or loads a value therefore relies on writing it after that
 * refresh. currentAlert decides whether getAlertEntryFromFields edits that object in place or
 * builds a new one. selectedExpirationDateTime is the one expiration shared by the picker popup,
 * the read-only display field and the alert that is built.
 */
package com.zalronix.controller;

import com.zalronix.model.AlertEntry;

import java.net.URL;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.stage.Modality;
import javafx.util.StringConverter;

public class AlertEditorDialogController implements Initializable {

    @FXML
    private CheckBox enableCheckBox;
    @FXML
    private ComboBox<String> actionComboBox;
    @FXML
    private ComboBox<String> symbolComboBox;
    @FXML
    private ComboBox<String> soundSourceComboBox;
    @FXML
    private ComboBox<String> timeoutComboBox;
    @FXML
    private TextField expirationDisplayField;
    @FXML
    private Button expirationPickerButton;
    @FXML
    private ComboBox<String> conditionComboBox;
    @FXML
    private Spinner<Double> valueSpinner;
    @FXML
    private Spinner<Integer> maxIterationsSpinner;

    /**
     * Null while creating a new alert; setAlertEntry sets it to the entry being edited, which
     * getAlertEntryFromFields then updates and returns as the same object.
     */
    private AlertEntry currentAlert;
    /**
     * Minute-precision expiration shown in expirationDisplayField; it can be null when a loaded
     * alert has none, and then the field shows "None".
     */
    private LocalDateTime selectedExpirationDateTime;
    
    // Reference do MarketWatchAreaController dla pobierania cen
    private MarketWatchAreaController marketWatchController;

    private static final DateTimeFormatter EXPIRATION_FORMATTER = DateTimeFormatter.ofPattern("yyyy.MM.dd HH:mm");

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Pobierz referencję do MarketWatchAreaController
        marketWatchController = MarketWatchAreaController.getInstance();
        
        populateComboBoxes();
        setupSpinners();
        
        valueSpinner.getEditor().setStyle("-fx-font-family: System; -fx-font-size: 13px;");
        maxIterationsSpinner.getEditor().setStyle("-fx-font-family: System; -fx-font-size: 13px;");

        // The picker is only wired when the FXML injected the button; without it the expiration
        // stays at its default.
        if (expirationPickerButton != null) {
            expirationPickerButton.setOnAction(e -> openDateTimePickerPopup());
        }
        
        // Listener dla zmiany symbolu - aktualizuj cenę
        symbolComboBox.setOnAction(e -> updateValueFromMarketWatch());
        
        // Listener dla zmiany kondycji - aktualizuj cenę
        conditionComboBox.setOnAction(e -> updateValueFromMarketWatch());

        // Default expiration is one week from now with seconds and nanos cleared, so the stored
        // value matches the minute-only display format.
        selectedExpirationDateTime = LocalDateTime.now().plusWeeks(1).withSecond(0).withNano(0);
        updateExpirationDisplayField();
    }
    
    /**
     * Pobiera aktualną cenę z MarketWatchController i ustawia w Value
     */
    private void updateValueFromMarketWatch() {
        String symbol = symbolComboBox.getValue();
        String condition = conditionComboBox.getValue();
        
        // Nothing is fetched until a symbol and a condition are both set; an empty condition
        // string still passes and falls to the bid branch.
        if (symbol == null || symbol.isEmpty() || condition == null) return;
        
        try {
            // The singleton may not have existed when initialize ran, so the lookup is retried on
            // each refresh until it returns an instance.
            if (marketWatchController == null) {
                // Spróbuj ponownie pobrać referencję
                marketWatchController = MarketWatchAreaController.getInstance();
            }
            
            if (marketWatchController != null) {
                // Pobierz ceny dla symbolu
                double[] prices = marketWatchController.getPricesForSymbol(symbol);
                
                // prices[0] is read as bid and prices[1] as ask; a null or shorter array leaves
                // the spinner unchanged and only logs.
                if (prices != null && prices.length >= 2) {
                    double bid = prices[0];
                    double ask = prices[1];
                    // A case-insensitive substring test picks the side: "Ask >" uses ask, while
                    // "Bid <" and labels with neither word, such as "Time ==", use bid.
                    double currentPrice;
                    
                    // Używaj ask dla kondycji z ask, bid dla kondycji z bid
                    if (condition.toLowerCase().contains("bid")) {
                        currentPrice = bid;
                        System.out.println("📊 [V30] Using BID price for " + symbol + ": " + currentPrice);
                    } else if (condition.toLowerCase().contains("ask")) {
                        currentPrice = ask;
                        System.out.println("📊 [V30] Using ASK price for " + symbol + ": " + currentPrice);
                    } else {
                        // Dla pozostałych kondycji (np. Time ==) domyślnie używamy bid
                        currentPrice = bid;
                        System.out.println("📊 [V30] Using default (BID) price for " + symbol + ": " + currentPrice);
                    }
                    
                    // A zero or negative quote is ignored so the value is not wiped. The editor
                    // text is also set because the spinner's converter picks decimals by
                    // magnitude, not by symbol.
                    if (currentPrice > 0) {
                        valueSpinner.getValueFactory().setValue(currentPrice);
                        valueSpinner.getEditor().setText(formatPrice(currentPrice, symbol));
                    }
                } else {
                    System.err.println("⚠️ [V30] No prices available for " + symbol);
                }
            } else {
                System.err.println("⚠️ [V30] MarketWatchController not available");
            }
        } catch (Exception e) {
            // Any failure in the lookup is logged and swallowed, leaving the current value in
            // place.
            System.err.println("❌ [V30] Error getting price from MarketWatch: " + e.getMessage());
        }
    }
    
    /**
     * Formatuje cenę odpowiednio do typu instrumentu
     */
    private String formatPrice(double price, String symbol) {
        // Decimals come from substring matches on the symbol, and JPY is checked first, so a
        // symbol containing both JPY and XAU gets 3 places. For example, 2345.678 for XAUUSD gives
        // "2345.68". String.format uses the default locale, so the separator may be a comma, which
        // the spinner's parsers accept.
        if (symbol == null) return String.format("%.5f", price);
        
        String upperSymbol = symbol.toUpperCase();
        
        // JPY pairs - 3 miejsca po przecinku
        if (upperSymbol.contains("JPY")) {
            return String.format("%.3f", price);
        }
        
        // Commodities/Indices - 2 miejsca
        if (upperSymbol.contains("XAU") || upperSymbol.contains("GOLD") || 
            upperSymbol.contains("US30") || upperSymbol.contains("DJ30") ||
            upperSymbol.contains("NAS") || upperSymbol.contains("SPX") ||
            upperSymbol.contains("BTC") || upperSymbol.contains("ETH")) {
            return String.format("%.2f", price);
        }
        
        // Domyślnie - 5 miejsc (major forex pairs)
        return String.format("%.5f", price);
    }

    private void populateComboBoxes() {
        // These lists are fixed here; symbols start empty and are filled later by
        // setAvailableSymbols.
        actionComboBox.setItems(FXCollections.observableArrayList("Sound", "Notification"));
        actionComboBox.setValue("Sound");

        symbolComboBox.setItems(FXCollections.observableArrayList());

        soundSourceComboBox.setItems(FXCollections.observableArrayList("alert.wav", "alert2.wav", "connect.wav", "disconnect.wav"));
        if (!soundSourceComboBox.getItems().isEmpty()) {
             soundSourceComboBox.setValue(soundSourceComboBox.getItems().get(0));
        }

        timeoutComboBox.setItems(FXCollections.observableArrayList("10 sec", "30 sec", "1 min", "5 min"));
        timeoutComboBox.setValue("10 sec");

        // Every condition label contains Bid, Ask or neither, which updateValueFromMarketWatch
        // matches to choose the price side.
        conditionComboBox.setItems(FXCollections.observableArrayList("Bid <", "Bid >", "Ask <", "Ask >", "Time =="));
        conditionComboBox.setValue("Bid <");
    }

    public void setAvailableSymbols(List<String> symbols) {
        // A null or empty list clears the symbols, so saving fails validation until a symbol is
        // set another way, such as presetNew or setAlertEntry.
        if (symbols != null && !symbols.isEmpty()) {
            symbolComboBox.setItems(FXCollections.observableArrayList(symbols));
            // The first symbol is auto-selected only when no alert is loaded, so calling
            // setAlertEntry first keeps the loaded alert's symbol. The price refresh is deferred
            // until after the current event handling.
            if (currentAlert == null && !symbols.isEmpty()) {
                symbolComboBox.setValue(symbols.get(0));
                // Zaktualizuj cenę dla domyślnego symbolu
                Platform.runLater(() -> updateValueFromMarketWatch());
            }
            System.out.println("✅ AlertEditorDialog: Loaded " + symbols.size() + " symbols from Market Watch");
        } else {
            System.err.println("⚠️ AlertEditorDialog: No symbols available!");
            symbolComboBox.setItems(FXCollections.observableArrayList());
        }
    }

    private void setupSpinners() {
        // Bounds are 0 to 1,000,000 with initial 0; the nominal 0.00001 step is replaced by the
        // magnitude-based step in the overrides below.
        SpinnerValueFactory.DoubleSpinnerValueFactory valueFactory = 
            new SpinnerValueFactory.DoubleSpinnerValueFactory(0.0, 1000000.0, 0.0, 0.00001) {
                @Override
                public void decrement(int steps) {
                    double currentValue = getValue();
                    double amountToDecrement = calculateStep(currentValue) * steps;
                    // Decrement floors at 0.0, e.g. 0.00003 down 5 steps of 0.00001 gives 0.0
                    // rather than a negative value.
                    setValue(Math.max(0.0, currentValue - amountToDecrement));
                }
                
                @Override
                public void increment(int steps) {
                    double currentValue = getValue();
                    double amountToIncrement = calculateStep(currentValue) * steps;
                    setValue(currentValue + amountToIncrement);
                }
                
                // The step grows with the price: 1.08 steps by 0.00001, 150.25 by 0.01, 2345.6 by
                // 0.1 and 35000 by 1. The step is taken from the value before the move, so
                // crossing a threshold changes it only on the next press.
                private double calculateStep(double value) {
                    if (value >= 10000.0) {
                        return 1.0; // DJ30 style - krok 1
                    } else if (value >= 1000.0) {
                        return 0.1;
                    } else if (value >= 100.0) {
                        return 0.01;
                    } else if (value >= 10.0) {
                        return 0.001;
                    } else {
                        return 0.00001;
                    }
                }
            };
            
        valueSpinner.setValueFactory(valueFactory);
        valueSpinner.setEditable(true);
        
        valueFactory.setConverter(new StringConverter<Double>() {
            @Override
            public String toString(Double value) {
                // Decimals follow magnitude only: 35000 shows "35000.00", 150.0 shows "150.000"
                // and 1.2 shows "1.20000". Values between 10 and 100 still get five places.
                if (value == null) return "0.00000";
                
                if (value >= 10000.0) {
                    return String.format("%.2f", value); // DJ30: 2 miejsca
                } else if (value >= 100.0) {
                    return String.format("%.3f", value); // JPY pairs: 3 miejsca
                } else {
                    return String.format("%.5f", value); // Normal pairs: 5 miejsc
                }
            }
            
            @Override
            public Double fromString(String string) {
                // A comma is accepted as the decimal separator, so "1,2345" parses to 1.2345;
                // blank or unparsable text becomes 0.0. Text with both separators, like "1,234.5",
                // turns into "1.234.5" and also becomes 0.0.
                if (string == null || string.isEmpty()) return 0.0;
                try {
                    return Double.parseDouble(string.replace(",", "."));
                } catch (NumberFormatException e) {
                    return 0.0;
                }
            }
        });
        
        // Enter commits the typed text; on unparsable input the editor is reset to the last
        // committed value instead of keeping the text.
        valueSpinner.getEditor().setOnAction(e -> {
            try {
                String editorText = valueSpinner.getEditor().getText().replace(",", ".");
                double value = Double.parseDouble(editorText);
                valueSpinner.getValueFactory().setValue(value);
            } catch (NumberFormatException ex) {
                valueSpinner.getEditor().setText(valueFactory.getConverter().toString(valueSpinner.getValue()));
            }
        });
        
        // Losing focus commits the same way as Enter, so a typed value is kept when the user
        // clicks elsewhere without pressing Enter.
        valueSpinner.focusedProperty().addListener((obs, oldVal, newVal) -> {
            if (!newVal) {
                try {
                    String editorText = valueSpinner.getEditor().getText().replace(",", ".");
                    double value = Double.parseDouble(editorText);
                    valueSpinner.getValueFactory().setValue(value);
                } catch (NumberFormatException ex) {
                    valueSpinner.getEditor().setText(valueFactory.getConverter().toString(valueSpinner.getValue()));
                }
            }
        });

        SpinnerValueFactory.IntegerSpinnerValueFactory iterationsFactory = 
            new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 10000, 1000, 1);
        // Iterations range from 1 to 10000 with 1000 as the starting value.
        maxIterationsSpinner.setValueFactory(iterationsFactory);
        maxIterationsSpinner.setEditable(true);
        
        maxIterationsSpinner.getEditor().setOnAction(e -> {
            try {
                int value = Integer.parseInt(maxIterationsSpinner.getEditor().getText());
                // Typed values are clamped, e.g. 0 becomes 1 and 25000 becomes 10000; non-numeric
                // text reverts to the current value.
                maxIterationsSpinner.getValueFactory().setValue(Math.max(1, Math.min(10000, value)));
            } catch (NumberFormatException ex) {
                maxIterationsSpinner.getEditor().setText(String.valueOf(maxIterationsSpinner.getValue()));
            }
        });
    }

    private void openDateTimePickerPopup() {
        Dialog<LocalDateTime> dialog = new Dialog<>();
        dialog.setTitle("Select Expiration Date and Time");
        dialog.setHeaderText("Choose the expiration date and time for the alert.");
        // The owner is taken from the button's window, so the button must be in a shown scene;
        // showAndWait below blocks until the popup closes.
        dialog.initOwner(expirationPickerButton.getScene().getWindow());
        dialog.initModality(Modality.APPLICATION_MODAL);

        DialogPane dialogPane = dialog.getDialogPane();
        dialogPane.getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        DatePicker datePicker = new DatePicker();
        // Hour and minute start from the current expiration, or from the clock when there is none;
        // the date falls back to one week ahead.
        Spinner<Integer> hourSpinner = new Spinner<>(0, 23, selectedExpirationDateTime != null ? selectedExpirationDateTime.getHour() : LocalTime.now().getHour());
        Spinner<Integer> minuteSpinner = new Spinner<>(0, 59, selectedExpirationDateTime != null ? selectedExpirationDateTime.getMinute() : LocalTime.now().getMinute());
        
        hourSpinner.setPrefWidth(60);
        minuteSpinner.setPrefWidth(60);

        if (selectedExpirationDateTime != null) {
            datePicker.setValue(selectedExpirationDateTime.toLocalDate());
        } else {
            datePicker.setValue(LocalDate.now().plusWeeks(1));
        }

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(20, 10, 10, 10));

        grid.add(new Label("Date:"), 0, 0);
        grid.add(datePicker, 1, 0);
        grid.add(new Label("Time (HH:mm):"), 0, 1);
        HBox timeBox = new HBox(5, hourSpinner, new Label(":"), minuteSpinner);
        grid.add(timeBox, 1, 1);

        dialogPane.setContent(grid);

        dialog.setResultConverter(dialogButton -> {
            if (dialogButton == ButtonType.OK && datePicker.getValue() != null) {
                // Seconds are always zero here because only hour and minute are chosen.
                return LocalDateTime.of(datePicker.getValue(), LocalTime.of(hourSpinner.getValue(), minuteSpinner.getValue()));
            }
            // Cancel or a cleared date yields no result, so the previous expiration and its display stay unchanged.
            return null;
        });

        // Only an OK result replaces the expiration and refreshes the display.
        dialog.showAndWait().ifPresent(result -> {
            selectedExpirationDateTime = result;
            updateExpirationDisplayField();
        });
    }

    private void updateExpirationDisplayField() {
        if (selectedExpirationDateTime != null) {
            expirationDisplayField.setText(selectedExpirationDateTime.format(EXPIRATION_FORMATTER));
        } else {
            expirationDisplayField.setText("None");
        }
    }

    /**
     * Setting the symbol and condition can fire their action handlers, which pull a live price
     * into the spinner. The given price is applied two event-loop turns later, after work already
     * queued, such as the refresh from setAvailableSymbols, so it is the value that remains. Its
     * editor text uses formatPrice with the given symbol, or the selected one when that is null.
     */
    public void presetNew(String symbol, String condition, double price) {
        if (symbol != null) symbolComboBox.setValue(symbol);
        if (condition != null) conditionComboBox.setValue(condition);
        
        // Cena ustawiana w podwójnym Platform.runLater
        Platform.runLater(() -> {
            Platform.runLater(() -> {
                valueSpinner.getValueFactory().setValue(price);
                valueSpinner.getEditor().setText(formatPrice(price, symbol != null ? symbol : symbolComboBox.getValue()));
            });
        });
    }

    /**
     * Loads an alert into the form; with null it resets every control to defaults and marks the
     * form as creating a new alert.
     */
    public void setAlertEntry(AlertEntry alert) {
        this.currentAlert = alert;

        if (alert != null) {
            enableCheckBox.setSelected(alert.isEnabled());
            actionComboBox.setValue(alert.getAction());
            symbolComboBox.setValue(alert.getSymbol());
            soundSourceComboBox.setValue(alert.getSoundSource());
            timeoutComboBox.setValue(alert.getTimeout());
            selectedExpirationDateTime = alert.getExpiration();
            updateExpirationDisplayField();
            conditionComboBox.setValue(alert.getCondition());
            
            // The value is written after symbol and condition, whose action handlers can put a
            // live price in the spinner, so the stored value wins; a non-numeric stored value
            // becomes 0.0.
            try {
                double value = Double.parseDouble(alert.getValue());
                valueSpinner.getValueFactory().setValue(value);
            } catch (NumberFormatException e) {
                valueSpinner.getValueFactory().setValue(0.0);
            }
            
            maxIterationsSpinner.getValueFactory().setValue(alert.getMaxIterations());
        } else {
            // Defaults match a fresh form: enabled, first list entries, expiration one week out,
            // value 0 and 1000 iterations.
            enableCheckBox.setSelected(true);
            if (!actionComboBox.getItems().isEmpty()) actionComboBox.getSelectionModel().selectFirst();
            if (!soundSourceComboBox.getItems().isEmpty()) soundSourceComboBox.getSelectionModel().selectFirst();
            if (!timeoutComboBox.getItems().isEmpty()) timeoutComboBox.getSelectionModel().selectFirst();
            selectedExpirationDateTime = LocalDateTime.now().plusWeeks(1).withSecond(0).withNano(0);
            updateExpirationDisplayField();
            if (!conditionComboBox.getItems().isEmpty()) conditionComboBox.getSelectionModel().selectFirst();
            valueSpinner.getValueFactory().setValue(0.0);
            maxIterationsSpinner.getValueFactory().setValue(1000);
        }
    }

    public AlertEntry getAlertEntryFromFields() {
        // Symbol and condition are required; a null return tells the caller the form is incomplete
        // and nothing was changed.
        if (symbolComboBox.getValue() == null || symbolComboBox.getValue().isEmpty() ||
            conditionComboBox.getValue() == null || conditionComboBox.getValue().isEmpty() ||
            valueSpinner.getValue() == null) {
            System.err.println("❌ Validation failed in AlertEditor - missing required fields");
            return null;
        }
        
        String symbol = symbolComboBox.getValue();
        // Locale.US forces a dot and five places regardless of symbol, e.g. 150.25 is stored as
        // "150.25000" and 1.2 as "1.20000".
        String alertValue = String.format(Locale.US, "%.5f", valueSpinner.getValue());

        if (currentAlert != null) {
            // Editing updates the loaded object in place, so any reference the caller already
            // holds reflects the changes.
            currentAlert.setEnabled(enableCheckBox.isSelected());
            currentAlert.setAction(actionComboBox.getValue());
            currentAlert.setSymbol(symbol);
            currentAlert.setSoundSource(soundSourceComboBox.getValue());
            currentAlert.setTimeout(timeoutComboBox.getValue());
            currentAlert.setExpiration(selectedExpirationDateTime);
            currentAlert.setCondition(conditionComboBox.getValue());
            currentAlert.setValue(alertValue);
            currentAlert.setMaxIterations(maxIterationsSpinner.getValue());
            return currentAlert;
        } else {
            AlertEntry newAlert = new AlertEntry(
                enableCheckBox.isSelected(),
                actionComboBox.getValue(),
                symbol,
                soundSourceComboBox.getValue(),
                timeoutComboBox.getValue(),
                selectedExpirationDateTime,
                conditionComboBox.getValue(),
                alertValue,
                maxIterationsSpinner.getValue()
            );
            return newAlert;
        }
    }

    public String getSelectedSoundSource() {
        return soundSourceComboBox.getValue();
    }
}
