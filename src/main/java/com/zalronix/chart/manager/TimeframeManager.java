/*
 * Tracks the chart's selected candle timeframe and derives from it the minutes per candle, label
 * formats, bucket boundaries, candle counts and rendering hints. setTimeframe is the only writer
 * of the two state fields, so currentTimeframe and minutesPerCandle always change together. Most
 * queries switch on currentTimeframe, while the counting and stepping methods divide by or add
 * minutesPerCandle. The shortest-to-longest order of AVAILABLE_TIMEFRAMES is the sequence that
 * nextTimeframe and previousTimeframe walk through.
 */
package com.zalronix.chart.manager;

import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;

public class TimeframeManager {

    /**
     * Starts on M15 with its 15 minutes; both fields are only reassigned together in setTimeframe.
     */
    private String currentTimeframe = "M15";
    private int minutesPerCandle = 15;

    // Supported timeframes
    private static final List<String> AVAILABLE_TIMEFRAMES = Arrays.asList(
            "M1", "M5", "M15", "M30", "H1", "H4", "D1", "W1", "MN1"
    );

    // Minutes per timeframe
    private static final String[][] TIMEFRAME_MINUTES = {
            {"M1", "1"},
            {"M5", "5"},
            {"M15", "15"},
            {"M30", "30"},
            {"H1", "60"},
            {"H4", "240"},
            {"D1", "1440"},
            {"W1", "10080"},
            {"MN1", "43200"}
    };

    public void setTimeframe(String timeframe) {
        // Names are matched case-insensitively and stored upper-cased, so "h1" becomes "H1"; null
        // or unknown names leave both fields unchanged and raise no error.
        if (timeframe != null && AVAILABLE_TIMEFRAMES.contains(timeframe.toUpperCase())) {
            this.currentTimeframe = timeframe.toUpperCase();
            this.minutesPerCandle = getMinutesForTimeframe(currentTimeframe);
        }
    }

    public String getTimeframe() {
        return currentTimeframe;
    }

    public int getMinutesPerCandle() {
        return minutesPerCandle;
    }

    /**
     * Returns the shared static list itself, whose order is the stepping sequence used by
     * nextTimeframe and previousTimeframe.
     */
    public List<String> getAvailableTimeframes() {
        return AVAILABLE_TIMEFRAMES;
    }

    /**
     * Scans the table linearly and parses the stored string; every name setTimeframe accepts has a
     * row, so the 15-minute fallback serves only names outside it. MN1 counts a month as 30 days
     * (30 × 1440 = 43200).
     */
    private int getMinutesForTimeframe(String timeframe) {
        for (String[] tf : TIMEFRAME_MINUTES) {
            if (tf[0].equals(timeframe)) {
                return Integer.parseInt(tf[1]);
            }
        }
        return 15; // Default to M15
    }

    public String formatDateTime(LocalDateTime dateTime) {
        if (dateTime == null) return "";

        switch (currentTimeframe) {
            case "M1":
            case "M5":
            case "M15":
            case "M30":
                return dateTime.format(DateTimeFormatter.ofPattern("MM-dd HH:mm"));

            case "H1":
            case "H4":
                // The "00" is printed literally, so 10:47 on H1 or H4 shows as "MM-dd 10:00"
                // whatever the minute.
                return dateTime.format(DateTimeFormatter.ofPattern("MM-dd HH:00"));

            case "D1":
                return dateTime.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));

            case "W1":
                // Uppercase Y and ww are the week-based year and week-of-year, which follow the
                // default locale's week rules, so dates near New Year can show the neighbouring
                // year.
                return dateTime.format(DateTimeFormatter.ofPattern("YYYY-'W'ww"));

            case "MN1":
                return dateTime.format(DateTimeFormatter.ofPattern("yyyy-MM"));

            default:
                return dateTime.format(DateTimeFormatter.ofPattern("MM-dd HH:mm"));
        }
    }

    public String getTimeframeDescription() {
        switch (currentTimeframe) {
            case "M1": return "1 Minute";
            case "M5": return "5 Minutes";
            case "M15": return "15 Minutes";
            case "M30": return "30 Minutes";
            case "H1": return "1 Hour";
            case "H4": return "4 Hours";
            case "D1": return "1 Day";
            case "W1": return "1 Week";
            case "MN1": return "1 Month";
            default: return "Unknown";
        }
    }

    /**
     * This and isDailyOrHigher split the nine timeframes exactly, so exactly one is true for any
     * value setTimeframe can store.
     */
    public boolean isIntradayTimeframe() {
        return Arrays.asList("M1", "M5", "M15", "M30", "H1", "H4").contains(currentTimeframe);
    }

    public boolean isDailyOrHigher() {
        return Arrays.asList("D1", "W1", "MN1").contains(currentTimeframe);
    }

    public void nextTimeframe() {
        // currentTimeframe is always a list member, so indexOf never gives -1; at MN1 the guard
        // leaves the timeframe as is, as previousTimeframe does at M1.
        int currentIndex = AVAILABLE_TIMEFRAMES.indexOf(currentTimeframe);
        if (currentIndex < AVAILABLE_TIMEFRAMES.size() - 1) {
            setTimeframe(AVAILABLE_TIMEFRAMES.get(currentIndex + 1));
        }
    }

    public void previousTimeframe() {
        int currentIndex = AVAILABLE_TIMEFRAMES.indexOf(currentTimeframe);
        if (currentIndex > 0) {
            setTimeframe(AVAILABLE_TIMEFRAMES.get(currentIndex - 1));
        }
    }

    public int getCandleCountForPeriod(int days) {
        // Integer division truncates: 1 day on M30 gives 1440 / 30 = 48, on H4 gives 6, but on W1
        // gives 1440 / 10080 = 0.
        return (days * 24 * 60) / minutesPerCandle;
    }

    public int getCandleCountForSession() {
        // Assume trading session is 8 hours
        int sessionMinutes = 8 * 60;
        // Truncating 480 minutes: M15 gives 32, H4 gives 2, and D1, W1 and MN1 give 0.
        return sessionMinutes / minutesPerCandle;
    }

    public LocalDateTime roundToTimeframe(LocalDateTime dateTime) {
        // A null input returns the current time unrounded.
        if (dateTime == null) return LocalDateTime.now();

        switch (currentTimeframe) {
            case "M1":
                return dateTime.withSecond(0).withNano(0);

            case "M5":
                int minute5 = dateTime.getMinute();
                // Integer division floors the minute to the bucket start, so 10:47:33 becomes
                // 10:45:00 on M5 and M15 and 10:30:00 on M30.
                return dateTime.withMinute((minute5 / 5) * 5)
                        .withSecond(0).withNano(0);

            case "M15":
                int minute15 = dateTime.getMinute();
                return dateTime.withMinute((minute15 / 15) * 15)
                        .withSecond(0).withNano(0);

            case "M30":
                int minute30 = dateTime.getMinute();
                return dateTime.withMinute((minute30 / 30) * 30)
                        .withSecond(0).withNano(0);

            case "H1":
                return dateTime.withMinute(0).withSecond(0).withNano(0);

            case "H4":
                // Hours floor to 0, 4, 8, 12, 16 or 20, so 13:20 becomes 12:00.
                int hour = dateTime.getHour();
                return dateTime.withHour((hour / 4) * 4)
                        .withMinute(0).withSecond(0).withNano(0);

            case "D1":
                return dateTime.withHour(0).withMinute(0).withSecond(0).withNano(0);

            case "W1":
                // Adjusting to MONDAY keeps the Monday-to-Sunday week, so a Sunday moves back six
                // days rather than forward one.
                return dateTime.with(DayOfWeek.MONDAY)
                        .withHour(0).withMinute(0).withSecond(0).withNano(0);

            case "MN1":
                return dateTime.withDayOfMonth(1)
                        .withHour(0).withMinute(0).withSecond(0).withNano(0);

            default:
                return dateTime.withSecond(0).withNano(0);
        }
    }

    public LocalDateTime getNextCandleTime(LocalDateTime currentTime) {
        LocalDateTime rounded = roundToTimeframe(currentTime);
        // Steps a fixed number of minutes from the bucket start, so 10:47 on M15 gives 11:00;
        // MN1 steps by one calendar month instead.
        return "MN1".equals(currentTimeframe) ? rounded.plusMonths(1) : rounded.plusMinutes(minutesPerCandle);
    }

    public LocalDateTime getPreviousCandleTime(LocalDateTime currentTime) {
        // Mirrors getNextCandleTime: 10:47 on M15 rounds to 10:45 and steps back to 10:30; on W1
        // the 10080-minute step is exactly seven days, landing on the previous Monday.
        LocalDateTime rounded = roundToTimeframe(currentTime);
        return "MN1".equals(currentTimeframe) ? rounded.minusMonths(1) : rounded.minusMinutes(minutesPerCandle);
    }

    public int getRecommendedVisibleCandles() {
        // Return number of candles to show based on timeframe
        switch (currentTimeframe) {
            case "M1": return 100;   // ~100 minutes
            case "M5": return 150;   // ~12.5 hours
            case "M15": return 150;  // ~37.5 hours
            case "M30": return 100;  // ~50 hours
            case "H1": return 80;    // ~3.3 days
            case "H4": return 60;    // ~10 days
            case "D1": return 50;    // ~7 weeks
            case "W1": return 40;    // ~10 months
            case "MN1": return 30;   // ~2.5 years
            default: return 150;
        }
    }

    public String getDetailLevel() {
        // Return appropriate detail level for rendering
        if (Arrays.asList("M1", "M5").contains(currentTimeframe)) {
            return "HIGH";
        } else if (Arrays.asList("M15", "M30", "H1").contains(currentTimeframe)) {
            return "MEDIUM";
        } else {
            return "LOW";
        }
    }

    public String getTimeframeInfo() {
        return String.format("Timeframe: %s (%s) - %d minutes per candle",
                currentTimeframe, getTimeframeDescription(), minutesPerCandle);
    }

    public boolean isValidTimeframe(String timeframe) {
        // Applies the same check as setTimeframe, so true means setTimeframe would accept the
        // name.
        return timeframe != null && AVAILABLE_TIMEFRAMES.contains(timeframe.toUpperCase());
    }
}
