/*
 * Holds a font family name and size, set only through the constructor since there are no setters,
 * plus one shared static default instance.
 */
package com.zalronix.settings;

public class FontSettings {

    private String fontFamily;
    private double fontSize;

    public FontSettings(String fontFamily, double fontSize) {
        this.fontFamily = fontFamily;
        this.fontSize = fontSize;
    }

    public String getFontFamily() {
        return fontFamily;
    }

    public double getFontSize() {
        return fontSize;
    }

    // Default font settings
    public static final FontSettings DEFAULT_FONT = new FontSettings("Arial", 12.0);
}
