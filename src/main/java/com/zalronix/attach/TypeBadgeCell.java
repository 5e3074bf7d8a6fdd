/*
 * Renders the TYPE column: item is the row's badge text, such as INT or DBL, shown as a small bold
 * white label on the row's icon color and centered in the cell. Cells that are empty, have null
 * text or have no row item are cleared.
 */
package com.zalronix.attach;

class TypeBadgeCell extends javafx.scene.control.TableCell<RobotDialog.InputParameter, String> {
    final RobotDialog dialog;
    TypeBadgeCell(RobotDialog dialog) { this.dialog = dialog; }

    @Override
    protected void updateItem(String item, boolean empty) {
        super.updateItem(item, empty);
        if (empty || item == null
                || getTableRow() == null || getTableRow().getItem() == null) {
            setGraphic(null); setText(null); return;
        }
        RobotDialog.InputParameter param = getTableRow().getItem();
        javafx.scene.control.Label badge = new javafx.scene.control.Label(item);
        badge.setStyle(
            "-fx-background-color: " + param.getIconColor() + "; " +
            "-fx-text-fill: white; -fx-font-weight: bold; -fx-font-size: 9px; " +
            "-fx-padding: 3 7 3 7; -fx-background-radius: 3;");
        setGraphic(badge); setText(null);
        setAlignment(javafx.geometry.Pos.CENTER);
    }
}
