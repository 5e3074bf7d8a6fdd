/*
 * Holds a news article's display fields as JavaFX string properties that are set once in the
 * constructor, with plain getters and property accessors over the same objects.
 */
package com.zalronix.model;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Lightweight class to hold displayable data of a news article.
 */
public class NewsArticle {
    private final StringProperty headline;
    private final StringProperty description;
    private final StringProperty sourceName;
    private final StringProperty url;
    private final StringProperty publishedAtDisplay;

    /**
     * Values are stored exactly as given, null included, with no default text and no date
     * formatting; publishedAtDisplay must already be display-ready.
     */
    public NewsArticle(String headline, String description, String sourceName, String url, String publishedAtDisplay) {
        this.headline = new SimpleStringProperty(headline);
        this.description = new SimpleStringProperty(description);
        this.sourceName = new SimpleStringProperty(sourceName);
        this.url = new SimpleStringProperty(url);
        this.publishedAtDisplay = new SimpleStringProperty(publishedAtDisplay);
    }

    public String getHeadline() { return headline.get(); }
    public String getDescription() { return description.get(); }
    public String getSourceName() { return sourceName.get(); }
    public String getUrl() { return url.get(); }
    public String getPublishedAtDisplay() { return publishedAtDisplay.get(); }

    /**
     * The properties themselves are returned, so callers can still change a value through set() or
     * bind to it even though the class has no setters.
     */
    public StringProperty headlineProperty() { return headline; }
    public StringProperty descriptionProperty() { return description; }
    public StringProperty sourceNameProperty() { return sourceName; }
    public StringProperty urlProperty() { return url; }
    public StringProperty publishedAtDisplayProperty() { return publishedAtDisplay; }
}
