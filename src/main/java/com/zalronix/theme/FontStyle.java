/*
 * Immutable pair of a font family name and a size, with a shared DEFAULT of Arial at 12.0 built
 * once when the class loads.
 */
package com.zalronix.theme;

public class FontStyle {
    private String fontFamily;
    private double fontSize;

    public FontStyle(String fontFamily, double fontSize) {
        this.fontFamily = fontFamily;
        this.fontSize = fontSize;
    }

    public String getFontFamily() {
        return fontFamily;
    }

    public double getFontSize() {
        return fontSize;
    }

    // Default style
    public static final FontStyle DEFAULT = new FontStyle("Arial", 12.0);
}
