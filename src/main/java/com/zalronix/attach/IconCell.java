/*
 * Renders the type column of the parameter table as a small coloured badge, with the badge text
 * from the cell value and the colour from the row's InputParameter.
 */
package com.zalronix.attach;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;

class IconCell extends TableCell<IndicatorDialog.InputParameter, String> {
    IconCell(IndicatorDialog dialog) {
        this.dialog = dialog;
    }
    
    @Override
    protected void updateItem(String item, boolean empty) {
        super.updateItem(item, empty);
        // Cells are reused across rows, so an empty cell or one with no row item must clear the
        // badge left from its previous row.
        if (empty || item == null || getTableRow() == null || getTableRow().getItem() == null) {
            setGraphic(null); setText(null);
            setStyle("-fx-background-color: transparent;");
            return;
        }
        IndicatorDialog.InputParameter param = getTableRow().getItem();
        Label badge = new Label(item);
        // Only the text comes from the cell value; the background is the row's type colour.
        badge.setStyle("-fx-background-color: " + param.getIconColor() + "; " +
                       "-fx-text-fill: white; -fx-font-weight: bold; " +
                       "-fx-padding: 3 7 3 7; -fx-font-size: 9px; " +
                       "-fx-background-radius: 3;");
        setGraphic(badge); setText(null);
        setAlignment(Pos.CENTER);
        setStyle("-fx-background-color: transparent;");
    }

    private final IndicatorDialog dialog;
}
