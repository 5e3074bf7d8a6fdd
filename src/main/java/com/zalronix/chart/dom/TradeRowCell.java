/*
 * Sets each trade table row's style from its TradeRow, using a background tint or a text colour.
 */
package com.zalronix.chart.dom;

import javafx.scene.control.TableRow;

/** Colours trade rows by their profit. */
class TradeRowCell extends TableRow<StrategyTester.TradeRow> {
    final StrategyTester owner;

    TradeRowCell(StrategyTester owner) { this.owner = owner; }

    @Override protected void updateItem(StrategyTester.TradeRow item, boolean empty) {
        super.updateItem(item, empty);
        // Rows are reused, so an empty row must drop the style left from its last item.
        if (empty || item == null) { setStyle(""); return; }
        // A dash as profitText marks a row without a profit value.
        if (item.profitText.equals("\u2014")) {
            setStyle("-fx-background-color:#FCF3CF;");   // row without a profit value = yellow
        } else if (item.profit >= 0) {
            setStyle("-fx-text-fill:#1E8449;");
        } else {
            setStyle("-fx-text-fill:#C0392B;");
        }
    }
}
