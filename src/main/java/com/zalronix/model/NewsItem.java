/*
 * Holds a news item's display fields as JavaFX string properties. The constructor replaces missing
 * values with fixed placeholder text and passes the publish timestamp through formatDateTime to
 * get a local "yyyy-MM-dd HH:mm" string. After construction the values are reached only through
 * the getters and the property accessors.
 */
package com.zalronix.model;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class NewsItem {
    private final StringProperty headline;
    private final StringProperty description;
    private final StringProperty sourceName;
    private final StringProperty url;
    private final StringProperty publishedAtDisplay; // Formatted for display

    public NewsItem(String headline, String description, String sourceName, String url, String publishedAt) {
        this.headline = new SimpleStringProperty(headline != null ? headline : "N/A");
        // Description falls back to the placeholder on null, on an empty string, or on the literal
        // text "null". Headline and source fall back only on null. A null url becomes an empty
        // string.
        this.description = new SimpleStringProperty(description != null && !description.equals("null") && !description.isEmpty() ? description : "No description available.");
        this.sourceName = new SimpleStringProperty(sourceName != null ? sourceName : "Unknown Source");
        this.url = new SimpleStringProperty(url != null ? url : "");
        this.publishedAtDisplay = new SimpleStringProperty(formatDateTime(publishedAt));
    }

    // Getters for properties
    public String getHeadline() { return headline.get(); }
    public StringProperty headlineProperty() { return headline; }
    public String getDescription() { return description.get(); }
    public StringProperty descriptionProperty() { return description; }
    public String getSourceName() { return sourceName.get(); }
    public StringProperty sourceNameProperty() { return sourceName; }
    public String getUrl() { return url.get(); }
    public StringProperty urlProperty() { return url; }
    public String getPublishedAtDisplay() { return publishedAtDisplay.get(); }
    public StringProperty publishedAtDisplayProperty() { return publishedAtDisplay; }

    /**
     * Tries three readings in order. First, "2023-10-05T14:30:00Z" parses as zoned and is shifted
     * into the system zone, which gives "2023-10-05 14:30" when that zone is UTC. Second,
     * "2023-10-05T14:30:00" fails the zoned parse, logs to stderr, then parses as local time with
     * no zone shift. Anything else is returned raw, cut to its first 16 characters.
     */
    private String formatDateTime(String dateTimeString) {
        if (dateTimeString == null || dateTimeString.isEmpty() || dateTimeString.equals("null")) return "N/A";
        try {
            // Example: "2023-10-05T14:30:00Z" (ISO 8601 with zone/offset)
            ZonedDateTime zdt = ZonedDateTime.parse(dateTimeString);
            return zdt.withZoneSameInstant(ZoneId.systemDefault()) // Convert to local
                    .toLocalDateTime()
                    .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
        } catch (DateTimeParseException e) {
            // This error is printed even when the zone-less parse below succeeds.
            System.err.println("Could not parse date: " + dateTimeString + " - " + e.getMessage());
            try {
                 LocalDateTime ldt = LocalDateTime.parse(dateTimeString, DateTimeFormatter.ISO_DATE_TIME); // Try without zone
                 return ldt.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
            } catch (DateTimeParseException ex) {
                return dateTimeString.length() > 16 ? dateTimeString.substring(0,16) : dateTimeString; // Fall back to the raw string, cut to 16 chars
            }
        }
    }
}
