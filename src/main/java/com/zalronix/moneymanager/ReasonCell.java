/*
 * Cell that greys and italicises a row's text when the row status is SKIPPED or FAILED, and shows
 * non-empty text again as a tooltip so long text can be read in full.
 */
package com.zalronix.moneymanager;

import java.util.Map;

import javafx.scene.control.TableCell;
import javafx.scene.control.Tooltip;

/** Text column: grey italic for skipped or failed rows, with the full text as tooltip. */
class ReasonCell extends TableCell<Map<String, Object>, String> {
    @Override
    protected void updateItem(String item, boolean empty) {
        super.updateItem(item, empty);
        Map<String, Object> row = empty || getTableRow() == null ? null : getTableRow().getItem();
        setText(empty ? null : item);
        // The status comes from the row map behind the table row, because the cell value holds
        // only the text.
        String status = row == null ? "" : MoneyManagerWindow.str(row.get("status"));
        boolean quiet = "SKIPPED".equals(status) || "FAILED".equals(status);
        setStyle(quiet ? "-fx-text-fill:#7b8794; -fx-font-style:italic;" : "-fx-text-fill:#16202c;");
        setTooltip(item == null || item.isEmpty() ? null : new Tooltip(item));
    }
}
