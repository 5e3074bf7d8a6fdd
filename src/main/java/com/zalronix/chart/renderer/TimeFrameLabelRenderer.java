/*
 * Draws one left-aligned line of text on a JavaFX canvas: the symbol, a space, the timeframe and,
 * when a data point is given, two spaces and its close price formatted with the caller's
 * DecimalFormat. The text sits 15 pixels below the given y position and uses the symbolColor
 * argument, or the settable foreground colour when that argument is null.
 */
package com.zalronix.chart.renderer;

import com.zalronix.chart.data.OhlcData;

import java.text.DecimalFormat;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.TextAlignment;

public class TimeFrameLabelRenderer {
    private Color foregroundColor = Color.WHITE;

    public void setForegroundColor(Color color) {
        if (color != null) {
            this.foregroundColor = color;
        }
    }

    public void draw(GraphicsContext gc, String symbol, String timeFrame, OhlcData currentData,
                     double xPosForTimeFrameLabel, double yPosForTimeFrameLabel, Color symbolColor,
                     DecimalFormat priceFormat) {
        // Nothing is drawn unless the context, symbol and timeframe are all present; priceFormat
        // is only touched when currentData is non-null.
        if (gc == null || symbol == null || timeFrame == null) {
            return;
        }

        // Use the symbolColor parameter if provided, otherwise the foreground colour
        Color colorToUse = (symbolColor != null) ? symbolColor : foregroundColor;
        gc.setFill(colorToUse);
        gc.setFont(Font.font("System", 12));
        gc.setTextAlign(TextAlignment.LEFT);

        // Symbol and timeframe, followed by the close price when data is available
        gc.fillText(symbol + " " + timeFrame + (currentData != null ? "  " + priceFormat.format(currentData.getClose()) : ""),
                xPosForTimeFrameLabel, yPosForTimeFrameLabel + 15);
    }
}
