package com.zalronix.ui;

/** يُطبّع إدخال رمز العقد: يقطع ما بعد '|' (مثل "EURUSD | EUR vs USD")، ويعيد الرمز المطابق من مراقبة السوق إن وُجد، وإلا يتحقق من صيغته. */
public final class SymbolNormalizer {
    private SymbolNormalizer() {}

    public static String normalizeSymbol(String raw) {
        if (raw == null) return null;
        String s = raw.trim();
        int pipe = s.indexOf('|');
        if (pipe >= 0) s = s.substring(0, pipe).trim();
        // Text after a pipe is dropped first. An empty result, more than 40 characters or a line
        // break gives null.
        if (s.isEmpty() || s.length() > 40 || s.indexOf('\n') >= 0 || s.indexOf('\r') >= 0) return null;

        try {
            com.zalronix.controller.MarketWatchAreaController mw = com.zalronix.controller.MarketWatchAreaController.getInstance();
            java.util.List<String> all = mw != null ? mw.getAllSymbols() : null;
            if (all != null) {
                for (String cand : all) {
                    // A case-insensitive match returns the Market Watch spelling, e.g. "eurusd"
                    // gives "EURUSD" when listed. Lookup errors are ignored.
                    if (cand != null && cand.equalsIgnoreCase(s)) return cand;
                }
            }
        } catch (Exception ignored) { }

        // An unlisted symbol must start with a letter or digit.
        if (!s.matches("[\\p{L}\\p{N}][\\p{L}\\p{N}.#_\\-+=&/!$%@]*")) return null;
        return s;
    }
}
