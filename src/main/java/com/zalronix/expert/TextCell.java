/*
 * Shows each parameter's variable name as plain black padded text with a transparent background.
 * The text is cleared when the cell is empty or its value is null.
 */
package com.zalronix.expert;

import com.zalronix.expert.IndicatorDialog.InputParameter;

import javafx.scene.control.TableCell;

/** Plain text cell used for the Variable column. */
class TextCell extends TableCell<InputParameter, String> {
    @Override
    protected void updateItem(String item, boolean empty) {
        super.updateItem(item, empty);
        // Reused cells must clear their text here, or an empty row would keep showing the previous
        // row's name.
        if (empty || item == null) {
            setText(null);
            setStyle("-fx-background-color: transparent;");
            return;
        }
        setText(item);
        setStyle("-fx-background-color: transparent; -fx-text-fill: #000000; -fx-padding: 5 10;");
    }
}
