/*
 * Cell that right-aligns and bolds its text and colours it by the sign of a number that the
 * supplied function computes from the row.
 */
package com.zalronix.moneymanager;

import java.util.Map;
import java.util.function.Function;

import javafx.scene.control.TableCell;

/** Value column tinted green/red by sign. */
class ValueCell extends TableCell<Map<String, Object>, String> {
    private final Function<Map<String, Object>, Double> value;

    ValueCell(Function<Map<String, Object>, Double> value) {
        this.value = value;
    }

    @Override
    protected void updateItem(String item, boolean empty) {
        super.updateItem(item, empty);
        Map<String, Object> row = empty || getTableRow() == null ? null : getTableRow().getItem();
        Double val = row == null ? null : value.apply(row);
        setText(empty ? null : item);
        // Null or zero stays dark, positive is green and negative is red; the colour comes from
        // the function, not from the displayed text.
        String color = val == null || val == 0 ? "#16202c" : val > 0 ? "#008000" : "#CC0000";
        setStyle("-fx-alignment:CENTER-RIGHT; -fx-font-weight:bold; -fx-text-fill:" + color + ";");
    }
}
