/*
 * Shows each input parameter's type as a small rounded label that gets its text from the cell
 * value and its background from the row's InputParameter icon colour. The graphic is cleared when
 * the cell is empty, its value is null or the row has no item yet.
 */
package com.zalronix.expert;

import com.zalronix.expert.IndicatorDialog.InputParameter;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;

/** Table cell with a coloured variable icon badge. */
class IconCell extends TableCell<InputParameter, String> {
    @Override
    protected void updateItem(String item, boolean empty) {
        super.updateItem(item, empty);
        // The icon colour comes from the row item rather than the cell value, so the badge can
        // only be built once the row is bound to an InputParameter.
        if (empty || item == null || getTableRow() == null || getTableRow().getItem() == null) {
            setGraphic(null);
            setText(null);
            setStyle("-fx-background-color: transparent;");
            return;
        }
        InputParameter param = getTableRow().getItem();
        Label badge = new Label(item);
        // The row's icon colour is joined straight into the CSS, so the value returned by
        // getIconColor has to be a valid CSS colour such as a hex code.
        badge.setStyle("-fx-background-color: " + param.getIconColor() + "; -fx-text-fill: white; "
            + "-fx-font-weight: bold; -fx-padding: 2 6; -fx-background-radius: 10;");
        setGraphic(badge);
        setText(null);
        setAlignment(Pos.CENTER);
        setStyle("-fx-background-color: transparent;");
    }
}
