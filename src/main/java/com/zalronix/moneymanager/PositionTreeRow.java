/*
 * Row for the position tree that gives a light blue background to rows whose item is not a copy;
 * copy rows and empty rows get no style.
 */
package com.zalronix.moneymanager;

import javafx.scene.control.TreeTableRow;

/** Shades group (non-leaf) rows of the position tree. */
class PositionTreeRow extends TreeTableRow<MoneyManagerWindow.PositionRow> {
    @Override
    protected void updateItem(MoneyManagerWindow.PositionRow item, boolean empty) {
        super.updateItem(item, empty);
        String style = "";
        if (item != null && !item.copy) {
            style = "-fx-background-color:#f3f7fc;";
        }
        setStyle(style);
    }
}
