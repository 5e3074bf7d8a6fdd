package com.zalronix.chart.theme;

import javafx.scene.paint.Color;
import javafx.scene.text.Font;

/**
 * Chart Theme Interface
 * 
 * Defines the contract for chart color themes. Provides all color definitions
 * needed for rendering candlestick charts.
 * 
 * All themes must implement this interface to ensure consistent rendering
 * across the chart application.
 */
public interface ChartTheme {

    // =========================================================================
    // Theme Metadata
    // =========================================================================

    /**
     * Get theme name
     * 
     * @return Theme name (e.g., "White")
     */
    String getName();

    /**
     * Get theme description
     * 
     * @return Description of the theme
     */
    String getDescription();

    // =========================================================================
    // Background Colors
    // =========================================================================

    /**
     * Get main chart background color
     * 
     * @return Background color for the chart canvas
     */
    Color getBackgroundColor();

    /**
     * Get price axis background color
     * 
     * @return Background color for the price axis panel
     */
    Color getPriceAxisBackgroundColor();

    /**
     * Get time axis background color
     * 
     * @return Background color for the time axis panel
     */
    Color getTimeAxisBackgroundColor();

    /**
     * Get volume panel background color
     * 
     * @return Background color for volume area
     */
    Color getVolumeAreaBackgroundColor();

    // =========================================================================
    // Grid Colors
    // =========================================================================

    /**
     * Get major grid line color
     * 
     * @return Color for major horizontal/vertical grid lines
     */
    Color getGridColor();

    /**
     * Get minor grid line color
     * 
     * @return Color for minor grid lines
     */
    Color getMinorGridColor();

    /**
     * Get grid line width
     * 
     * @return Width of grid lines in pixels
     */
    double getGridLineWidth();

    // =========================================================================
    // Candle Colors
    // =========================================================================

    /**
     * Get bullish (up) candle fill color
     * 
     * @return Fill color for up candles (close > open)
     */
    Color getBullishCandleColor();

    /**
     * Get bearish (down) candle fill color
     * 
     * @return Fill color for down candles (close < open)
     */
    Color getBearishCandleColor();

    /**
     * Get bullish candle border color
     * 
     * @return Border color for up candles
     */
    Color getBullishCandleBorderColor();

    /**
     * Get bearish candle border color
     * 
     * @return Border color for down candles
     */
    Color getBearishCandleBorderColor();

    /**
     * Get wick (high-low line) color
     * 
     * @return Color for candle wicks
     */
    Color getWickColor();

    /**
     * Get doji candle color
     * 
     * @return Color for doji candles (open == close)
     */
    Color getDojiColor();

    // =========================================================================
    // Volume Colors
    // =========================================================================

    /**
     * Get bullish volume bar color
     * 
     * @return Color for volume bars on up candles
     */
    Color getBullishVolumeColor();

    /**
     * Get bearish volume bar color
     * 
     * @return Color for volume bars on down candles
     */
    Color getBearishVolumeColor();

    // =========================================================================
    // Bid/Ask Line Colors
    // =========================================================================

    /**
     * Get bid price line color
     * 
     * @return Color for bid price horizontal line
     */
    Color getBidLineColor();

    /**
     * Get ask price line color
     * 
     * @return Color for ask price horizontal line
     */
    Color getAskLineColor();

    /**
     * Get current price line color
     * 
     * @return Color for current/last price line
     */
    Color getCurrentPriceLineColor();

    /**
     * Get bid badge color for price axis
     * 
     * @return Background color for bid price badge
     */
    Color getBidBadgeColor();

    /**
     * Get ask badge color for price axis
     * 
     * @return Background color for ask price badge
     */
    Color getAskBadgeColor();

    /**
     * Get price badge text color
     * 
     * @return Text color for bid/ask price badges
     */
    Color getPriceBadgeTextColor();

    // =========================================================================
    // Text Colors
    // =========================================================================

    /**
     * Get primary text color
     * 
     * @return Main text color
     */
    Color getTextColor();

    /**
     * Get secondary text color
     * 
     * @return Secondary/muted text color
     */
    Color getSecondaryTextColor();

    /**
     * Get price axis text color
     * 
     * @return Text color for price axis labels
     */
    Color getPriceAxisTextColor();

    /**
     * Get time axis text color
     * 
     * @return Text color for time axis labels
     */
    Color getTimeAxisTextColor();

    // =========================================================================
    // Crosshair Colors
    // =========================================================================

    /**
     * Get crosshair line color
     * 
     * @return Color for crosshair horizontal/vertical lines
     */
    Color getCrosshairColor();

    /**
     * Get crosshair label background color
     * 
     * @return Background color for crosshair price/time labels
     */
    Color getCrosshairLabelBackgroundColor();

    /**
     * Get crosshair label text color
     * 
     * @return Text color for crosshair labels
     */
    Color getCrosshairLabelTextColor();

    // =========================================================================
    // Border & Separator Colors
    // =========================================================================

    /**
     * Get chart border color
     * 
     * @return Color for chart panel borders
     */
    Color getBorderColor();

    /**
     * Get axis separator color
     * 
     * @return Color for axis separator lines
     */
    Color getAxisSeparatorColor();

    // =========================================================================
    // Selection & Highlight Colors
    // =========================================================================

    /**
     * Get selection highlight color
     * 
     * @return Color for selected elements (drawings, etc.)
     */
    Color getSelectionColor();

    /**
     * Get hover highlight color
     * 
     * @return Color for hover effects
     */
    Color getHoverColor();

    // =========================================================================
    // Order & Position Colors
    // =========================================================================

    /**
     * Get buy order line color
     * 
     * @return Color for buy order price lines
     */
    Color getBuyOrderColor();

    /**
     * Get sell order line color
     * 
     * @return Color for sell order price lines
     */
    Color getSellOrderColor();

    /**
     * Get stop loss line color
     * 
     * @return Color for stop loss lines
     */
    Color getStopLossColor();

    /**
     * Get take profit line color
     * 
     * @return Color for take profit lines
     */
    Color getTakeProfitColor();

    /**
     * Get pending order line color
     * 
     * @return Color for pending order lines
     */
    Color getPendingOrderColor();

    // =========================================================================
    // Indicator Colors (Default Palette)
    // =========================================================================

    /**
     * Get default indicator colors palette
     * 
     * Returns an array of distinct colors for indicator lines.
     * 
     * @return Array of indicator colors
     */
    Color[] getIndicatorColors();

    /**
     * Get indicator color by index
     * 
     * @param index Index in the palette (wraps around)
     * @return Color for the indicator
     */
    default Color getIndicatorColor(int index) {
        // The palette is fetched again on every call, so each lookup reflects whatever
        // getIndicatorColors returns at that moment.
        Color[] colors = getIndicatorColors();
        // Wraps by remainder: with eight colors, index 10 gives slot 2 and index 16 gives slot 0.
        // The index must be zero or more, because a negative index leaves a negative remainder,
        // which is not a valid array position. The palette must hold at least one color, or the
        // remainder throws ArithmeticException.
        return colors[index % colors.length];
    }

    // =========================================================================
    // Drawing Tool Colors
    // =========================================================================

    /**
     * Get default drawing tool color
     * 
     * @return Default color for new drawings
     */
    Color getDrawingToolColor();

    /**
     * Get Fibonacci lines color
     * 
     * @return Color for Fibonacci retracement/extension lines
     */
    Color getFibonacciColor();

    /**
     * Get trend line color
     * 
     * @return Default color for trend lines
     */
    Color getTrendLineColor();

    /**
     * Get support/resistance line color
     * 
     * @return Color for S/R horizontal lines
     */
    Color getSupportResistanceColor();

    // =========================================================================
    // Font Settings
    // =========================================================================

    /**
     * Get main chart font
     * 
     * @return Primary font for chart labels
     */
    Font getMainFont();

    /**
     * Get font for prices
     * 
     * @return Font for price displays
     */
    Font getPriceAxisFont();

    /**
     * Get font for time
     * 
     * @return Font for time displays
     */
    Font getTimeAxisFont();

    /**
     * Get font for OHLC info
     * 
     * @return Font for OHLC info panel
     */
    Font getOhlcFont();

    /**
     * Get price badge font
     * 
     * @return Font for bid/ask price badges
     */
    Font getPriceBadgeFont();

    // =========================================================================
    // Opacity Settings
    // =========================================================================

    /**
     * Get volume bar opacity
     * 
     * @return Opacity value (0.0 - 1.0)
     */
    double getVolumeOpacity();

    /**
     * Get grid line opacity
     * 
     * @return Opacity value (0.0 - 1.0)
     */
    double getGridOpacity();

    /**
     * Get drawing fill opacity
     * 
     * @return Opacity for filled drawings (e.g., rectangles)
     */
    double getDrawingFillOpacity();

    // =========================================================================
    // Utility Methods
    // =========================================================================

    /**
     * Create a lighter version of a color
     * 
     * @param color      Base color
     * @param percentage Lightening percentage (0.0 - 1.0)
     * @return Lightened color
     */
    default Color lighten(Color color, double percentage) {
        // deriveColor keeps hue, saturation and opacity and multiplies only brightness, here by 1
        // + percentage, clamping the result at 1.0. A brightness of 0.5 with percentage 0.2
        // becomes 0.6. Pure black stays black, since zero times any factor is zero, and a color
        // already at full brightness does not change.
        return color.deriveColor(0, 1, 1 + percentage, 1);
    }

    /**
     * Create a darker version of a color
     * 
     * @param color      Base color
     * @param percentage Darkening percentage (0.0 - 1.0)
     * @return Darkened color
     */
    default Color darken(Color color, double percentage) {
        // Brightness is multiplied by 1 - percentage: 0.8 with percentage 0.25 gives 0.6, and
        // percentage 1.0 gives black. A percentage above 1.0 makes the factor negative, and the
        // result clamps to zero brightness.
        return color.deriveColor(0, 1, 1 - percentage, 1);
    }

    /**
     * Create a color with custom opacity
     * 
     * @param color   Base color
     * @param opacity Opacity (0.0 - 1.0)
     * @return Color with specified opacity
     */
    default Color withOpacity(Color color, double opacity) {
        // Replaces the base color's opacity rather than scaling it: a half-transparent color
        // passed with 0.3 ends at 0.3, not 0.15. The Color constructor throws
        // IllegalArgumentException for an opacity outside 0.0 to 1.0, so callers must keep it in
        // that range.
        return new Color(color.getRed(), color.getGreen(), color.getBlue(), opacity);
    }

    /**
     * Convert theme to CSS style string
     * 
     * @return CSS style string for JavaFX nodes
     */
    String toCssStyle();
}
