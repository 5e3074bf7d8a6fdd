/*
 * Table row that makes rows with status UNLINKED 60 percent opaque and clears the style for all
 * other rows and for empty ones.
 */
package com.zalronix.moneymanager;

import java.util.Map;

import javafx.scene.control.TableRow;

/** Dims UNLINKED rows. */
class UnlinkedRow extends TableRow<Map<String, Object>> {
    @Override
    protected void updateItem(Map<String, Object> item, boolean empty) {
        super.updateItem(item, empty);
        setStyle(item != null && "UNLINKED".equals(MoneyManagerWindow.str(item.get("status"))) ? "-fx-opacity:0.6;" : "");
    }
}
