/*
 * Converts between epoch seconds, calendar fields and text, reading calendar fields in UTC, and
 * supplies a current time that outside code can drive. Two static fields are shared process-wide.
 * setChartTime pins currentTime, and its aliases currentTimeSeconds and serverTime, to a fixed
 * value. When no chart time is set, setServerTimeOffset shifts the live clock by whole hours.
 * Parse and build helpers return 0 on failure, the same value as the epoch instant itself.
 */
package com.zalronix.bsl.util;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.Year;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Time and date utility functions.
 */
public final class TimeUtil {

    /**
     * Counted in hours; currentTime multiplies it by 3600, so 2 adds 7200 seconds.
     */
    private static int serverTimeOffset = 0;

    /**
     * Only a positive value takes effect, so setting 0 or a negative number returns currentTime to
     * the live clock.
     */
    private static long chartTime = 0L;

    private TimeUtil() {
    }

    public static void setServerTimeOffset(int offset) {
        serverTimeOffset = offset;
    }

    public static void setChartTime(long time) {
        chartTime = time;
    }

    public static long currentTime() {
        if (chartTime > 0) {
            return chartTime;
        }
        // Example: with offset -5 and no chart time, the result is the real UTC second minus
        // 18000.
        return Instant.now().getEpochSecond() + serverTimeOffset * 3600L;
    }

    public static long currentTimeSeconds() {
        return currentTime();
    }

    public static long systemTimeSeconds() {
        return Instant.now().getEpochSecond();
    }

    public static long utcNowSeconds() {
        return Instant.now().getEpochSecond();
    }

    /**
     * Returns a fixed 3600 whenever the system zone is in daylight saving, whatever the zone's
     * actual saving amount.
     */
    public static int daylightSavingOffset() {
        ZonedDateTime now = ZonedDateTime.now(ZoneId.systemDefault());
        return now.getZone().getRules().isDaylightSavings(now.toInstant()) ? 3600 : 0;
    }

    public static int zoneOffsetSeconds() {
        // The total offset of the system zone right now, daylight saving included.
        return ZonedDateTime.now(ZoneId.systemDefault()).getOffset().getTotalSeconds();
    }

    public static int yearOf(long unixTime) {
        // The field extractors all read the instant in UTC, not in the system zone, so hourOf can
        // differ from the local wall-clock hour.
        return LocalDateTime.ofInstant(Instant.ofEpochSecond(unixTime), ZoneOffset.UTC).getYear();
    }

    public static int monthOf(long unixTime) {
        return LocalDateTime.ofInstant(Instant.ofEpochSecond(unixTime), ZoneOffset.UTC).getMonthValue();
    }

    public static int dayOf(long unixTime) {
        return LocalDateTime.ofInstant(Instant.ofEpochSecond(unixTime), ZoneOffset.UTC).getDayOfMonth();
    }

    public static int hourOf(long unixTime) {
        return LocalDateTime.ofInstant(Instant.ofEpochSecond(unixTime), ZoneOffset.UTC).getHour();
    }

    public static int minuteOf(long unixTime) {
        return LocalDateTime.ofInstant(Instant.ofEpochSecond(unixTime), ZoneOffset.UTC).getMinute();
    }

    public static int secondOf(long unixTime) {
        return LocalDateTime.ofInstant(Instant.ofEpochSecond(unixTime), ZoneOffset.UTC).getSecond();
    }

    public static int weekdayOf(long unixTime) {
        // ISO numbering runs from Monday = 1 to Sunday = 7; % 7 maps Sunday to 0 and keeps Monday
        // through Saturday as 1 to 6.
        return LocalDateTime.ofInstant(Instant.ofEpochSecond(unixTime), ZoneOffset.UTC).getDayOfWeek().getValue() % 7;
    }

    public static int dayOfYearOf(long unixTime) {
        return LocalDateTime.ofInstant(Instant.ofEpochSecond(unixTime), ZoneOffset.UTC).getDayOfYear();
    }

    /** Formats epoch seconds using flags for date, time, and seconds output. */
    public static String formatTime(long unixTime, int flags) {
        LocalDateTime dt = LocalDateTime.ofInstant(Instant.ofEpochSecond(unixTime), ZoneOffset.UTC);
        StringBuilder sb = new StringBuilder();

        // Bit 1 adds the date, bit 2 adds hours and minutes, and bit 4 adds seconds. Flags 7 give
        // "yyyy.MM.dd HH:mm:ss"; flags 4 alone give "HH:mm:ss" after a separating space if a date
        // precedes it.
        if ((flags & 1) != 0) {
            sb.append(dt.format(DateTimeFormatter.ofPattern("yyyy.MM.dd")));
        }

        if ((flags & 2) != 0) {
            if (sb.length() > 0) {
                sb.append(" ");
            }
            sb.append(dt.format(DateTimeFormatter.ofPattern("HH:mm")));
        }

        if ((flags & 4) != 0) {
            if ((flags & 2) != 0) {
                sb.append(dt.format(DateTimeFormatter.ofPattern(":ss")));
            } else {
                if (sb.length() > 0) {
                    sb.append(" ");
                }
                sb.append(dt.format(DateTimeFormatter.ofPattern("HH:mm:ss")));
            }
        }

        // With no known bit set, for example flags 0 or 8, the date alone is returned, so the
        // result is never empty.
        if (sb.length() == 0) {
            sb.append(dt.format(DateTimeFormatter.ofPattern("yyyy.MM.dd")));
        }

        return sb.toString();
    }

    public static String formatTimeDefault(long unixTime) {
        // Flags 3 select date plus hours and minutes, with no seconds.
        return formatTime(unixTime, 3);
    }

    public static String formatTimeFlags(long unixTime, int flags) {
        return formatTime(unixTime, flags);
    }

    public static String formatTimeStandard(long unixTime) {
        return formatTimeDefault(unixTime);
    }

    /** Parses a time-only, date-time or date-only string into epoch seconds; returns 0 on failure. */
    public static long parseTime(String timeStr) {
        if (timeStr == null || timeStr.isEmpty()) {
            return 0;
        }

        try {
            timeStr = timeStr.trim();

            // A bare time such as "9:30" is placed on today's UTC date. Hours above 23 or minutes
            // above 59 make LocalTime throw, which ends in the 0 fallback.
            if (timeStr.matches("\\d{1,2}:\\d{2}(:\\d{2})?")) {
                // The date is taken in UTC, matching how the result is read.
                LocalDate today = LocalDate.now(ZoneOffset.UTC);
                String[] parts = timeStr.split(":");
                int hour = Integer.parseInt(parts[0]);
                int min = Integer.parseInt(parts[1]);
                int sec = parts.length > 2 ? Integer.parseInt(parts[2]) : 0;

                LocalDateTime dt = LocalDateTime.of(today, LocalTime.of(hour, min, sec));
                return dt.toEpochSecond(ZoneOffset.UTC);
            }

            // Splits on single spaces, so two spaces leave an empty time part whose parse throws.
            // Dates are read year, month, day, with '/', '-' or '.' between them, and a time may
            // be just an hour, as in "yyyy-MM-dd HH".
            if (timeStr.contains(" ")) {
                String[] parts = timeStr.split(" ");
                String datePart = parts[0];
                String timePart = parts.length > 1 ? parts[1] : "00:00";

                String[] dateParts = datePart.replace("/", ".").replace("-", ".").split("\\.");
                int year = Integer.parseInt(dateParts[0]);
                int month = Integer.parseInt(dateParts[1]);
                int day = Integer.parseInt(dateParts[2]);

                String[] timeParts = timePart.split(":");
                int hour = Integer.parseInt(timeParts[0]);
                int min = timeParts.length > 1 ? Integer.parseInt(timeParts[1]) : 0;
                int sec = timeParts.length > 2 ? Integer.parseInt(timeParts[2]) : 0;

                LocalDateTime dt = LocalDateTime.of(year, month, day, hour, min, sec);
                return dt.toEpochSecond(ZoneOffset.UTC);
            }

            String[] dateParts = timeStr.replace("/", ".").replace("-", ".").split("\\.");
            int year = Integer.parseInt(dateParts[0]);
            int month = Integer.parseInt(dateParts[1]);
            int day = Integer.parseInt(dateParts[2]);

            LocalDateTime dt = LocalDateTime.of(year, month, day, 0, 0, 0);
            return dt.toEpochSecond(ZoneOffset.UTC);

        } catch (Exception e) {
            System.err.println("StrToTime error: " + e.getMessage() + " for: " + timeStr);
            return 0;
        }
    }

    public static long parseTimeValue(String timeStr) {
        return parseTime(timeStr);
    }

    public static long serverTime() {
        return currentTime();
    }

    /** Builds epoch seconds from date/time components in UTC. */
    public static long epochFromParts(int year, int month, int day, int hour, int min, int sec) {
        try {
            // Out-of-range parts, such as month 13 or 30 February, make LocalDateTime throw and
            // return 0.
            return LocalDateTime.of(year, month, day, hour, min, sec).toEpochSecond(ZoneOffset.UTC);
        } catch (Exception e) {
            return 0;
        }
    }

    public static long toEpochSeconds(LocalDateTime dt) {
        // Null returns 0. Any other value is read as a UTC wall time.
        if (dt == null) {
            return 0;
        }
        return dt.toEpochSecond(ZoneOffset.UTC);
    }

    public static LocalDateTime toLocalDateTime(long unixTime) {
        return LocalDateTime.ofInstant(Instant.ofEpochSecond(unixTime), ZoneOffset.UTC);
    }

    public static boolean isLeapYear(int year) {
        return Year.isLeap(year);
    }

    public static int daysInMonth(int year, int month) {
        // A month outside 1 to 12 throws DateTimeException, since there is no guard here.
        return YearMonth.of(year, month).lengthOfMonth();
    }
}
