/*
 * Draws the Variable column as bold, padded dark text; an empty cell or a null name clears the
 * text.
 */
package com.zalronix.attach;

class VariableCell extends javafx.scene.control.TableCell<RobotDialog.InputParameter, String> {
    final RobotDialog dialog;
    VariableCell(RobotDialog dialog) { this.dialog = dialog; }

    @Override
    protected void updateItem(String item, boolean empty) {
        super.updateItem(item, empty);
        if (empty || item == null) { setText(null); return; }
        setText(item);
        setStyle("-fx-text-fill: #16202c; -fx-padding: 5 10; -fx-font-weight: bold;");
    }
}
