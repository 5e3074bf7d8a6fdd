/*
 * Holds the eight colours of one UI theme as public final JavaFX Color fields and provides two
 * ready-made palettes, DARK and LIGHT. Each palette is built once, when the class loads, from hex
 * strings through Color.web. The constructor takes the colours in the same order as the fields, so
 * arguments for any new palette must follow that order.
 */
package com.zalronix.theme;

import javafx.scene.paint.Color;

public class ThemeColors {

    // ===========================
    // COLOR DEFINITIONS
    // ===========================
    public final Color background;
    public final Color foreground;
    public final Color panelBackground;
    public final Color inputBackground;
    public final Color border;
    public final Color positive;
    public final Color negative;
    public final Color muted;

    /**
     * Stores the references without checks; a null argument leaves that field null.
     */
    public ThemeColors(
            Color background,
            Color foreground,
            Color panelBackground,
            Color inputBackground,
            Color border,
            Color positive,
            Color negative,
            Color muted) {
        this.background = background;
        this.foreground = foreground;
        this.panelBackground = panelBackground;
        this.inputBackground = inputBackground;
        this.border = border;
        this.positive = positive;
        this.negative = negative;
        this.muted = muted;
    }

    // ===========================
    // THEME DEFINITIONS (JavaFX)
    // ===========================
    public static final ThemeColors DARK = new ThemeColors(
            Color.web("#2c2f33"), // background
            Color.web("#e0e0e0"), // foreground
            Color.web("#36393f"), // panel bg
            Color.web("#1e2124"), // input bg
            Color.web("#444444"), // border
            Color.web("#00c476"), // positive
            Color.web("#ff3b3b"), // negative
            Color.web("#a0a0a0") // muted
    );

    /**
     * Uses the same argument order as DARK and differs only in values, so code can switch themes
     * by swapping the whole ThemeColors reference.
     */
    public static final ThemeColors LIGHT = new ThemeColors(
            Color.web("#f5f5f5"), // background
            Color.web("#333333"), // foreground
            Color.web("#e0e0e0"), // panel bg
            Color.web("#ffffff"), // input bg
            Color.web("#cccccc"), // border
            Color.web("#2ecc71"), // positive
            Color.web("#e74c3c"), // negative
            Color.web("#808080") // muted
    );
}
