/*
 * Renders the variable column of the parameter table. Rows in a dialog built without a script file
 * show the spaced, capitalised form of the name, and other rows show it unchanged.
 */
package com.zalronix.attach;

import javafx.scene.control.TableCell;

class NameCell extends TableCell<IndicatorDialog.InputParameter, String> {
    private final IndicatorDialog dialog;

    NameCell(IndicatorDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    protected void updateItem(String item, boolean empty) {
        super.updateItem(item, empty);
        if (!empty && item != null) {
            setText(dialog.indicatorFile == null ? IndicatorDialog.toDisplayName(item) : item);
            setStyle("-fx-background-color: transparent; -fx-text-fill: " + "#000000" + "; -fx-padding: 5 10;");
        } else {
            // Clearing matters because cells are reused across rows.
            setText(null);
            setStyle("-fx-background-color: transparent;");
        }
    }
}
