/*
 * Bundles eight JavaFX colors for one UI theme as public final fields, and offers two ready-made
 * instances, DARK and LIGHT, built from web hex strings. Callers read the fields directly, since
 * there are no getters or setters.
 */
package com.zalronix.theme;

import javafx.scene.paint.Color;

public class ColorScheme {
    public final Color background;
    public final Color foreground;
    public final Color surface;
    public final Color surfaceDark;
    public final Color border;
    public final Color up;
    public final Color down;
    public final Color muted;

    /**
     * Arguments are stored in parameter order with no null checks, so a null color stays null in
     * its field.
     */
    public ColorScheme(Color background, Color foreground, Color surface, Color surfaceDark,
                       Color border, Color up, Color down, Color muted) {
        this.background = background;
        this.foreground = foreground;
        this.surface = surface;
        this.surfaceDark = surfaceDark;
        this.border = border;
        this.up = up;
        this.down = down;
        this.muted = muted;
    }

    // Dark and light theme colors
    public static final ColorScheme DARK = new ColorScheme(
            Color.web("#2c2f33"),   // background
            Color.web("#e0e0e0"),   // foreground
            Color.web("#36393f"),   // surface
            Color.web("#1e2124"),   // surfaceDark
            Color.web("#444444"),   // border
            Color.web("#00c476"),   // up (e.g., green)
            Color.web("#ff3b3b"),   // down (e.g., red)
            Color.web("#a0a0a0")    // muted
    );

    /**
     * Uses the same argument order as DARK, so the position of each argument decides which role
     * its color fills.
     */
    public static final ColorScheme LIGHT = new ColorScheme(
            Color.web("#f5f5f5"),   // background
            Color.web("#333333"),   // foreground
            Color.web("#e0e0e0"),   // surface
            Color.web("#ffffff"),   // surfaceDark
            Color.web("#cccccc"),   // border
            Color.web("#2ecc71"),   // up
            Color.web("#e74c3c"),   // down
            Color.web("#808080")    // muted
    );
}
