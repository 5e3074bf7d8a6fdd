/*
 * A dialog controller that exports the account's closed trades for a chosen period to a CSV or
 * Excel file. The period combo's listener shows the date pickers only for "Custom Period" and
 * fills them for the presets. handleExport validates the input, asks for a file, and hands it to
 * the writer for the chosen format; both writers build their rows with getTradingHistoryData.
 * exportFailed is cleared before writing and set by a writer on IOException, so the success alert
 * and the close are skipped. exportResult is left for the caller; setDialogStage must run before
 * export or cancel, since both close dialogStage.
 */
package com.zalronix.controller;

import com.zalronix.model.Trade;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExportDataController implements Initializable {

    @FXML private ComboBox<String> timePeriodComboBox;
    @FXML private DatePicker fromDate;
    @FXML private DatePicker toDate;
    @FXML private Label fromDateLabel;
    @FXML private Label toDateLabel;
    @FXML private RadioButton csvFormatRadio;
    @FXML private RadioButton excelFormatRadio;
    @FXML private ToggleGroup exportFormatToggleGroup;

    /**
     * Set by setDialogStage; it owns the file chooser and is closed on success or cancel.
     */
    private Stage dialogStage;
    /**
     * Null until the user cancels, closes the window or exports successfully; a failed export or
     * failed validation leaves it unchanged.
     */
    private String exportResult;
    /**
     * Written by both writers and read by handleExport right after the write, so it must be
     * cleared before each attempt.
     */
    private boolean exportFailed;

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        timePeriodComboBox.setItems(FXCollections.observableArrayList(
            "Full History",
            "Last Year",
            "Last 30 Days",
            "Last Week",
            "Last Day",
            "Custom Period"
        ));
        // The first item is selected before the listener is attached, so the listener does not
        // fire for it; the explicit calls below apply the initial state instead.
        timePeriodComboBox.getSelectionModel().selectFirst();
        
        // Domyślnie ustaw daty
        toDate.setValue(LocalDate.now());
        // These defaults are immediately replaced by setDatesBasedOnPeriod for "Full History".
        fromDate.setValue(LocalDate.now().minusYears(1));

        // Dodaj listener do ComboBox
        timePeriodComboBox.getSelectionModel().selectedItemProperty().addListener((obs, oldVal, newVal) -> {
            updateDatePickersVisibility(newVal);
            setDatesBasedOnPeriod(newVal);
        });
        
        // Ustaw początkowy stan wyświetlania
        updateDatePickersVisibility(timePeriodComboBox.getSelectionModel().getSelectedItem());
        setDatesBasedOnPeriod(timePeriodComboBox.getSelectionModel().getSelectedItem());
    }

    public void setDialogStage(Stage dialogStage) {
        this.dialogStage = dialogStage;
        // Closing through the window frame records CANCEL, just as the Cancel button does.
        this.dialogStage.setOnCloseRequest(e -> {
            exportResult = "CANCEL";
            dialogStage.close();
        });
    }

    private void updateDatePickersVisibility(String period) {
        // setManaged(false) alongside setVisible(false) removes the nodes from layout, so hidden
        // pickers take no space.
        boolean isCustom = "Custom Period".equals(period);
        fromDate.setVisible(isCustom);
        fromDate.setManaged(isCustom);
        fromDateLabel.setVisible(isCustom);
        fromDateLabel.setManaged(isCustom);
        toDate.setVisible(isCustom);
        toDate.setManaged(isCustom);
        toDateLabel.setVisible(isCustom);
        toDateLabel.setManaged(isCustom);
        // The window fits its content again, so the buttons stay in sight in both states.
        if (dialogStage != null) dialogStage.sizeToScene();
    }

    private void setDatesBasedOnPeriod(String period) {
        LocalDate today = LocalDate.now();
        switch (period) {
            case "Full History":
                fromDate.setValue(LocalDate.of(2000, 1, 1)); // Arbitralna wczesna data
                toDate.setValue(today);
                break;
            case "Last Year":
                fromDate.setValue(today.minusYears(1));
                toDate.setValue(today);
                break;
            case "Last 30 Days":
                // Every preset counts back from today and includes today; because
                // getTradingHistoryData keeps both ends, "Last 30 Days" spans 31 calendar days.
                fromDate.setValue(today.minusDays(30));
                toDate.setValue(today);
                break;
            case "Last Week":
                fromDate.setValue(today.minusWeeks(1));
                toDate.setValue(today);
                break;
            case "Last Day":
                fromDate.setValue(today.minusDays(1));
                toDate.setValue(today);
                break;
            // The pickers keep whatever the previous preset set, so switching to custom starts
            // from that preset's range.
            case "Custom Period":
                // User can select dates manually, don't change them here.
                break;
        }
    }

    @FXML
    private void handleExport(ActionEvent event) {
        if (isValidInput()) {
            FileChooser fileChooser = new FileChooser();
            fileChooser.setTitle("Save Trading History");

            // The format is chosen by the selected radio button's label: only text exactly equal
            // to "CSV" gives CSV, and any other label goes to Excel.
            String selectedFormat = ((RadioButton) exportFormatToggleGroup.getSelectedToggle()).getText();
            String defaultExtension;
            String defaultFileName;
            if ("CSV".equals(selectedFormat)) {
                defaultExtension = "*.csv";
                // BASIC_ISO_DATE formats the date as yyyyMMdd with no separators, which goes into
                // the suggested file name.
                defaultFileName = "trading_history_" + LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE) + ".csv";
                fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("CSV Files (*.csv)", defaultExtension));
            } else { // Excel
                defaultExtension = "*.xlsx";
                defaultFileName = "trading_history_" + LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE) + ".xlsx";
                fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Excel Files (*.xlsx)", defaultExtension));
            }
            fileChooser.setInitialFileName(defaultFileName);

            // Null when the user dismisses the chooser; that is recorded as CANCEL, but the export
            // dialog stays open.
            File file = fileChooser.showSaveDialog(dialogStage);

            if (file != null) {
                // Read even for presets, since setDatesBasedOnPeriod keeps the hidden pickers in
                // sync with the chosen period.
                LocalDate periodStartDate = fromDate.getValue();
                LocalDate periodEndDate = toDate.getValue();

                exportFailed = false;
                if ("CSV".equals(selectedFormat)) {
                    exportDataToCsv(file, periodStartDate, periodEndDate);
                } else { // Excel
                    exportDataToExcel(file, periodStartDate, periodEndDate);
                }
                // The writer has already shown its error, so returning leaves the dialog open for
                // another try with exportResult unchanged.
                if (exportFailed) {
                    return;
                }

                exportResult = "SUCCESS";
                showAlert(Alert.AlertType.INFORMATION, "Export Successful", "Trading history exported", "Data has been successfully exported to: " + file.getAbsolutePath());
                dialogStage.close();
            } else {
                exportResult = "CANCEL";
            }
        }
    }

    @FXML
    private void handleCancel(ActionEvent event) {
        exportResult = "CANCEL";
        dialogStage.close();
    }

    private boolean isValidInput() {
        // Only the custom period is checked, because the presets always fill both pickers with an
        // ordered range.
        if ("Custom Period".equals(timePeriodComboBox.getSelectionModel().getSelectedItem())) {
            if (fromDate.getValue() == null || toDate.getValue() == null) {
                showAlert(Alert.AlertType.ERROR, "Input Error", "Missing Dates", "Please select both 'From Date' and 'To Date' for custom period.");
                return false;
            }
            if (fromDate.getValue().isAfter(toDate.getValue())) {
                showAlert(Alert.AlertType.ERROR, "Input Error", "Invalid Date Range", "'From Date' cannot be after 'To Date'.");
                return false;
            }
        }
        return true;
    }

    private List<List<String>> getTradingHistoryData(LocalDate startDate, LocalDate endDate) {
        List<List<String>> data = new ArrayList<>();
        // This column order fixes the indexes the summary loop reads, so adding or reordering
        // columns means updating those indexes.
        data.add(List.of("Date", "Symbol", "Type", "Volume", "Open Price", "Close Price", "Stop Loss", "Take Profit", "Status", "Profit/Loss", "Comment")); // Headers

        // The account's closed trades (the History tab's list) whose close date is in the period,
        // both ends included. A pending order that was deleted counts as cancelled.
        BottomTabsAreaController tabs = BottomTabsAreaController.getInstance();
        if (tabs != null) {
            for (Trade t : tabs.getClosedTradesList()) {
                // Trades with no close time are skipped, as are those outside the period.
                LocalDate closed = t.getCloseTime() != null ? t.getCloseTime().toLocalDate() : null;
                if (closed == null || closed.isBefore(startDate) || closed.isAfter(endDate)) continue;
                // Builds a format string from the symbol's digits, so 5 gives "%.5f" and a
                // negative value is clamped to "%.0f".
                String price = "%." + Math.max(t.getDigits(), 0) + "f";
                // Locale.ROOT always uses a dot as the decimal separator, so the parseDouble calls
                // below can read these values back. A pending row gets an empty close price and
                // the status "Cancelled", and a stop loss or take profit of zero or below is left
                // empty.
                data.add(List.of(
                    closed.toString(), t.getSymbol(), t.getType(), String.format(Locale.ROOT, "%.2f", t.getVolume()),
                    String.format(Locale.ROOT, price, t.getOpenPrice()),
                    t.isPending() ? "" : String.format(Locale.ROOT, price, t.getClosePrice()),
                    t.getSl() > 0 ? String.format(Locale.ROOT, price, t.getSl()) : "",
                    t.getTp() > 0 ? String.format(Locale.ROOT, price, t.getTp()) : "",
                    t.isPending() ? "Cancelled" : "Executed",
                    String.format(Locale.ROOT, "%.2f", t.getProfit()),
                    t.getComment() != null ? t.getComment() : ""
                ));
            }
        }

        // Calculate and append summary data
        double totalProfitLoss = 0.0;
        // The count covers every data row, both executed and cancelled.
        int totalTrades = data.size() - 1; // Exclude header row
        int executedTrades = 0;
        int cancelledTrades = 0;
        double totalVolume = 0.0;
        int winningTrades = 0;
        int losingTrades = 0;

        // Indexes 3, 8 and 9 are Volume, Status and Profit/Loss in header order.
        for (int i = 1; i < data.size(); i++) {
            List<String> trade = data.get(i);
            String status = trade.get(8);
            String volumeStr = trade.get(3);
            String profitLossStr = trade.get(9);

            try {
                // Volume is summed for cancelled rows as well as executed ones.
                totalVolume += Double.parseDouble(volumeStr);
            } catch (NumberFormatException e) {
                // Ignore if volume is not a valid number
            }

            // Only executed rows add to profit and to the win/loss counts; a profit of exactly
            // 0.00 counts as neither a win nor a loss.
            if ("Executed".equals(status)) {
                executedTrades++;
                try {
                    double profitLoss = Double.parseDouble(profitLossStr);
                    totalProfitLoss += profitLoss;
                    if (profitLoss > 0) {
                        winningTrades++;
                    } else if (profitLoss < 0) {
                        losingTrades++;
                    }
                } catch (NumberFormatException e) {
                    // Ignore if profit/loss is not a valid number
                }
            } else if ("Cancelled".equals(status)) {
                cancelledTrades++;
            }
        }

        // Summary rows are padded to the header's 11 columns, so every CSV line has the same
        // number of fields.
        data.add(List.of("", "", "", "", "", "", "", "", "", "", "")); // Empty row for spacing
        data.add(List.of("Summary:", "", "", "", "", "", "", "", "", "", ""));
        data.add(List.of("Total Trades:", String.valueOf(totalTrades), "", "", "", "", "", "", "", "", ""));
        data.add(List.of("Executed Trades:", String.valueOf(executedTrades), "", "", "", "", "", "", "", "", ""));
        data.add(List.of("Cancelled Trades:", String.valueOf(cancelledTrades), "", "", "", "", "", "", "", "", ""));
        data.add(List.of("Total Volume:", String.format(Locale.ROOT, "%.2f", totalVolume), "", "", "", "", "", "", "", "", ""));
        data.add(List.of("Winning Trades:", String.valueOf(winningTrades), "", "", "", "", "", "", "", "", ""));
        data.add(List.of("Losing Trades:", String.valueOf(losingTrades), "", "", "", "", "", "", "", "", ""));
        data.add(List.of("Net Profit/Loss (USD):", String.format(Locale.ROOT, "%.2f", totalProfitLoss), "", "", "", "", "", "", "", "", ""));

        return data;
    }

    private void exportDataToCsv(File file, LocalDate startDate, LocalDate endDate) {
        try (PrintWriter pw = new PrintWriter(new FileWriter(file))) {
            // The whole table is built in memory before anything is written.
            for (List<String> row : getTradingHistoryData(startDate, endDate)) {
                // Fields holding a comma, quote or line break are quoted.
                pw.println(row.stream().map(ExportDataController::csvField).collect(Collectors.joining(",")));
            }
            // PrintWriter does not throw on write failures; checkError flushes and reports them,
            // and rethrowing sends them to the same catch and error alert.
            if (pw.checkError()) {
                throw new IOException("Write error");
            }
        } catch (IOException e) {
            exportFailed = true;
            showAlert(Alert.AlertType.ERROR, "Export Error", "Failed to export data to CSV", "An error occurred while writing to the CSV file: " + e.getMessage());
            e.printStackTrace();
        }
    }

    private static String csvField(String field) {
        // Embedded quotes are doubled inside the surrounding quotes, so the text a "b", c is
        // written as "a ""b"", c".
        if (field.contains(",") || field.contains("\"") || field.contains("\n") || field.contains("\r")) {
            return "\"" + field.replace("\"", "\"\"") + "\"";
        }
        return field;
    }

    private void exportDataToExcel(File file, LocalDate startDate, LocalDate endDate) {
        // The two resources are closed in reverse order, the file stream before the workbook.
        try (Workbook workbook = new XSSFWorkbook(); 
             FileOutputStream fileOut = new FileOutputStream(file)) {
            Sheet sheet = workbook.createSheet("Trading History");

            List<List<String>> data = getTradingHistoryData(startDate, endDate);
            int rowNum = 0;
            for (List<String> rowData : data) {
                Row row = sheet.createRow(rowNum++);
                int colNum = 0;
                for (String field : rowData) {
                    Cell cell = row.createCell(colNum++);
                    // Every cell is written as a string, so numbers show up in Excel as text.
                    cell.setCellValue(field);
                }
            }

            // Auto-size columns for better readability
            for (int i = 0; i < data.get(0).size(); i++) {
                sheet.autoSizeColumn(i);
            }

            workbook.write(fileOut);
        } catch (IOException e) {
            exportFailed = true;
            showAlert(Alert.AlertType.ERROR, "Export Error", "Failed to export data to Excel", "An error occurred while writing to the Excel file: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Returns null, "SUCCESS" or "CANCEL" after the dialog closes.
     */
    public String getExportResult() {
        return exportResult;
    }

    private void showAlert(Alert.AlertType type, String title, String headerText, String contentText) {
        Alert alert = new Alert(type);
        alert.setTitle(title);
        alert.setHeaderText(headerText);
        alert.setContentText(contentText);
        alert.showAndWait();
    }
}
