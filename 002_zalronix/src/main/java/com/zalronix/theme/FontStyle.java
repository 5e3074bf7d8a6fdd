/*
 * Holds a font family name and a size with getters and no setters, plus a shared default of Arial
 * at size 12.
 */
package com.zalronix.theme;

public class FontStyle {
    private String fontFamily;
    private double fontSize;

    public FontStyle(String fontFamily, double fontSize) {
        this.fontFamily = fontFamily;
        this.fontSize = fontSize;
    }

    public String getFontFamily() { return fontFamily; }
    public double getFontSize() { return fontSize; }

    public static final FontStyle DEFAULT = new FontStyle("Arial", 12);
}
