/*
 * Cell that shows its text in bold amber, and sets that style even on empty cells.
 */
package com.zalronix.moneymanager;

import java.util.Map;

import javafx.scene.control.TableCell;

/** Warning column, tinted amber. */
class WarningCell extends TableCell<Map<String, Object>, String> {
    @Override
    protected void updateItem(String item, boolean empty) {
        super.updateItem(item, empty);
        setText(empty ? null : item);
        setStyle("-fx-text-fill:#d4800f; -fx-font-weight:bold;");
    }
}
