/*
 * A JavaFX dialog controller that lets the user pick a date-time range, either by hand with two
 * date pickers and hour/minute combo boxes, or with preset buttons. initialize fills the combos
 * and applies the last-month preset. Each preset handler writes its dates through setDateRange and
 * its times through setTimeRange. handleOK parses the combo strings into LocalDateTime bounds and
 * rejects missing dates or a reversed range with a warning; only then does it set confirmed and
 * close the window. After the dialog closes, the caller reads isConfirmed and then the two
 * getters.
 */
package com.zalronix.controller;

import java.net.URL;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.stage.Stage;

/**
 * Kontroler dla dialogu wyboru okresu czasu.
 */
public class CustomPeriodDialogController implements Initializable {
    
    @FXML private DatePicker fromDatePicker;
    @FXML private DatePicker toDatePicker;
    @FXML private ComboBox<String> fromHourCombo;
    @FXML private ComboBox<String> fromMinuteCombo;
    @FXML private ComboBox<String> toHourCombo;
    @FXML private ComboBox<String> toMinuteCombo;
    @FXML private Button okBtn;
    @FXML private Button cancelBtn;
    
    /**
     * Assigned in handleOK before the range check, so a rejected reversed range still leaves
     * values here; read these only when confirmed is true.
     */
    private LocalDateTime fromDateTime;
    private LocalDateTime toDateTime;
    private boolean confirmed = false;
    
    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        // The combos are filled first; the last-month preset below then overwrites the defaults
        // set there.
        initializeTimeComboBoxes();
        
        // Domyślnie ustaw ostatni miesiąc
        handleLastMonthPeriod();
        
        System.out.println("✅ CustomPeriodDialogController initialized");
    }
    
    private void initializeTimeComboBoxes() {
        // Godziny (00-23)
        for (int i = 0; i < 24; i++) {
            // The %02d pattern zero-pads, so 7 becomes "07", the same form the presets pass to
            // setTimeRange.
            String hour = String.format("%02d", i);
            fromHourCombo.getItems().add(hour);
            toHourCombo.getItems().add(hour);
        }
        
        // Minuty (00, 15, 30, 45)
        fromMinuteCombo.setItems(FXCollections.observableArrayList("00", "15", "30", "45"));
        // Only quarter hours are offered, so the latest end time is 23:45, which every preset uses
        // as the end of the day.
        toMinuteCombo.setItems(FXCollections.observableArrayList("00", "15", "30", "45"));
        
        // Ustaw domyślne wartości
        fromHourCombo.setValue("00");
        fromMinuteCombo.setValue("00");
        toHourCombo.setValue("23");
        toMinuteCombo.setValue("45");
    }
    
    @FXML
    private void handleTodayPeriod() {
        LocalDate today = LocalDate.now();
        setDateRange(today, today);
        setTimeRange("00", "00", "23", "45");
    }
    
    @FXML
    private void handleYesterdayPeriod() {
        LocalDate yesterday = LocalDate.now().minusDays(1);
        setDateRange(yesterday, yesterday);
        setTimeRange("00", "00", "23", "45");
    }
    
    @FXML
    private void handleThisWeekPeriod() {
        LocalDate today = LocalDate.now();
        // getValue is 1 for Monday through 7 for Sunday, so going back value-1 days lands on this
        // week's Monday; a Thursday (4) goes back 3 days.
        LocalDate monday = today.minusDays(today.getDayOfWeek().getValue() - 1);
        setDateRange(monday, today);
        setTimeRange("00", "00", "23", "45");
    }
    
    @FXML
    private void handleLastWeekPeriod() {
        LocalDate today = LocalDate.now();
        // Going back value+6 days reaches the Monday of the previous week: from a Thursday (4)
        // that is 10 days back, and lastSunday is six days after it.
        LocalDate lastMonday = today.minusDays(today.getDayOfWeek().getValue() + 6);
        LocalDate lastSunday = lastMonday.plusDays(6);
        setDateRange(lastMonday, lastSunday);
        setTimeRange("00", "00", "23", "45");
    }
    
    @FXML
    private void handleThisMonthPeriod() {
        LocalDate today = LocalDate.now();
        LocalDate firstOfThisMonth = today.withDayOfMonth(1);
        setDateRange(firstOfThisMonth, today);
        setTimeRange("00", "00", "23", "45");
    }
    
    @FXML
    private void handleLastMonthPeriod() {
        LocalDate today = LocalDate.now();
        LocalDate firstOfLastMonth = today.minusMonths(1).withDayOfMonth(1);
        // The day before the first of this month is the last day of the previous month, so 28, 29,
        // 30 or 31-day months need no special case.
        LocalDate lastOfLastMonth = today.withDayOfMonth(1).minusDays(1);
        setDateRange(firstOfLastMonth, lastOfLastMonth);
        setTimeRange("00", "00", "23", "45");
    }
    
    @FXML
    private void handleLast3MonthsPeriod() {
        LocalDate today = LocalDate.now();
        // minusMonths clamps to the last valid day, so the 31st of a month minus 3 months can land
        // on the 28th, 29th or 30th.
        LocalDate threeMonthsAgo = today.minusMonths(3);
        setDateRange(threeMonthsAgo, today);
        setTimeRange("00", "00", "23", "45");
    }
    
    @FXML
    private void handleThisYearPeriod() {
        LocalDate today = LocalDate.now();
        LocalDate firstOfYear = LocalDate.of(today.getYear(), 1, 1);
        setDateRange(firstOfYear, today);
        setTimeRange("00", "00", "23", "45");
    }
    
    @FXML
    private void handleAllTimePeriod() {
        LocalDate today = LocalDate.now();
        // "All time" is approximated as ten years back from today.
        LocalDate tenYearsAgo = today.minusYears(10);
        setDateRange(tenYearsAgo, today);
        setTimeRange("00", "00", "23", "45");
    }
    
    private void setDateRange(LocalDate from, LocalDate to) {
        fromDatePicker.setValue(from);
        toDatePicker.setValue(to);
    }
    
    private void setTimeRange(String fromHour, String fromMinute, String toHour, String toMinute) {
        fromHourCombo.setValue(fromHour);
        fromMinuteCombo.setValue(fromMinute);
        toHourCombo.setValue(toHour);
        toMinuteCombo.setValue(toMinute);
    }
    
    @FXML
    private void handleOK() {
        // A null combo value makes parseInt throw NumberFormatException; the catch shows it as an
        // error and leaves the dialog open.
        try {
            LocalDate fromDate = fromDatePicker.getValue();
            LocalDate toDate = toDatePicker.getValue();
            
            if (fromDate == null || toDate == null) {
                showAlert("Invalid Date", "Please select both From and To dates.");
                return;
            }
            
            // Utwórz LocalDateTime
            int fromHour = Integer.parseInt(fromHourCombo.getValue());
            int fromMinute = Integer.parseInt(fromMinuteCombo.getValue());
            int toHour = Integer.parseInt(toHourCombo.getValue());
            int toMinute = Integer.parseInt(toMinuteCombo.getValue());
            
            LocalTime fromTime = LocalTime.of(fromHour, fromMinute);
            LocalTime toTime = LocalTime.of(toHour, toMinute);
            
            fromDateTime = LocalDateTime.of(fromDate, fromTime);
            toDateTime = LocalDateTime.of(toDate, toTime);
            
            // Equal bounds are accepted; only a start strictly later than the end is rejected.
            if (fromDateTime.isAfter(toDateTime)) {
                showAlert("Invalid Range", "From date/time must be before To date/time.");
                return;
            }
            
            // This is the only place confirmed becomes true, after both checks pass.
            confirmed = true;
            closeDialog();
            
        } catch (Exception e) {
            showAlert("Error", "Invalid date or time selection: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    @FXML
    private void handleCancel() {
        confirmed = false;
        closeDialog();
    }
    
    private void closeDialog() {
        // The window is found through okBtn's scene, which also serves handleCancel because both
        // buttons sit in the same window.
        Stage stage = (Stage) okBtn.getScene().getWindow();
        stage.close();
    }
    
    private void showAlert(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.WARNING);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }
    
    // Gettery
    public LocalDateTime getFromDateTime() { return fromDateTime; }
    public LocalDateTime getToDateTime() { return toDateTime; }
    public boolean isConfirmed() { return confirmed; }
}
