/*
 * Groups the colors of one user interface theme into a single value object: general window colors
 * plus chart colors for background, grid lines, rising and falling candles and wicks. All fields
 * are public and final, so a theme cannot change once built and is read directly instead of
 * through getters. Two ready-made instances, dark and light, are built from web color strings when
 * the class loads.
 */
package com.zalronix.settings;

import javafx.scene.paint.Color;

public class ThemeSettings {

    // UI Colors
    public final Color background;
    public final Color foreground;
    public final Color toolbarBackground;

    // Chart Colors
    public final Color chartBackground;
    public final Color gridLineColor;
    public final Color candleUpColor;
    public final Color candleDownColor;
    public final Color wickColor;

    /**
     * Arguments are positional and all of type Color, so swapping two, such as the up and down
     * candle colors, still compiles; both static themes must follow this exact order.
     */
    public ThemeSettings(Color background, Color foreground, Color toolbarBackground,
                         Color chartBackground, Color gridLineColor,
                         Color candleUpColor, Color candleDownColor, Color wickColor) {
        this.background = background;
        this.foreground = foreground;
        this.toolbarBackground = toolbarBackground;
        this.chartBackground = chartBackground;
        this.gridLineColor = gridLineColor;
        this.candleUpColor = candleUpColor;
        this.candleDownColor = candleDownColor;
        this.wickColor = wickColor;
    }

    // Predefined theme settings
    public static final ThemeSettings DARK_THEME = new ThemeSettings(
            Color.web("#2c2f33"),
            Color.web("#e0e0e0"),
            Color.web("#36393f"),
            Color.web("#1e2124"),
            Color.web("#444444"),
            Color.web("#00c476"),
            Color.web("#ff3b3b"),
            Color.web("#a0a0a0")
    );

    public static final ThemeSettings LIGHT_THEME = new ThemeSettings(
            Color.web("#f5f5f5"),
            Color.web("#333333"),
            Color.web("#e0e0e0"),
            Color.web("#ffffff"),
            Color.web("#cccccc"),
            Color.web("#2ecc71"),
            Color.web("#e74c3c"),
            Color.web("#808080")
    );
}
