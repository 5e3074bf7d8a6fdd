/*
 * Drives a date-range chooser: preset handlers fill the two date pickers and four hour/minute
 * combos, and OK validates them into a from/to LocalDateTime pair. initialize fills the time lists
 * and preselects today, 00:00 to 23:59. A successful OK sets confirmed and closes the stage, while
 * Cancel closes it with confirmed false. Callers read isConfirmed and the two getters after the
 * window closes.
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
     * Set only by a successful OK; until then both getters return null.
     */
    private LocalDateTime fromDateTime;
    private LocalDateTime toDateTime;
    /**
     * Stays false unless OK passed validation; closing the window by other means leaves it false.
     */
    private boolean confirmed = false;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        initializeTimeComboBoxes();
        // Runs after the lists are filled, so the default range is today from 00:00 to 23:59.
        handleTodayPeriod(); // Domyślnie zaznacz "Today"
        System.out.println("✅ CustomPeriodDialogController initialized");
    }

    /**
     * Inicjalizuje ComboBoxy z godzinami i minutami
     */
    private void initializeTimeComboBoxes() {
        // Godziny (00-23)
        for (int i = 0; i < 24; i++) {
            String hour = String.format("%02d", i);
            fromHourCombo.getItems().add(hour);
            toHourCombo.getItems().add(hour);
        }

        // Minuty co 15 minut (dla "To" dodatkowo 59)
        fromMinuteCombo.setItems(FXCollections.observableArrayList("00", "15", "30", "45"));
        // The To list adds 59 so a range can end at the last minute of an hour; From minutes stay
        // on quarter hours.
        toMinuteCombo.setItems(FXCollections.observableArrayList("00", "15", "30", "45", "59"));

        // Domyślne wartości
        fromHourCombo.setValue("00");
        fromMinuteCombo.setValue("00");
        toHourCombo.setValue("23");
        toMinuteCombo.setValue("59");
    }

    /**
     * Handler: Today
     */
    @FXML
    private void handleTodayPeriod() {
        LocalDate today = LocalDate.now();
        setDateRange(today, today);
        setTimeRange("00", "00", "23", "59");
    }

    /**
     * Handler: Yesterday
     */
    @FXML
    private void handleYesterdayPeriod() {
        LocalDate yesterday = LocalDate.now().minusDays(1);
        setDateRange(yesterday, yesterday);
        setTimeRange("00", "00", "23", "59");
    }

    /**
     * Handler: This Week (Monday - today)
     */
    @FXML
    private void handleThisWeekPeriod() {
        LocalDate today = LocalDate.now();
        // getValue is 1 for Monday through 7 for Sunday, so Thursday (4) steps back 3 days; the
        // range ends today, not on Sunday.
        LocalDate monday = today.minusDays(today.getDayOfWeek().getValue() - 1);
        LocalDate sunday = today;
        setDateRange(monday, sunday);
        setTimeRange("00", "00", "23", "59");
    }

    /**
     * Handler: Last Week
     */
    @FXML
    private void handleLastWeekPeriod() {
        LocalDate today = LocalDate.now();
        // Goes back to the previous week's Monday: on Wednesday (3) this subtracts 9 days, and
        // plus 6 gives that week's Sunday; on Monday it subtracts 7.
        LocalDate lastMonday = today.minusDays(today.getDayOfWeek().getValue() + 6);
        LocalDate lastSunday = lastMonday.plusDays(6);
        setDateRange(lastMonday, lastSunday);
        setTimeRange("00", "00", "23", "59");
    }

    /**
     * Handler: This Month
     */
    @FXML
    private void handleThisMonthPeriod() {
        LocalDate today = LocalDate.now();
        LocalDate firstDay = today.withDayOfMonth(1);
        LocalDate lastDay = today;
        setDateRange(firstDay, lastDay);
        setTimeRange("00", "00", "23", "59");
    }

    /**
     * Handler: Last Month
     */
    @FXML
    private void handleLastMonthPeriod() {
        LocalDate today = LocalDate.now();
        LocalDate lastMonthFirst = today.minusMonths(1).withDayOfMonth(1);
        // The day before the 1st of this month is the last day of the previous month, whatever its
        // length.
        LocalDate lastMonthLast = today.withDayOfMonth(1).minusDays(1);
        setDateRange(lastMonthFirst, lastMonthLast);
        setTimeRange("00", "00", "23", "59");
    }

    /**
     * Handler: Last 3 Months
     */
    @FXML
    private void handleLast3MonthsPeriod() {
        LocalDate today = LocalDate.now();
        // minusMonths clamps to a valid day, so from the 31st of May the start is the last day of
        // February.
        LocalDate threeMonthsAgo = today.minusMonths(3);
        setDateRange(threeMonthsAgo, today);
        setTimeRange("00", "00", "23", "59");
    }

    /**
     * Handler: This Year
     */
    @FXML
    private void handleThisYearPeriod() {
        LocalDate today = LocalDate.now();
        LocalDate firstDayOfYear = LocalDate.of(today.getYear(), 1, 1);
        setDateRange(firstDayOfYear, today);
        setTimeRange("00", "00", "23", "59");
    }

    /**
     * Handler: All Time
     */
    @FXML
    private void handleAllTimePeriod() {
        LocalDate today = LocalDate.now();
        // Goes back ten years from today.
        LocalDate fiveYearsAgo = today.minusYears(10); // Zakres 10 lat wstecz
        setDateRange(fiveYearsAgo, today);
        setTimeRange("00", "00", "23", "59");
    }

    /**
     * Ustawia zakres dat
     */
    private void setDateRange(LocalDate from, LocalDate to) {
        fromDatePicker.setValue(from);
        toDatePicker.setValue(to);
    }

    /**
     * Ustawia zakres czasu
     */
    private void setTimeRange(String fromHour, String fromMinute, String toHour, String toMinute) {
        fromHourCombo.setValue(fromHour);
        fromMinuteCombo.setValue(fromMinute);
        toHourCombo.setValue(toHour);
        toMinuteCombo.setValue(toMinute);
    }

    /**
     * Handler: OK button
     */
    @FXML
    private void handleOK() {
        try {
            LocalDate fromDate = fromDatePicker.getValue();
            LocalDate toDate = toDatePicker.getValue();

            if (fromDate == null || toDate == null) {
                showAlert("Invalid Date", "Please select both From and To dates.");
                return;
            }

            // A null combo value makes parseInt throw, and the catch below reports it in an error
            // alert while the dialog stays open.
            int fromHour = Integer.parseInt(fromHourCombo.getValue());
            int fromMinute = Integer.parseInt(fromMinuteCombo.getValue());
            int toHour = Integer.parseInt(toHourCombo.getValue());
            int toMinute = Integer.parseInt(toMinuteCombo.getValue());

            fromDateTime = LocalDateTime.of(fromDate, LocalTime.of(fromHour, fromMinute));
            // The end gets 59 seconds and 999,999,999 nanoseconds so the whole end minute is
            // included, e.g. 23:59 becomes 23:59:59.999999999.
            toDateTime = LocalDateTime.of(toDate, LocalTime.of(toHour, toMinute, 59, 999_999_999));

            // Equal start and end pass; only a start after the end is rejected, leaving the dialog
            // open for correction.
            if (fromDateTime.isAfter(toDateTime)) {
                showAlert("Invalid Range", "From date/time must be before To date/time.");
                return;
            }

            confirmed = true;
            closeDialog();

        } catch (Exception e) {
            showAlert("Error", "Invalid date or time selection: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Handler: Cancel button
     */
    @FXML
    private void handleCancel() {
        confirmed = false;
        closeDialog();
    }

    /**
     * Zamyka dialog
     */
    private void closeDialog() {
        // The stage is found through okBtn, so this needs okBtn to be in the shown scene even when
        // Cancel triggers it.
        Stage stage = (Stage) okBtn.getScene().getWindow();
        stage.close();
    }

    /**
     * Pokazuje alert
     */
    private void showAlert(String title, String message) {
        // Blocks until dismissed; the range dialog stays open afterwards.
        Alert alert = new Alert(Alert.AlertType.WARNING);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }

    /**
     * Gettery
     */
    public LocalDateTime getFromDateTime() {
        return fromDateTime;
    }

    public LocalDateTime getToDateTime() {
        return toDateTime;
    }

    public boolean isConfirmed() {
        return confirmed;
    }
}
