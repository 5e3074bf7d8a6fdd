/*
 * Turns colour text into 0xRRGGBB integers and back into "#RRGGBB" text. parseColor strips a
 * trailing comma and surrounding double quotes. It then tries a C'...' literal, a "#" hex value
 * and plain numbers through parseNumber. Only when none of these forms matches does it fall back
 * to the lowercase name table. Numbers that fail to parse and unknown names both give 0.
 */
package com.zalronix.bsl.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Colour text to and from the 0xRRGGBB integers the runtime keeps.
 */
public final class ColorCodec {

    /**
     * Keys must be lowercase, because parseColor lowercases the text before the lookup; aliases
     * such as gray/grey or aqua/cyan simply map to the same value.
     */
    private static final Map<String, Integer> NAMES = new HashMap<>();
    static {
        NAMES.put("black", 0x000000);
        NAMES.put("white", 0xFFFFFF);
        NAMES.put("red", 0xFF0000);
        NAMES.put("green", 0x008000);
        NAMES.put("lime", 0x00FF00);
        NAMES.put("blue", 0x0000FF);
        NAMES.put("yellow", 0xFFFF00);
        NAMES.put("orange", 0xFFA500);
        NAMES.put("gold", 0xFFD700);
        NAMES.put("silver", 0xC0C0C0);
        NAMES.put("gray", 0x808080);
        NAMES.put("grey", 0x808080);
        NAMES.put("darkgray", 0xA9A9A9);
        NAMES.put("lightgray", 0xD3D3D3);
        NAMES.put("aqua", 0x00FFFF);
        NAMES.put("cyan", 0x00FFFF);
        NAMES.put("magenta", 0xFF00FF);
        NAMES.put("fuchsia", 0xFF00FF);
        NAMES.put("purple", 0x800080);
        NAMES.put("maroon", 0x800000);
        NAMES.put("navy", 0x000080);
        NAMES.put("teal", 0x008080);
        NAMES.put("olive", 0x808000);
        NAMES.put("brown", 0xA52A2A);
        NAMES.put("pink", 0xFFC0CB);
        NAMES.put("violet", 0xEE82EE);
        NAMES.put("dodgerblue", 0x1E90FF);
        NAMES.put("deepskyblue", 0x00BFFF);
        NAMES.put("royalblue", 0x4169E1);
        NAMES.put("steelblue", 0x4682B4);
        NAMES.put("skyblue", 0x87CEEB);
        NAMES.put("lightblue", 0xADD8E6);
        NAMES.put("darkblue", 0x00008B);
        NAMES.put("darkgreen", 0x006400);
        NAMES.put("lightgreen", 0x90EE90);
        NAMES.put("limegreen", 0x32CD32);
        NAMES.put("seagreen", 0x2E8B57);
        NAMES.put("springgreen", 0x00FF7F);
        NAMES.put("darkred", 0x8B0000);
        NAMES.put("crimson", 0xDC143C);
        NAMES.put("tomato", 0xFF6347);
        NAMES.put("orangered", 0xFF4500);
        NAMES.put("darkorange", 0xFF8C00);
        NAMES.put("coral", 0xFF7F50);
        NAMES.put("salmon", 0xFA8072);
        NAMES.put("khaki", 0xF0E68C);
        NAMES.put("wheat", 0xF5DEB3);
        NAMES.put("tan", 0xD2B48C);
        NAMES.put("chocolate", 0xD2691E);
        NAMES.put("sienna", 0xA0522D);
        NAMES.put("indigo", 0x4B0082);
        NAMES.put("orchid", 0xDA70D6);
        NAMES.put("plum", 0xDDA0DD);
        NAMES.put("turquoise", 0x40E0D0);
        NAMES.put("slategray", 0x708090);
        NAMES.put("dimgray", 0x696969);
    }

    private ColorCodec() {
    }

    /**
     * Reads a colour name ("Red", "clrRed"), a C'r,g,b' or C'0xRRGGBB' literal, "#RRGGBB", a
     * "0x" hex number or a decimal number. Text that is none of these gives 0 (black).
     */
    public static int parseColor(String text) {
        if (text == null) return 0;
        String s = text.trim();
        // The trailing comma is dropped first, so "Red," and "C'1,2,3'," both parse.
        if (s.endsWith(",")) s = s.substring(0, s.length() - 1).trim();
        // The length check keeps a lone quote character from being taken as both the opening and
        // the closing quote.
        if (s.startsWith("\"") && s.endsWith("\"") && s.length() >= 2) s = s.substring(1, s.length() - 1).trim();
        try {
            if ((s.startsWith("C'") || s.startsWith("c'")) && s.endsWith("'") && s.length() >= 3) {
                String body = s.substring(2, s.length() - 1).trim();
                String[] parts = body.split(",");
                // Exactly three comma-separated parts are read as r, g, b; any other count treats
                // the whole body as one number, so C'0xFF8000' gives 0xFF8000.
                if (parts.length == 3) {
                    // Each part keeps only its low byte, so a component of 300 becomes 44 instead
                    // of being rejected.
                    int r = parseNumber(parts[0].trim()) & 0xFF;
                    int g = parseNumber(parts[1].trim()) & 0xFF;
                    int b = parseNumber(parts[2].trim()) & 0xFF;
                    return (r << 16) | (g << 8) | b;
                }
                return parseNumber(body) & 0xFFFFFF;
            }
            // "#" text is hex without a 0x prefix, so "#FFA500" gives 0xFFA500; text that is not
            // hex throws and ends in the 0 returned below.
            if (s.startsWith("#")) return Integer.parseInt(s.substring(1), 16) & 0xFFFFFF;
            // Plain decimal text may start with a minus sign, and its result is returned as
            // parsed, without the 24-bit mask used above.
            if (s.startsWith("0x") || s.startsWith("0X") || s.matches("-?\\d+")) return parseNumber(s);
        } catch (NumberFormatException e) {
            return 0;
        }
        // Reached only when no numeric form matched, so "clrRed", "RED" and "red" all find
        // 0xFF0000.
        String name = s.toLowerCase();
        if (name.startsWith("clr")) name = name.substring(3);
        Integer value = NAMES.get(name);
        return value != null ? value : 0;
    }

    /** "#RRGGBB" from the low 24 bits of the value. */
    public static String toHex(int color) {
        // Higher bits are masked off and the value is zero-padded to six uppercase hex digits, so
        // 0xFF gives "#0000FF".
        return String.format("#%06X", color & 0xFFFFFF);
    }

    /**
     * Parses as a long so hex up to FFFFFFFF fits, then the cast keeps the low 32 bits; bad text
     * throws NumberFormatException, which parseColor turns into 0.
     */
    private static int parseNumber(String s) {
        if (s.startsWith("0x") || s.startsWith("0X")) return (int) Long.parseLong(s.substring(2), 16);
        return (int) Long.parseLong(s);
    }
}
