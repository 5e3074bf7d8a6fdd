/*
 * Backs the alert editor form: initialize fills the choice lists, builds the two spinners and sets
 * a default expiration one week ahead, then the caller supplies symbols through
 * setAvailableSymbols and an existing alert, or null, through setAlertEntry. Whenever the symbol
 * or condition changes, the current bid or ask is pulled from the MarketWatchAreaController
 * singleton into the value spinner. The expiration lives in selectedExpirationDateTime, which the
 * picker popup replaces and updateExpirationDisplayField renders. getAlertEntryFromFields reads
 * everything back, either writing into the alert given earlier or building a new AlertEntry when
 * none was given.
 */
package com.zalronix.controller;

import com.zalronix.model.AlertEntry;

import java.net.URL;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Optional;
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

public class AlertEditorDialogController implements Initializable {

    @FXML private CheckBox enableCheckBox;
    @FXML private ComboBox<String> actionComboBox;
    @FXML private ComboBox<String> symbolComboBox;
    @FXML private ComboBox<String> soundSourceComboBox;
    @FXML private ComboBox<String> timeoutComboBox;
    
    /**
     * Only shows the formatted expiration; the value actually saved is selectedExpirationDateTime,
     * so writing to this field directly has no effect on the result.
     */
    @FXML private TextField expirationDisplayField;
    @FXML private Button expirationPickerButton;
    
    @FXML private ComboBox<String> conditionComboBox;
    @FXML private Spinner<Double> valueSpinner;
    @FXML private Spinner<Integer> maxIterationsSpinner;

    /**
     * Null means the dialog is creating a new alert; non-null means getAlertEntryFromFields edits
     * and returns this same object.
     */
    private AlertEntry currentAlert;
    /**
     * Always whole minutes when set here, because both the default and the picker drop seconds and
     * nanoseconds.
     */
    private LocalDateTime selectedExpirationDateTime;
    /**
     * Looked up again on demand in updateValueFromMarketWatch if it was still null when initialize
     * ran.
     */
    private MarketWatchAreaController marketWatchController;

    /**
     * Four-digit year, dot-separated date and a 24-hour clock to the minute, matching the minute
     * precision of the picker.
     */
    private static final DateTimeFormatter EXPIRATION_FORMATTER =
            DateTimeFormatter.ofPattern("yyyy.MM.dd HH:mm");

    /**
     * The order matters: setupSpinners must create the value factory before the combo handlers are
     * installed, because those handlers write through valueSpinner.getValueFactory(). Installing
     * the handlers after populateComboBoxes also keeps the default condition selection from
     * triggering a price lookup.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {

        // Get reference to Market Watch Controller
        marketWatchController = MarketWatchAreaController.getInstance();

        populateComboBoxes();
        setupSpinners();

        // Guarded so a layout without the picker button still loads; the popup then can never
        // open, since it needs this button's window as its owner.
        if (expirationPickerButton != null) {
            expirationPickerButton.setOnAction(event -> openDateTimePickerPopup());
        }
        
        // ═══════════════════════════════════════════════════════════════
        // Symbol listener - auto-update Value from Market Watch
        // ═══════════════════════════════════════════════════════════════
        symbolComboBox.setOnAction(event -> {
            // Every symbol change re-reads the quote, which overwrites whatever value the user had
            // typed.
            updateValueFromMarketWatch();
        });
        
        // Condition listener - auto-update Value (BID vs ASK)
        conditionComboBox.setOnAction(event -> {
            // Switching between a Bid and an Ask condition swaps the spinner to the other side of
            // the quote for the same symbol.
            updateValueFromMarketWatch();
        });

        // Ustaw domyślną datę wygaśnięcia (1 tydzień od teraz)
        selectedExpirationDateTime = LocalDateTime.now().plusWeeks(1).withSecond(0).withNano(0);
        updateExpirationDisplayField();
    }
    
    // ═══════════════════════════════════════════════════════════════════════
    // AUTO-UPDATE VALUE FROM MARKET WATCH
    // ═══════════════════════════════════════════════════════════════════════
    /**
     * Automatically fills Value spinner with current price from Market Watch.
     * - Bid < / Bid > → uses BID price
     * - Ask < / Ask > → uses ASK price
     * - other conditions (e.g. Time ==) → uses BID price
     */
    private void updateValueFromMarketWatch() {
        // Both values come from the combos at call time, so this method works the same whether a
        // handler or setAvailableSymbols triggers it.
        String selectedSymbol = symbolComboBox.getValue();
        String selectedCondition = conditionComboBox.getValue();
        
        // Returns quietly before any symbols are loaded, for example during initialize, when the
        // symbol list is still empty.
        if (selectedSymbol == null || selectedSymbol.isEmpty() || selectedCondition == null) {
            return;
        }
        
        try {
            if (marketWatchController == null) {
                marketWatchController = MarketWatchAreaController.getInstance();
            }
            
            if (marketWatchController != null) {
                // Index 0 is read as bid and index 1 as ask; an array shorter than two elements is
                // treated as no quote.
                double[] prices = marketWatchController.getPricesForSymbol(selectedSymbol);
                if (prices == null || prices.length < 2) {
                    System.err.println("⚠️ [V30] No prices available for " + selectedSymbol);
                    return;
                }
                double bidPrice = prices[0];
                double askPrice = prices[1];
                
                double priceToUse;
                
                // Choose price based on condition
                String conditionLower = selectedCondition.toLowerCase();
                if (conditionLower.contains("bid")) {
                    priceToUse = bidPrice;
                    System.out.println("📊 [V30] Using BID price for " + selectedSymbol + ": " + priceToUse);
                } else if (conditionLower.contains("ask")) {
                    priceToUse = askPrice;
                    System.out.println("📊 [V30] Using ASK price for " + selectedSymbol + ": " + priceToUse);
                } else {
                    // Default to BID
                    priceToUse = bidPrice;
                    System.out.println("📊 [V30] Using default (BID) price for " + selectedSymbol + ": " + priceToUse);
                }
                
                // A zero or negative price, such as a symbol with no quote yet, leaves the spinner
                // as it was.
                if (priceToUse > 0) {
                    // Set the value in spinner
                    valueSpinner.getValueFactory().setValue(priceToUse);
                    
                    // Format display
                    String formattedPrice = formatPrice(priceToUse, selectedSymbol);
                    // Replaces the converter's magnitude-based text with symbol-based precision;
                    // for a symbol containing XAU at 2345.6 the editor shows "2345.60" instead of
                    // the converter's "2345.600".
                    valueSpinner.getEditor().setText(formattedPrice);
                }
            } else {
                System.err.println("⚠️ [V30] MarketWatchController not available");
            }
            
        } catch (Exception e) {
            System.err.println("❌ [V30] Error getting price from MarketWatch: " + e.getMessage());
        }
    }
    
    /**
     * Decimal places are chosen by the first substring that matches, tested in order, with JPY
     * first; a null or unmatched symbol gets five decimals, so 1.0853 becomes "1.08530".
     */
    private String formatPrice(double price, String symbol) {
        if (symbol == null) {
            return String.format("%.5f", price);
        }
        
        String symbolUpper = symbol.toUpperCase();
        
        if (symbolUpper.contains("JPY")) {
            return String.format("%.3f", price);
        } else if (symbolUpper.contains("XAU") || symbolUpper.contains("GOLD")) {
            return String.format("%.2f", price);
        } else if (symbolUpper.contains("US30") || symbolUpper.contains("DJ30")) {
            return String.format("%.2f", price);
        } else if (symbolUpper.contains("NAS") || symbolUpper.contains("SPX")) {
            return String.format("%.2f", price);
        } else if (symbolUpper.contains("BTC") || symbolUpper.contains("ETH")) {
            return String.format("%.2f", price);
        } else {
            return String.format("%.5f", price);
        }
    }

    /**
     * The symbol list starts empty and is filled only by setAvailableSymbols; every other combo
     * gets fixed choices and a preselected default.
     */
    private void populateComboBoxes() {
        actionComboBox.setItems(FXCollections.observableArrayList("Sound", "Notification"));
        actionComboBox.setValue("Sound");
        
        symbolComboBox.setItems(FXCollections.observableArrayList());

        soundSourceComboBox.setItems(FXCollections.observableArrayList(
                "alert.wav", "alert2.wav", "connect.wav", "disconnect.wav"
        ));
        // Ustaw domyślną wartość tylko, jeśli lista nie jest pusta
        if (!soundSourceComboBox.getItems().isEmpty()) {
            soundSourceComboBox.setValue(soundSourceComboBox.getItems().get(0));
        }

        timeoutComboBox.setItems(FXCollections.observableArrayList("10 sec", "30 sec", "1 min", "5 min"));
        timeoutComboBox.setValue("10 sec");

        // --- INTELIGENTNE CONDITIONS ---
        conditionComboBox.setItems(FXCollections.observableArrayList(
                "Bid <", "Bid >", "Ask <", "Ask >", "Time ==")
        );
        conditionComboBox.setValue("Bid <");
    }

    /**
     * Only preselects the first symbol when no alert has been loaded, so calling setAlertEntry
     * first keeps that alert's symbol from being replaced here.
     */
    public void setAvailableSymbols(List<String> symbols) {
        if (symbols != null && !symbols.isEmpty()) {
            symbolComboBox.setItems(FXCollections.observableArrayList(symbols));
            if (currentAlert == null && !symbols.isEmpty()) {
                // Setting the value fires the symbol handler, and the queued call below refreshes
                // the price once more on a later pass of the FX thread.
                symbolComboBox.setValue(symbols.get(0));
                // Trigger price update after symbol is set
                Platform.runLater(() -> updateValueFromMarketWatch());
            }
            System.out.println("✅ AlertEditorDialog: Loaded " + symbols.size() + " symbols from Market Watch");
        } else {
            // A null or empty list leaves the dialog with no selectable symbol, so
            // getAlertEntryFromFields will fail validation unless a symbol is already set.
            System.err.println("⚠️ AlertEditorDialog: No symbols available!");
            symbolComboBox.setItems(FXCollections.observableArrayList());
        }
    }

    // --- Inteligentna konfiguracja Spinnerów (Value + Step) ---
    private void setupSpinners() {

        // --- INTELIGENTNA ZMIANA KROKU (STEP) ---
        // Ta metoda (calculateStep) musi być zaimplementowana w DoubleSpinnerValueFactory
        SpinnerValueFactory.DoubleSpinnerValueFactory valueFactory =
                new SpinnerValueFactory.DoubleSpinnerValueFactory(0, 1000000, 0, 0.00001) {

                    @Override
                    public void decrement(int steps) {
                        // Floored at zero: at 0.00003, five steps down would give -0.00002, so the
                        // value becomes 0.
                        double currentValue = getValue();
                        double step = calculateStep(currentValue);
                        setValue(Math.max(0, currentValue - (step * steps))); // Zapobiegaj ujemnym
                    }

                    @Override
                    public void increment(int steps) {
                        // No cap is applied here, so the step size alone decides how far each
                        // arrow press moves, e.g. 1500 plus one step gives 1500.1.
                        double currentValue = getValue();
                        double step = calculateStep(currentValue);
                        setValue(currentValue + (step * steps));
                    }

                    // Logika inteligentnego kroku
                    private double calculateStep(double value) {
                        // The step is taken from the value before the change, so 10000 steps down
                        // by 1 to 9999, and the next press then uses 0.1. Likewise 150.5 uses
                        // 0.01, and 5 uses 0.00001.
                        if (value >= 10000) return 1;
                        if (value >= 1000) return 0.1;
                        if (value >= 100) return 0.01;
                        if (value >= 10) return 0.001;
                        return 0.00001;
                    }
                };

        valueSpinner.setValueFactory(valueFactory);
        valueSpinner.setEditable(true);

        // --- INTELIGENTNE FORMATOWANIE WYŚWIETLANIA ---
        valueFactory.setConverter(new javafx.util.StringConverter<Double>() {
            // Decimal places depend on magnitude: 12345.678 gives "12345.68", 150.5 gives
            // "150.500", and 1.08 gives "1.08000"; a null value shows as zero with five decimals.
            @Override
            public String toString(Double value) {
                if (value == null) {
                    return "0.00000";
                }
                
                // Formatuj w zależności od wielkości wartości
                if (value >= 10000) {
                    // 2 miejsca po przecinku
                    return String.format("%.2f", value);
                } else if (value >= 100) {
                    // 3 miejsca po przecinku
                    return String.format("%.3f", value);
                } else {
                    // 5 miejsc po przecinku
                    return String.format("%.5f", value);
                }
            }

            // Accepts a comma as the decimal separator, so "1,2345" parses as 1.2345; blank or
            // unparsable text becomes 0.0 instead of throwing.
            @Override
            public Double fromString(String string) {
                if (string == null || string.isEmpty()) {
                    return 0.0;
                }
                try {
                    // Akceptuj przecinek jako separator dziesiętny
                    return Double.parseDouble(string.replace(",", "."));
                } catch (NumberFormatException e) {
                    return 0.0;
                }
            }
        });

        // --- Listener Klawiatury (ENTER) ---
        valueSpinner.getEditor().setOnAction(event -> {
            try {
                String text = valueSpinner.getEditor().getText().replace(",", ".");
                Double value = Double.parseDouble(text);
                valueSpinner.getValueFactory().setValue(value);
            } catch (NumberFormatException e) {
                valueSpinner.getEditor().setText(valueFactory.getConverter().toString(valueSpinner.getValue()));
            }
        });

        // --- Listener Klawiatury (Tracenie ostrości) ---
        valueSpinner.focusedProperty().addListener((obs, oldVal, newVal) -> {
            if (!newVal) { // newVal == false oznacza utratę ostrości
                try {
                    String text = valueSpinner.getEditor().getText().replace(",", ".");
                    Double value = Double.parseDouble(text);
                    valueSpinner.getValueFactory().setValue(value);
                } catch (NumberFormatException e) {
                    valueSpinner.getEditor().setText(valueFactory.getConverter().toString(valueSpinner.getValue()));
                }
            }
        });

        // Konfiguracja Max Iterations Spinnera
        SpinnerValueFactory.IntegerSpinnerValueFactory maxIterationsFactory =
                new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 10000, 1000, 1);
        maxIterationsSpinner.setValueFactory(maxIterationsFactory);
        maxIterationsSpinner.setEditable(true);

        // Listener Klawiatury dla Max Iterations
        maxIterationsSpinner.getEditor().setOnAction(event -> {
            try {
                String text = maxIterationsSpinner.getEditor().getText();
                int value = Integer.parseInt(text);
                // Typed values are clamped into range, so 25000 becomes 10000 and 0 or negatives
                // become 1; non-numeric text is reset to the current value.
                maxIterationsSpinner.getValueFactory().setValue(Math.max(1, Math.min(10000, value)));
            } catch (NumberFormatException e) {
                maxIterationsSpinner.getEditor().setText(String.valueOf(maxIterationsSpinner.getValue()));
            }
        });
    }

    /**
     * Opens a modal date and time chooser and commits its result only on OK with a date chosen;
     * Cancel, or OK with the date cleared, leaves the current expiration and display unchanged.
     */
    private void openDateTimePickerPopup() {
        Dialog<LocalDateTime> dialog = new Dialog<>();
        dialog.setTitle("Select Expiration Date and Time");
        dialog.setHeaderText("Choose the expiration date and time for the alert.");

        // Requires the button to already be in a shown scene, because the popup is owned by that
        // button's window.
        dialog.initOwner(expirationPickerButton.getScene().getWindow());
        dialog.initModality(Modality.APPLICATION_MODAL);

        DialogPane dialogPane = dialog.getDialogPane();
        dialogPane.getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        DatePicker datePicker = new DatePicker();

        // Dodajemy Spinnery dla Czasu (H:mm)
        Spinner<Integer> hourSpinner = new Spinner<>(0, 23, selectedExpirationDateTime != null ? selectedExpirationDateTime.getHour() : LocalTime.now().getHour());
        Spinner<Integer> minuteSpinner = new Spinner<>(0, 59, selectedExpirationDateTime != null ? selectedExpirationDateTime.getMinute() : LocalTime.now().getMinute());

        hourSpinner.setPrefWidth(60);
        minuteSpinner.setPrefWidth(60);

        // Ustaw datę
        if (selectedExpirationDateTime != null) {
            datePicker.setValue(selectedExpirationDateTime.toLocalDate());
        } else {
            datePicker.setValue(LocalDate.now().plusWeeks(1));
        }

        GridPane grid = new GridPane();
        grid.setHgap(10); // Horizontal gap
        grid.setVgap(10); // Vertical gap
        grid.setPadding(new Insets(20, 10, 10, 10));

        grid.add(new Label("Date:"), 0, 0);
        grid.add(datePicker, 1, 0);

        grid.add(new Label("Time (HH:mm):"), 0, 1);

        HBox timeBox = new HBox(5, hourSpinner, new Label(":"), minuteSpinner);
        grid.add(timeBox, 1, 1);

        dialogPane.setContent(grid);

        // Returning null for Cancel or a missing date makes showAndWait yield an empty Optional,
        // so the ifPresent below does nothing; the result always has zero seconds.
        dialog.setResultConverter(dialogButton -> {
            if (dialogButton == ButtonType.OK) {
                LocalDate ld = datePicker.getValue();
                if (ld == null) {
                    return null;
                }
                int hour = hourSpinner.getValue();
                int minute = minuteSpinner.getValue();
                return LocalDateTime.of(ld, java.time.LocalTime.of(hour, minute));
            }
            return null;
        });

        Optional<LocalDateTime> result = dialog.showAndWait();
        result.ifPresent(ldt -> {
            this.selectedExpirationDateTime = ldt;
            updateExpirationDisplayField();
        });
    }

    /**
     * A null expiration is shown as "None", which can happen when a loaded alert has no
     * expiration.
     */
    private void updateExpirationDisplayField() {
        if (selectedExpirationDateTime != null) {
            expirationDisplayField.setText(selectedExpirationDateTime.format(EXPIRATION_FORMATTER));
        } else {
            expirationDisplayField.setText("None");
        }
    }

    /**
     * With an alert, this loads its fields and switches getAlertEntryFromFields into edit mode;
     * with null, it restores the defaults but deliberately keeps the current symbol.
     */
    public void setAlertEntry(AlertEntry alert) {
        this.currentAlert = alert;
        if (alert != null) {
            enableCheckBox.setSelected(alert.isEnabled());
            actionComboBox.setValue(alert.getAction());
            // Setting the symbol and then the condition each fire their handlers, which overwrite
            // the value spinner with a live price.
            symbolComboBox.setValue(alert.getSymbol());
            soundSourceComboBox.setValue(alert.getSoundSource());
            timeoutComboBox.setValue(alert.getTimeout());
            
            selectedExpirationDateTime = alert.getExpiration();
            updateExpirationDisplayField();
            
            conditionComboBox.setValue(alert.getCondition());
            
            try {
                // Parsowanie stringa (który może mieć 5 miejsc) do double
                valueSpinner.getValueFactory().setValue(Double.parseDouble(alert.getValue().replace(",", ".")));
            } catch (NumberFormatException e) {
                valueSpinner.getValueFactory().setValue(0.0);
            }
            
            maxIterationsSpinner.getValueFactory().setValue(alert.getMaxIterations());
            
        } else {
            // Reset to defaults
            enableCheckBox.setSelected(true);
            if (!actionComboBox.getItems().isEmpty()) {
                actionComboBox.getSelectionModel().selectFirst();
            }
            // Nie resetuj symbolComboBox
            if (!soundSourceComboBox.getItems().isEmpty()) {
                 soundSourceComboBox.getSelectionModel().selectFirst();
            }
            if (!timeoutComboBox.getItems().isEmpty()) {
                timeoutComboBox.getSelectionModel().selectFirst();
            }
            
            // Recomputed from the current clock on each reset, not reused from initialize.
            selectedExpirationDateTime = LocalDateTime.now().plusWeeks(1).withSecond(0).withNano(0);
            updateExpirationDisplayField();
            
            if (!conditionComboBox.getItems().isEmpty()) {
                 conditionComboBox.getSelectionModel().selectFirst();
            }
            
            valueSpinner.getValueFactory().setValue(0.0); // Start from 0.0
            maxIterationsSpinner.getValueFactory().setValue(1000);
        }
    }

    /**
     * Returns null when the symbol or condition is empty or the value is missing, so callers must
     * check for null before saving.
     */
    public AlertEntry getAlertEntryFromFields() {
        // Walidacja
        if (symbolComboBox.getValue() == null || symbolComboBox.getValue().isEmpty() ||
            conditionComboBox.getValue() == null || conditionComboBox.getValue().isEmpty() ||
            valueSpinner.getValue() == null) 
        {
             System.err.println("❌ Validation failed in AlertEditor - missing required fields");
             return null;
        }
        
        String symbol = symbolComboBox.getValue();
        
        // --- POBIERANIE WARTOŚCI ---
        // Formatujemy double ze Spinnera na string (5 miejsc po przecinku)
        String valueStr = String.format("%.5f", valueSpinner.getValue());
        
        // Edits the loaded object in place and returns that same instance, so any collection
        // already holding it sees the changes without being replaced.
        if (currentAlert != null) {
            currentAlert.setEnabled(enableCheckBox.isSelected());
            currentAlert.setAction(actionComboBox.getValue());
            currentAlert.setSymbol(symbol);
            currentAlert.setSoundSource(soundSourceComboBox.getValue());
            currentAlert.setTimeout(timeoutComboBox.getValue());
            currentAlert.setExpiration(selectedExpirationDateTime);
            currentAlert.setCondition(conditionComboBox.getValue());
            currentAlert.setValue(valueStr);
            currentAlert.setMaxIterations(maxIterationsSpinner.getValue());
            return currentAlert;
        } else {
            return new AlertEntry(
                    enableCheckBox.isSelected(),
                    actionComboBox.getValue(),
                    symbol,
                    soundSourceComboBox.getValue(),
                    timeoutComboBox.getValue(),
                    selectedExpirationDateTime,
                    conditionComboBox.getValue(),
                    valueStr,
                    maxIterationsSpinner.getValue()
            );
        }
    }
    
    /**
     * Reads the combo directly, so it reflects the current selection even before
     * getAlertEntryFromFields is called.
     */
    public String getSelectedSoundSource() {
        return soundSourceComboBox.getValue();
    }
}
