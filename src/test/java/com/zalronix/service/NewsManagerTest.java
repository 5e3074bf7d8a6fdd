/*
 * Feeds single JSON objects to NewsManager.parseArticle and checks the NewsArticle it builds: the
 * headline from title, the source name from the nested source object, and the publish time for
 * display.
 */
package com.zalronix.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zalronix.model.NewsArticle;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** One article of the news feed as the News tab lists it. */
class NewsManagerTest {

    @Test
    void articleFieldsAndPublishTime() {
        NewsArticle a = NewsManager.parseArticle(new JSONObject(
                "{\"title\":\"Rates\",\"description\":\"d\",\"url\":\"u\",\"publishedAt\":\"2025-03-04T05:06:07Z\","
                        + "\"source\":{\"name\":\"Wire\"}}"));
        assertEquals("Rates", a.getHeadline());
        assertEquals("Wire", a.getSourceName());
        // The timestamp is shown with its written clock time, cut to minutes, with seconds and the
        // zone marker dropped.
        assertEquals("2025-03-04 05:06", a.getPublishedAtDisplay());
    }

    @Test
    void missingFieldsFallBackAndAnUnreadableTimeIsKept() {
        // An object holding only a time that cannot be parsed: defaults fill the headline and the
        // source, and the raw text is shown as it was given.
        NewsArticle a = NewsManager.parseArticle(new JSONObject("{\"publishedAt\":\"yesterday\"}"));
        assertEquals("No Title", a.getHeadline());
        assertEquals("Unknown Source", a.getSourceName());
        assertEquals("yesterday", a.getPublishedAtDisplay());
    }
}
