/*
 * Cell that draws a usage bar of the row's drawdownPct against its lossLimitPct. It shows Off when
 * no limit is set, and nothing for UNLINKED or missing rows.
 */
package com.zalronix.moneymanager;

import java.util.Map;

import javafx.scene.control.TableCell;
import javafx.scene.control.Tooltip;

/** Budget-usage bar column (drawdown since the link vs the loss limit). */
class UsageCell extends TableCell<Map<String, Object>, String> {
    /**
     * One bar per cell instance, reused for whichever row the cell currently shows.
     */
    private final MoneyManagerWindow.UsageBar usage = new MoneyManagerWindow.UsageBar(124, 15);

    @Override
    protected void updateItem(String item, boolean empty) {
        super.updateItem(item, empty);
        Map<String, Object> row = empty || getTableRow() == null ? null : getTableRow().getItem();
        if (row == null || "UNLINKED".equals(MoneyManagerWindow.str(row.get("status")))) {
            setGraphic(null);
            setText(null);
            setTooltip(null);
            setStyle("");
            return;
        }
        double limit = MoneyManagerWindow.toDouble(row.get("lossLimitPct"), 0);
        double drawdown = MoneyManagerWindow.toDouble(row.get("drawdownPct"), 0);
        // A zero, negative or missing limit means no limit; this branch also keeps the division
        // below from using zero.
        if (limit <= 0) {
            setGraphic(null);
            setText("Off");
            setTooltip(null);
            setStyle("-fx-text-fill:#7b8794; -fx-alignment:CENTER;");
            return;
        }
        setText(null);
        setStyle("");
        // The fill fraction is capped at 1. For example, drawdown 3 with limit 10 fills 0.3 of the
        // bar, while drawdown 12 with limit 10 fills all of it.
        double frac = Math.min(1.0, drawdown / limit);
        usage.setProgress(frac, MoneyManagerWindow.format2(drawdown) + " / " + MoneyManagerWindow.format2(limit) + " %",
                MoneyManagerWindow.gradientFor(frac));
        setGraphic(usage);
        setTooltip(new Tooltip("Drawdown since the link " + MoneyManagerWindow.format2(drawdown) + " % of the "
                + MoneyManagerWindow.format2(limit)
                + " % limit.\nAt the limit the server unlinks the investor by itself; nothing is closed."));
    }
}
