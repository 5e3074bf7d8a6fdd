/*
 * Cell that shows a status text in bold, coloured by its value, with the row's statusReason as a
 * tooltip when that field is not empty.
 */
package com.zalronix.moneymanager;

import java.util.Map;

import javafx.scene.control.TableCell;
import javafx.scene.control.Tooltip;

/** Status badge: green ACTIVE / amber PAUSED / grey for any other status. */
class StatusCell extends TableCell<Map<String, Object>, String> {
    @Override
    protected void updateItem(String item, boolean empty) {
        super.updateItem(item, empty);
        Map<String, Object> row = empty || getTableRow() == null ? null : getTableRow().getItem();
        // Empty cells, null values and cells without a row item are fully cleared, because cells
        // are reused for other rows.
        if (empty || item == null || row == null) {
            setText(null);
            setTooltip(null);
            setStyle("");
            return;
        }
        setText(item);
        // Any status other than ACTIVE or PAUSED, such as UNLINKED, falls through to grey.
        String color = "ACTIVE".equals(item) ? "#008000" : "PAUSED".equals(item) ? "#d4800f" : "#7b8794";
        setStyle("-fx-text-fill:" + color + "; -fx-font-weight:bold;");
        String reason = MoneyManagerWindow.str(row.get("statusReason"));
        setTooltip(reason.isEmpty() ? null : new Tooltip(reason));
    }
}
