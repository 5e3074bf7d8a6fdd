package com.zalronix.chart.tester;

import javafx.scene.control.TableRow;

/**
 * Table row that colors itself by trade outcome: green text for a realized
 * profit, red for a loss, amber background for still-open trades — applied
 * when the row's item changes.
 */
class TradeTableRow extends TableRow<StrategyTesterWindow.TradeLine> {
    /**
     * Kept so the row can refer back to the window that built the table.
     */
    final StrategyTesterWindow window;
    TradeTableRow(StrategyTesterWindow window) { this.window = window; }

    @Override protected void updateItem(StrategyTesterWindow.TradeLine item, boolean empty) {
        // super.updateItem must run first so the row's item and empty state are current.
        super.updateItem(item, empty);
        if (empty || item == null) {
            // Rows are reused as the table scrolls, so an empty row has to clear any style left
            // from its previous item.
            setStyle(""); return;
        }
        // Open trades are recognised by the "—" profit text set when the table rows are built.
        if (item.profitText.equals("—")) {
            setStyle("-fx-background-color:#FCF3CF;");   // still-open trade
        } else {
            setStyle(item.profit >= 0 ? "-fx-text-background-color:#1E8449;" : "-fx-text-background-color:#C0392B;");
        }
    }
}
