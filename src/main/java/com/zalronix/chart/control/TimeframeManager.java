package com.zalronix.chart.control;

import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;

/**
 * Timeframe manager for the chart.
 * Supports M1, M5, M15, M30, H1, H4, D1, W1, MN1
 */
public class TimeframeManager {

    // Current state
    private String currentTimeframe = "M15"; // Default 15 minutes
    /**
     * Always changed together with currentTimeframe in setTimeframe. It is the divisor in
     * candlesInDays, getCandleCountForSession and the candle-step methods, and every table value
     * is positive, so it is never zero.
     */
    private int minutesPerCandle = 15;

    // Supported timeframes, from shortest to longest
    private static final List<String> TIMEFRAMES = Arrays.asList(
            "M1", "M5", "M15", "M30", "H1", "H4", "D1", "W1", "MN1"
    );

    /**
     * Minutes are stored as text and parsed on each lookup. A code must appear both here and in
     * TIMEFRAMES; a TIMEFRAMES entry with no row here gets the 15-minute fallback.
     */
    private static final String[][] TIMEFRAME_MINUTES = {
            {"M1",  "1"},      // 1 minute
            {"M5",  "5"},      // 5 minutes
            {"M15", "15"},     // 15 minutes
            {"M30", "30"},     // 30 minutes
            {"H1",  "60"},     // 1 hour
            {"H4",  "240"},    // 4 hours
            {"D1",  "1440"},   // 1 day
            {"W1",  "10080"},  // 1 week (7 * 1440)
            {"MN1", "43200"}   // 1 month (30 * 1440)
    };

    /**
     * Set timeframe and update internal state
     */
    public void setTimeframe(String timeframe) {
        // Matching ignores case, so "h1" is stored as "H1". Null or unknown input leaves the state
        // unchanged and gives no signal.
        if (timeframe != null && TIMEFRAMES.contains(timeframe.toUpperCase())) {
            this.currentTimeframe = timeframe.toUpperCase();
            this.minutesPerCandle = lookupMinutes(currentTimeframe);
        }
    }

    /**
     * Get current timeframe
     */
    public String getTimeframe() {
        return currentTimeframe;
    }

    /**
     * Get minutes per candle for current timeframe
     */
    public int getMinutesPerCandle() {
        return minutesPerCandle;
    }

    /**
     * Get available timeframes
     */
    public List<String> getAvailableTimeframes() {
        // This is the shared static list, not a copy. Arrays.asList is fixed-size, so add and
        // remove throw UnsupportedOperationException.
        return TIMEFRAMES;
    }

    /**
     * Lookup minutes for timeframe
     */
    private int lookupMinutes(String timeframe) {
        for (String[] tf : TIMEFRAME_MINUTES) {
            if (tf[0].equals(timeframe)) {
                return Integer.parseInt(tf[1]);
            }
        }
        return 15; // Default fallback
    }

    /**
     * Format timestamp label based on timeframe
     */
    public String formatLabel(LocalDateTime dateTime) {
        if (dateTime == null) return "";

        switch (currentTimeframe) {
            case "M1":
            case "M5":
            case "M15":
            case "M30":
                return dateTime.format(DateTimeFormatter.ofPattern("MM-dd HH:mm"));
            case "H1":
            case "H4":
                // Only the minutes are masked; the hour is printed as given. For H4, align the
                // timestamp first if the label should show a 4-hour boundary.
                return dateTime.format(DateTimeFormatter.ofPattern("MM-dd HH:00"));
            case "D1":
                return dateTime.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
            case "W1":
                return dateTime.format(DateTimeFormatter.ofPattern("YYYY-'W'ww"));
            case "MN1":
                return dateTime.format(DateTimeFormatter.ofPattern("yyyy-MM"));
            default:
                return dateTime.format(DateTimeFormatter.ofPattern("MM-dd HH:mm"));
        }
    }

    /**
     * Get detailed timeframe description
     */
    public String getTimeframeDescription() {
        switch (currentTimeframe) {
            case "M1":  return "1 Minute";
            case "M5":  return "5 Minutes";
            case "M15": return "15 Minutes";
            case "M30": return "30 Minutes";
            case "H1":  return "1 Hour";
            case "H4":  return "4 Hours";
            case "D1":  return "1 Day";
            case "W1":  return "1 Week";
            case "MN1": return "1 Month";
            default:    return "Unknown";
        }
    }

    // Utility methods
    public boolean isIntradayTimeframe() {
        return Arrays.asList("M1", "M5", "M15", "M30", "H1", "H4").contains(currentTimeframe);
    }

    public boolean isDailyOrHigher() {
        return Arrays.asList("D1", "W1", "MN1").contains(currentTimeframe);
    }

    public void nextTimeframe() {
        // currentTimeframe only ever holds a TIMEFRAMES entry, so the index is never -1. Stepping
        // stops at either end and does not wrap.
        int currentIndex = TIMEFRAMES.indexOf(currentTimeframe);
        if (currentIndex < TIMEFRAMES.size() - 1) {
            setTimeframe(TIMEFRAMES.get(currentIndex + 1));
        }
    }

    public void previousTimeframe() {
        int currentIndex = TIMEFRAMES.indexOf(currentTimeframe);
        if (currentIndex > 0) {
            setTimeframe(TIMEFRAMES.get(currentIndex - 1));
        }
    }
    /**
     * Calculate candles needed for specific number of days
     */
    public int candlesInDays(int days) {
        // Uses int arithmetic and truncates. For example, 5 days on M15 is 7200 / 15 = 480, but 3
        // days on W1 is 4320 / 10080 = 0. Negative days give a negative count.
        int minutesInDays = days * 24 * 60;
        return minutesInDays / minutesPerCandle;
    }

    /**
     * Get typical trading session candle count
     */
    public int getCandleCountForSession() {
        // Trading session minutes
        int sessionMinutes = 8 * 60; // 8 hours = 480 minutes
        // 480 minutes gives 2 candles on H4 and 0 on D1 or longer.
        return sessionMinutes / minutesPerCandle;
    }

    /**
     * Align timestamp to candle start boundary
     */
    public LocalDateTime alignToCandleStart(LocalDateTime timestamp) {
        // A null timestamp returns the current time without aligning it.
        if (timestamp == null) return LocalDateTime.now();

        switch (currentTimeframe) {
            case "M1":  return timestamp.withSecond(0).withNano(0);
            // Truncates down to the bucket, e.g. 10:37:45 on M15 becomes 10:30:00.
            case "M5":  return timestamp.withMinute((timestamp.getMinute() / 5) * 5).withSecond(0).withNano(0);
            case "M15": return timestamp.withMinute((timestamp.getMinute() / 15) * 15).withSecond(0).withNano(0);
            case "M30": return timestamp.withMinute((timestamp.getMinute() / 30) * 30).withSecond(0).withNano(0);
            case "H1":  return timestamp.withMinute(0).withSecond(0).withNano(0);
            // Buckets start at hours 0, 4, 8, 12, 16 and 20, so 14:50 becomes 12:00.
            case "H4":  return timestamp.withHour((timestamp.getHour() / 4) * 4).withMinute(0).withSecond(0).withNano(0);
            case "D1":  return timestamp.withHour(0).withMinute(0).withSecond(0).withNano(0);
            case "W1":
                // Start of week (Monday)
                return timestamp.with(DayOfWeek.MONDAY).withHour(0).withMinute(0).withSecond(0).withNano(0);
            case "MN1": return timestamp.withDayOfMonth(1).withHour(0).withMinute(0).withSecond(0).withNano(0);
            default:    return timestamp.withSecond(0).withNano(0);
        }
    }

    /**
     * Calculate next candle start time
     */
    public LocalDateTime nextCandleStart(LocalDateTime currentTime) {
        LocalDateTime aligned = alignToCandleStart(currentTime);
        // Adds a fixed number of minutes. For MN1 that is 30 days after the 1st, e.g. January 1
        // becomes January 31.
        return aligned.plusMinutes(minutesPerCandle);
    }

    /**
     * Calculate previous candle start time
     */
    public LocalDateTime previousCandleStart(LocalDateTime currentTime) {
        LocalDateTime aligned = alignToCandleStart(currentTime);
        return aligned.minusMinutes(minutesPerCandle);
    }

    /**
     * Get recommended chart view range for current timeframe
     */
    public int getRecommendedVisibleCandles() {
        switch (currentTimeframe) {
            case "M1":  return 100;  // About 1.7 hours
            case "M5":  return 150;  // About 12.5 hours
            case "M15": return 150;  // About 37.5 hours (1.5 days)
            case "M30": return 100;  // About 2 days
            case "H1":  return 80;   // About 3.3 days
            case "H4":  return 60;   // About 10 days
            case "D1":  return 50;   // About 50 days
            case "W1":  return 40;   // About 9 months
            case "MN1": return 30;   // About 2.5 years
            default:    return 150;
        }
    }

    /**
     * Get rendering detail level based on timeframe
     */
    public String getDetailLevel() {
        // Everything not listed, including H4, D1, W1 and MN1, falls through to LOW.
        if (Arrays.asList("M1", "M5").contains(currentTimeframe)) {
            return "HIGH";    // More detail, tighter spacing
        } else if (Arrays.asList("M15", "M30", "H1").contains(currentTimeframe)) {
            return "MEDIUM";  // Balanced detail
        } else {
            return "LOW";     // Less detail, wider view
        }
    }

    /**
     * Summary and validation methods
     */
    public String getTimeframeInfo() {
        return String.format("Timeframe: %s (%s) - %d minutes per candle",
                currentTimeframe, getTimeframeDescription(), minutesPerCandle);
    }

    public boolean isSupportedTimeframe(String timeframe) {
        // Uses the same test as setTimeframe, so true means setTimeframe will accept the value.
        return timeframe != null && TIMEFRAMES.contains(timeframe.toUpperCase());
    }
}
