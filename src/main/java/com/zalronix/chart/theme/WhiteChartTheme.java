/*
 * Supplies one fixed light colour scheme for the candlestick chart. Each getter returns either a
 * final instance field or a literal, so no value changes once the instance exists. Callers reach
 * the theme through getInstance, which builds the single object on the first call and returns that
 * same object afterwards. The indicator palette is handed out as a copy, while colours and fonts
 * are returned directly. toCssStyle and toHex turn colours into strings for styling nodes;
 * toCssStyle uses fixed literals rather than reading the fields.
 */
package com.zalronix.chart.theme;

import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

/**
 * White Chart Theme Implementation
 * 
 * White/light theme for candlestick charts with green/black candles
 * in MetaTrader style.
 * 
 * Color Scheme:
 * - Background: Pure White (#FFFFFF)
 * - Bullish candles: Green (#008000)
 * - Bearish candles: Black (#000000)
 * - Bid line: Gray (#808080)
 * - Ask line: Gray (#808080)
 * - Grid: Light Gray (#C0C0C0)
 * 
 * Thread-safe singleton implementation.
 */
public class WhiteChartTheme implements ChartTheme {

    // =========================================================================
    // Singleton Instance
    // =========================================================================

    private static WhiteChartTheme instance;

    // =========================================================================
    // Background Colors
    // =========================================================================

    private final Color backgroundColor = Color.WHITE;
    /**
     * Axis panels use a near-white grey of 248 per channel, which sets them apart from the pure
     * white canvas.
     */
    private final Color priceAxisBackgroundColor = Color.rgb(248, 248, 248);
    private final Color timeAxisBackgroundColor = Color.rgb(248, 248, 248);
    /**
     * The volume area, at 252 per channel, is paler than the axis panels but is still not pure
     * white.
     */
    private final Color volumeAreaBackgroundColor = Color.rgb(252, 252, 252);

    // =========================================================================
    // Grid Colors
    // =========================================================================

    private final Color gridColor = Color.rgb(192, 192, 192);
    /**
     * Minor grid lines, at 224, sit between the 192 major grid and the white background, so they
     * read as fainter than major lines.
     */
    private final Color minorGridColor = Color.rgb(224, 224, 224);

    // =========================================================================
    // Candle Colors (MetaTrader Style)
    // =========================================================================

    private final Color bullishCandleColor = Color.rgb(0, 128, 0); // Green
    /**
     * Bearish bodies are solid black and bullish bodies are green. The border colours below repeat
     * these fills, so each candle's outline matches its body.
     */
    private final Color bearishCandleColor = Color.rgb(0, 0, 0); // Black
    private final Color bullishCandleBorderColor = Color.rgb(0, 128, 0);
    private final Color bearishCandleBorderColor = Color.rgb(0, 0, 0);
    /**
     * Wicks are black in both directions, so a bullish candle shows a green body with a black
     * wick.
     */
    private final Color wickColor = Color.rgb(0, 0, 0);
    /**
     * Candles whose open equals close get a mid grey, which differs from both the green and the
     * black bodies.
     */
    private final Color dojiColor = Color.rgb(128, 128, 128);

    // =========================================================================
    // Volume Colors
    // =========================================================================

    private final Color bullishVolumeColor = Color.rgb(0, 128, 0, 0.5);
    /**
     * Both volume colours carry a built-in alpha of 0.5, separate from the value getVolumeOpacity
     * returns. Bearish volume bars use crimson, while bearish candle bodies are black.
     */
    private final Color bearishVolumeColor = Color.rgb(220, 20, 60, 0.5); // Crimson

    // =========================================================================
    // Bid/Ask Line Colors
    // =========================================================================

    private final Color bidLineColor = Color.rgb(128, 128, 128);
    /**
     * Bid and ask lines share the same grey, so line colour does not tell them apart. The badge
     * colours below give red for bid and blue for ask.
     */
    private final Color askLineColor = Color.rgb(128, 128, 128);
    /**
     * The current price line uses a light blue, which differs from the grey of the bid and ask
     * lines.
     */
    private final Color currentPriceLineColor = Color.rgb(100, 149, 237);
    private final Color bidBadgeColor = Color.rgb(220, 50, 50); // Red for bid
    private final Color askBadgeColor = Color.rgb(50, 120, 220); // Blue for ask
    /**
     * White text is used on both the red bid badge and the blue ask badge.
     */
    private final Color priceBadgeTextColor = Color.WHITE;

    // =========================================================================
    // Text Colors
    // =========================================================================

    private final Color textColor = Color.rgb(0, 0, 0);
    private final Color secondaryTextColor = Color.rgb(128, 128, 128);
    /**
     * Axis labels use a dark grey of 64 rather than the pure black of main text. Secondary text is
     * the same mid grey as doji candles.
     */
    private final Color priceAxisTextColor = Color.rgb(64, 64, 64);
    private final Color timeAxisTextColor = Color.rgb(64, 64, 64);

    // =========================================================================
    // Crosshair Colors
    // =========================================================================

    private final Color crosshairColor = Color.rgb(128, 128, 128);
    /**
     * Crosshair labels get a pale yellow fill with black text, which contrasts with the white and
     * near-white axis panels.
     */
    private final Color crosshairLabelBackgroundColor = Color.rgb(255, 255, 200);
    private final Color crosshairLabelTextColor = Color.rgb(0, 0, 0);

    // =========================================================================
    // Border & Separator Colors
    // =========================================================================

    private final Color borderColor = Color.rgb(192, 192, 192);
    /**
     * The separator, at 160, is darker than the 192 border, so axis dividers show more strongly
     * than panel edges.
     */
    private final Color axisSeparatorColor = Color.rgb(160, 160, 160);

    // =========================================================================
    // Selection & Highlight Colors
    // =========================================================================

    private final Color selectionColor = Color.rgb(0, 120, 215, 0.3);
    /**
     * Hover and selection share one blue and differ only in alpha: 0.1 for hover and 0.3 for
     * selection, so a selected item looks stronger than a hovered one.
     */
    private final Color hoverColor = Color.rgb(0, 120, 215, 0.1);

    // =========================================================================
    // Order & Position Colors
    // =========================================================================

    private final Color buyOrderColor = Color.rgb(0, 120, 215);
    /**
     * Sell orders reuse the red of the bid badge, and buy orders use the selection blue with no
     * alpha.
     */
    private final Color sellOrderColor = Color.rgb(220, 50, 50);
    private final Color stopLossColor = Color.rgb(255, 0, 0);
    /**
     * Stop loss is a fuller red than sell orders, and take profit is a brighter green than the
     * bullish candle.
     */
    private final Color takeProfitColor = Color.rgb(0, 180, 0);
    /**
     * Pending orders use orange, the same colour as the fourth entry of the indicator palette.
     */
    private final Color pendingOrderColor = Color.rgb(255, 165, 0);

    // =========================================================================
    // Indicator Colors Palette
    // =========================================================================

    private final Color[] indicatorColors = {
            Color.rgb(255, 0, 0), // Red
            Color.rgb(0, 128, 0), // Green
            Color.rgb(0, 0, 255), // Blue
            Color.rgb(255, 165, 0), // Orange
            Color.rgb(128, 0, 128), // Purple
            Color.rgb(0, 128, 128), // Teal
            Color.rgb(255, 20, 147), // Deep Pink
            Color.rgb(139, 69, 19) // Brown
    };

    // =========================================================================
    // Drawing Tool Colors
    // =========================================================================

    private final Color drawingToolColor = Color.rgb(255, 0, 0);
    /**
     * Drawing tools and Fibonacci lines default to the same red as palette index 0. Trend lines
     * share the bullish candle green, and support/resistance lines use the palette blue.
     */
    private final Color fibonacciColor = Color.rgb(255, 0, 0);
    private final Color trendLineColor = Color.rgb(0, 128, 0);
    private final Color supportResistanceColor = Color.rgb(0, 0, 255);

    // =========================================================================
    // Font Settings
    // =========================================================================

    private final Font mainFont = Font.font("Segoe UI", 11);
    /**
     * Axis fonts use a monospaced family at 10 points, so digits line up in columns of prices and
     * times. Labels and OHLC text use a proportional family at 11 points.
     */
    private final Font priceAxisFont = Font.font("Consolas", 10);
    private final Font timeAxisFont = Font.font("Consolas", 10);
    private final Font ohlcFont = Font.font("Segoe UI", FontWeight.BOLD, 11);
    /**
     * The badge font is bold and one point larger than the axis font, so badge prices stand out
     * against the axis labels.
     */
    private final Font priceBadgeFont = Font.font("Consolas", FontWeight.BOLD, 11);

    // =========================================================================
    // Constructor - Private for singleton
    // =========================================================================

    private WhiteChartTheme() {
        // Private constructor for singleton pattern
    }

    // =========================================================================
    // Singleton Instance Access
    // =========================================================================

    /**
     * Get singleton instance of WhiteChartTheme
     * 
     * Double-checked locking pattern.
     * 
     * @return WhiteChartTheme instance
     */
    public static WhiteChartTheme getInstance() {
        // The first check skips the lock once the instance exists, so later calls cost only a
        // field read.
        if (instance == null) {
            synchronized (WhiteChartTheme.class) {
                // This second check under the class lock covers two threads that both saw null at
                // the outer check. Only the first thread to enter creates the instance, and the
                // other finds it already set.
                if (instance == null) {
                    instance = new WhiteChartTheme();
                }
            }
        }
        // Every call after the first returns this same object, so all callers share one theme.
        return instance;
    }

    // =========================================================================
    // Theme Metadata Implementation
    // =========================================================================

    @Override
    public String getName() {
        // This fixed display name is returned as a literal rather than stored in a field.
        return "White";
    }

    @Override
    public String getDescription() {
        return "Professional white theme (MetaTrader style)";
    }

    // =========================================================================
    // Background Colors Implementation
    // =========================================================================

    @Override
    public Color getBackgroundColor() {
        // This pure white canvas matches the #FFFFFF that toCssStyle writes.
        return backgroundColor;
    }

    @Override
    public Color getPriceAxisBackgroundColor() {
        return priceAxisBackgroundColor;
    }

    @Override
    public Color getTimeAxisBackgroundColor() {
        return timeAxisBackgroundColor;
    }

    @Override
    public Color getVolumeAreaBackgroundColor() {
        return volumeAreaBackgroundColor;
    }

    // =========================================================================
    // Grid Colors Implementation
    // =========================================================================

    @Override
    public Color getGridColor() {
        return gridColor;
    }

    @Override
    public Color getMinorGridColor() {
        return minorGridColor;
    }

    @Override
    public double getGridLineWidth() {
        // The grid line width of 0.5 is a literal, unlike the colours, which are kept in fields.
        return 0.5;
    }

    // =========================================================================
    // Candle Colors Implementation
    // =========================================================================

    @Override
    public Color getBullishCandleColor() {
        return bullishCandleColor;
    }

    @Override
    public Color getBearishCandleColor() {
        return bearishCandleColor;
    }

    @Override
    public Color getBullishCandleBorderColor() {
        return bullishCandleBorderColor;
    }

    @Override
    public Color getBearishCandleBorderColor() {
        return bearishCandleBorderColor;
    }

    @Override
    public Color getWickColor() {
        return wickColor;
    }

    @Override
    public Color getDojiColor() {
        return dojiColor;
    }

    // =========================================================================
    // Volume Colors Implementation
    // =========================================================================

    @Override
    public Color getBullishVolumeColor() {
        return bullishVolumeColor;
    }

    @Override
    public Color getBearishVolumeColor() {
        return bearishVolumeColor;
    }

    // =========================================================================
    // Bid/Ask Line Colors Implementation
    // =========================================================================

    @Override
    public Color getBidLineColor() {
        return bidLineColor;
    }

    @Override
    public Color getAskLineColor() {
        return askLineColor;
    }

    @Override
    public Color getCurrentPriceLineColor() {
        return currentPriceLineColor;
    }

    @Override
    public Color getBidBadgeColor() {
        return bidBadgeColor;
    }

    @Override
    public Color getAskBadgeColor() {
        return askBadgeColor;
    }

    @Override
    public Color getPriceBadgeTextColor() {
        return priceBadgeTextColor;
    }

    // =========================================================================
    // Text Colors Implementation
    // =========================================================================

    @Override
    public Color getTextColor() {
        return textColor;
    }

    @Override
    public Color getSecondaryTextColor() {
        return secondaryTextColor;
    }

    @Override
    public Color getPriceAxisTextColor() {
        return priceAxisTextColor;
    }

    @Override
    public Color getTimeAxisTextColor() {
        return timeAxisTextColor;
    }

    // =========================================================================
    // Crosshair Colors Implementation
    // =========================================================================

    @Override
    public Color getCrosshairColor() {
        return crosshairColor;
    }

    @Override
    public Color getCrosshairLabelBackgroundColor() {
        return crosshairLabelBackgroundColor;
    }

    @Override
    public Color getCrosshairLabelTextColor() {
        return crosshairLabelTextColor;
    }

    // =========================================================================
    // Border & Separator Colors Implementation
    // =========================================================================

    @Override
    public Color getBorderColor() {
        return borderColor;
    }

    @Override
    public Color getAxisSeparatorColor() {
        return axisSeparatorColor;
    }

    // =========================================================================
    // Selection & Highlight Colors Implementation
    // =========================================================================

    @Override
    public Color getSelectionColor() {
        return selectionColor;
    }

    @Override
    public Color getHoverColor() {
        return hoverColor;
    }

    // =========================================================================
    // Order & Position Colors Implementation
    // =========================================================================

    @Override
    public Color getBuyOrderColor() {
        return buyOrderColor;
    }

    @Override
    public Color getSellOrderColor() {
        return sellOrderColor;
    }

    @Override
    public Color getStopLossColor() {
        return stopLossColor;
    }

    @Override
    public Color getTakeProfitColor() {
        return takeProfitColor;
    }

    @Override
    public Color getPendingOrderColor() {
        return pendingOrderColor;
    }

    // =========================================================================
    // Indicator Colors Implementation
    // =========================================================================

    @Override
    public Color[] getIndicatorColors() {
        // Returns a new array on each call, so a caller that sorts or overwrites entries leaves
        // the theme's palette unchanged. The Color objects inside are the same instances, and
        // JavaFX colours cannot be modified. The interface's getIndicatorColor goes through this
        // method and wraps the index over the eight entries: index 9 gives 9 % 8 = 1, which is the
        // green.
        return indicatorColors.clone();
    }

    // =========================================================================
    // Drawing Tool Colors Implementation
    // =========================================================================

    @Override
    public Color getDrawingToolColor() {
        return drawingToolColor;
    }

    @Override
    public Color getFibonacciColor() {
        return fibonacciColor;
    }

    @Override
    public Color getTrendLineColor() {
        return trendLineColor;
    }

    @Override
    public Color getSupportResistanceColor() {
        return supportResistanceColor;
    }

    // =========================================================================
    // Font Settings Implementation
    // =========================================================================

    @Override
    public Font getMainFont() {
        return mainFont;
    }

    @Override
    public Font getPriceAxisFont() {
        return priceAxisFont;
    }

    @Override
    public Font getTimeAxisFont() {
        return timeAxisFont;
    }

    @Override
    public Font getOhlcFont() {
        return ohlcFont;
    }

    @Override
    public Font getPriceBadgeFont() {
        return priceBadgeFont;
    }

    // =========================================================================
    // Opacity Settings Implementation
    // =========================================================================

    @Override
    public double getVolumeOpacity() {
        // A volume opacity of 0.5 matches the alpha already built into both volume colours.
        return 0.5;
    }

    @Override
    public double getGridOpacity() {
        // Grid opacity is 0.5, while the grid colours themselves are fully opaque.
        return 0.5;
    }

    @Override
    public double getDrawingFillOpacity() {
        // Filled drawings such as rectangles use 0.2, which is lighter than the 0.3 alpha of the
        // selection colour.
        return 0.2;
    }

    // =========================================================================
    // CSS Style Implementation
    // =========================================================================

    @Override
    public String toCssStyle() {
        // These colours are fixed literals and are not read from the fields. #FFFFFF matches
        // backgroundColor, #000000 matches textColor, and #C0C0C0 matches borderColor at 192 per
        // channel. A change to any of those fields therefore needs a matching change here.
        return String.format(
                "-fx-background-color: %s; " +
                        "-fx-text-fill: %s; " +
                        "-fx-border-color: %s;",
                "#FFFFFF",
                "#000000",
                "#C0C0C0");
    }

    /**
     * Convert a color to a hex string (#RRGGBB), ignoring opacity
     * 
     * @param color Color to convert
     * @return Hex string of the color
     */
    public static String toHex(Color color) {
        // Each channel runs from 0.0 to 1.0; it is scaled by 255, truncated by the int cast and
        // printed as two zero-padded upper-case hex digits. Color.WHITE gives 1.0 * 255 = 255, or
        // FF, for each channel, so it yields #FFFFFF, and black yields #000000. Alpha is dropped,
        // so a translucent colour such as selectionColor comes out opaque.
        return String.format("#%02X%02X%02X",
                (int) (color.getRed() * 255),
                (int) (color.getGreen() * 255),
                (int) (color.getBlue() * 255));
    }
}
