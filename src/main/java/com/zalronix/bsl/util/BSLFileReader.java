package com.zalronix.bsl.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Turns BSL source bytes into text with a guessed encoding and "\n" line endings, and classifies
 * the text by keywords.
 */
public class BSLFileReader {

    /**
     * Membaca file BSL dengan deteksi encoding otomatis
     */
    public static String readFile(File file) throws IOException {
        return readFile(file.toPath());
    }

    /**
     * Membaca file BSL dengan deteksi encoding otomatis
     */
    public static String readFile(Path path) throws IOException {
        byte[] bytes = Files.readAllBytes(path);
        return decodeBytes(bytes);
    }

    /**
     * Mendekode bytes dengan mendeteksi encoding
     */
    public static String decodeBytes(byte[] bytes) {
        // A null or empty array gives "" without any encoding checks.
        if (bytes == null || bytes.length == 0) {
            return "";
        }

        String content;

        // 1. Cek UTF-16 LE BOM (FF FE)
        if (bytes.length >= 2 && (bytes[0] & 0xFF) == 0xFF && (bytes[1] & 0xFF) == 0xFE) {
            // The UTF-16LE charset does not drop the FF FE mark, so it decodes to a leading U+FEFF
            // that is removed below.
            content = new String(bytes, StandardCharsets.UTF_16LE);
            // Hapus BOM jika masih ada
            if (content.length() > 0 && content.charAt(0) == '\uFEFF') {
                content = content.substring(1);
            }
        }
        // 2. Cek UTF-16 BE BOM (FE FF)
        else if (bytes.length >= 2 && (bytes[0] & 0xFF) == 0xFE && (bytes[1] & 0xFF) == 0xFF) {
            content = new String(bytes, StandardCharsets.UTF_16BE);
            if (content.length() > 0 && content.charAt(0) == '\uFEFF') {
                content = content.substring(1);
            }
        }
        // 3. Cek UTF-8 BOM (EF BB BF)
        else if (bytes.length >= 3 && (bytes[0] & 0xFF) == 0xEF && (bytes[1] & 0xFF) == 0xBB && (bytes[2] & 0xFF) == 0xBF) {
            // Skips the three mark bytes so the text has no leading U+FEFF.
            content = new String(bytes, 3, bytes.length - 3, StandardCharsets.UTF_8);
        } else {
            // 4. Cek apakah mengandung FF FE di tengah (sebelum posisi 1000)
            int bomIndex = findUTF16BOM(bytes);
            // Only a mark found before byte 1000 splits the input. Earlier bytes are read as UTF-8
            // and the rest as UTF-16.
            if (bomIndex > 0 && bomIndex < 1000) {
                // Konversi bagian sebelum BOM sebagai UTF-8, sisanya sebagai UTF-16
                String prefix = new String(bytes, 0, bomIndex, StandardCharsets.UTF_8);
                byte[] remaining = new byte[bytes.length - bomIndex];
                System.arraycopy(bytes, bomIndex, remaining, 0, remaining.length);
                // The UTF_16 charset reads the leading FF FE as little-endian and drops it.
                String suffix = new String(remaining, StandardCharsets.UTF_16);
                content = prefix + suffix;
            }
            // 5. Default: coba UTF-16 jika banyak null bytes, else UTF-8
            else if (hasFrequentNullBytes(bytes)) {
                // Used when the sample looks like UTF-16 with no mark. Little-endian is assumed.
                content = new String(bytes, StandardCharsets.UTF_16LE);
            } else {
                content = new String(bytes, StandardCharsets.UTF_8);
            }
        }

        // Bersihkan null characters
        content = content.replace("\0", "");
        // Normalisasi line ending
        content = content.replace("\r\n", "\n");
        // This must run after the "\r\n" replacement. Otherwise "\r\n" would become "\n\n".
        content = content.replace("\r", "\n");

        return content;
    }

    /**
     * Mencari posisi BOM UTF-16 (FF FE) di dalam byte array
     */
    private static int findUTF16BOM(byte[] bytes) {
        // Starts at 1 because a mark at 0 is handled earlier. Scans pairs up to index 1999, and
        // stops so that i + 1 stays in bounds. Returns -1 when no mark is found.
        for (int i = 1; i < Math.min(bytes.length - 1, 2000); i++) {
            if ((bytes[i] & 0xFF) == 0xFF && (bytes[i + 1] & 0xFF) == 0xFE) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Cek apakah file mengandung banyak null bytes (tanda UTF-16)
     */
    private static boolean hasFrequentNullBytes(byte[] bytes) {
        int nullCount = 0;
        int sampleSize = Math.min(bytes.length, 200);
        for (int i = 0; i < sampleSize; i++) {
            if (bytes[i] == 0) nullCount++;
        }
        // True when more than a fifth of the first 200 bytes are zero, e.g. over 40 of 200. For a
        // 3-byte input, 3 / 5 is 0, so one zero byte is enough.
        return nullCount > sampleSize / 5;
    }

    /**
     * Mendeteksi tipe file berdasarkan konten
     */
    public static String detectFileType(String content) {
        // Matching is case-insensitive substring search, so keywords inside comments or strings
        // also count.
        if (content == null) return "unknown";

        String lower = content.toLowerCase();

        // Indicator keywords are checked first. Text with both OnCalculate and OrderSend is
        // reported as "indicator".
        if (lower.contains("#property indicator_") ||
                lower.contains("oncalculate") ||
                lower.contains("setindexbuffer") ||
                lower.contains("indicatorbuffers")) {
            return "indicator";
        }

        if (lower.contains("ordersend") ||
                lower.contains("orderclose") ||
                lower.contains("ordermodify") ||
                (lower.contains("#property copyright") && lower.contains("ontick"))) {
            return "expert";
        }

        if (lower.contains("void onstart()") ||
                lower.contains("int onstart()")) {
            return "script";
        }

        return "unknown";
    }
}
