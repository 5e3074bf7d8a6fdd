/*
 * Fetches business headlines over HTTP in a JavaFX Service and passes the parsed list to
 * caller-supplied callbacks. fetchNews stores the callbacks in fields and starts a new
 * FetchNewsService unless one is already running. The task reads the JSON body, requires status
 * "ok", and converts each article with parseArticle. The succeeded and failed handlers then
 * forward the list, or the exception message, to whichever callbacks are stored at that moment.
 * cancelFetch and isFetching both act on the same service field.
 */
package com.zalronix.service;

import com.zalronix.model.NewsArticle;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsManager {

    /**
     * Appended to the default URL and replaced with "***" whenever that URL is logged.
     */
    private static final String NEWS_API_KEY = "YOUR_NEWSAPI_KEY";

    /** The feed's address: the system property bstrader.news.url when set, else NewsAPI's headlines. */
    private static final String NEWS_API_URL = System.getProperty("bstrader.news.url",
            "https://newsapi.org/v2/top-headlines?country=us&category=business&pageSize=50&apiKey=" + NEWS_API_KEY);

    /**
     * Replaced by a new instance each time a fetch starts, so cancelFetch and isFetching always
     * see the latest fetch.
     */
    private FetchNewsService fetchNewsService;
    /**
     * The handlers read these fields when the task finishes, not when it starts. A fetchNews call
     * made during a running fetch therefore sends that fetch's result to the newer callbacks.
     */
    private Consumer<List<NewsArticle>> onSuccessCallback;
    private Consumer<String> onErrorCallback;

    public void fetchNews(Consumer<List<NewsArticle>> onSuccess, Consumer<String> onError) {
        this.onSuccessCallback = onSuccess;
        this.onErrorCallback = onError;

        // While a fetch runs, this call only swaps the callbacks and starts nothing. A finished or
        // cancelled service is replaced rather than restarted.
        if (fetchNewsService == null || !fetchNewsService.isRunning()) {
            fetchNewsService = new FetchNewsService();

            fetchNewsService.setOnSucceeded((WorkerStateEvent event) -> {
                // getValue holds the list returned by call(). The cast is unchecked because the
                // event source is a generic Worker.
                List<NewsArticle> articles = (List<NewsArticle>) event.getSource().getValue();
                if (onSuccessCallback != null) {
                    onSuccessCallback.accept(articles);
                }
            });

            fetchNewsService.setOnFailed(event -> {
                // This is the exception rethrown by call(). For example, a 401 response arrives as
                // "HTTP Error 401: " followed by the error body.
                Throwable exception = fetchNewsService.getException();
                String errorMessage = exception != null ? exception.getMessage() : "Unknown error";
                if (onErrorCallback != null) {
                    onErrorCallback.accept(errorMessage);
                }
            });

            // call() runs on a background thread, while the handlers above run on the JavaFX
            // Application Thread.
            fetchNewsService.start();
        }
    }

    public void cancelFetch() {
        if (fetchNewsService != null && fetchNewsService.isRunning()) {
            // No onCancelled handler is set, so a cancelled fetch invokes neither callback.
            fetchNewsService.cancel();
        }
    }

    public boolean isFetching() {
        return fetchNewsService != null && fetchNewsService.isRunning();
    }

    /**
     * One NewsAPI article object as a NewsArticle. Missing fields give "No Title", empty text or
     * "Unknown Source"; the publish time is shown as "yyyy-MM-dd HH:mm" when it parses.
     */
    public static NewsArticle parseArticle(JSONObject articleJson) {
        // optString returns the default when the key is absent or holds JSON null.
        String title = articleJson.optString("title", "No Title");
        String description = articleJson.optString("description", "");
        String articleUrl = articleJson.optString("url", "");
        String publishedAt = articleJson.optString("publishedAt", "");
        String source = "Unknown Source";

        JSONObject sourceObj = articleJson.optJSONObject("source");
        if (sourceObj != null) {
            source = sourceObj.optString("name", "Unknown Source");
        }

        // Format date; keep the raw value if it cannot be parsed
        String readablePublishedAt = publishedAt;
        try {
            // Needs an ISO timestamp with an offset or zone. The result keeps that zone, so a
            // value ending in Z prints in UTC, not local time. An empty or malformed value lands
            // in the catch and is kept as is.
            ZonedDateTime zdt = ZonedDateTime.parse(publishedAt);
            readablePublishedAt = zdt.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
        } catch (Exception e) {
            System.err.println("Failed to parse date: " + publishedAt);
        }

        NewsArticle article = new NewsArticle(
                title,
                description,
                source,
                articleUrl,
                readablePublishedAt
        );
        return article;
    }

    private class FetchNewsService extends Service<List<NewsArticle>> {

        @Override
        protected Task<List<NewsArticle>> createTask() {
            return new Task<List<NewsArticle>>() {

                @Override
                protected List<NewsArticle> call() throws Exception {
                    // Sets the task's message property, which bound UI can observe.
                    updateMessage("Fetching news from NewsAPI...");

                    // The API key is masked in the log output
                    System.out.println("NewsManager: Fetching news from: " + NEWS_API_URL.replace(NEWS_API_KEY, "***"));
                    List<NewsArticle> articles = new ArrayList<>();
                    HttpURLConnection connection = null;

                    try {
                        URL url = new URL(NEWS_API_URL);
                        connection = (HttpURLConnection) url.openConnection();
                        connection.setRequestMethod("GET");
                        connection.setRequestProperty("User-Agent", "BSTrader/1.0");
                        // Times are in milliseconds: 10 s to connect and 15 s per read. A timeout
                        // throws, reaches the catch below and fails the service.
                        connection.setConnectTimeout(10000);
                        connection.setReadTimeout(15000);

                        // This call sends the request and blocks until the status line arrives.
                        int responseCode = connection.getResponseCode();
                        System.out.println("NewsManager: Response Code: " + responseCode);

                        if (responseCode == HttpURLConnection.HTTP_OK) {

                            // Read response using try-with-resources for automatic closing
                            try (BufferedReader reader = new BufferedReader(
                                    new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {

                                StringBuilder response = new StringBuilder();
                                String line;
                                while ((line = reader.readLine()) != null) {
                                    // readLine drops line breaks. Joining the lines without them
                                    // only removes whitespace between JSON tokens.
                                    response.append(line);
                                }

                                JSONObject jsonResponse = new JSONObject(response.toString());

                                // Check API Status
                                if (!"ok".equals(jsonResponse.optString("status"))) {
                                    String err = "NewsAPI error: " + jsonResponse.optString("message", "Unknown error");
                                    System.err.println("NewsManager: " + err);
                                    throw new Exception(err);
                                }

                                JSONArray articlesJson = jsonResponse.optJSONArray("articles");

                                // A missing articles array yields an empty list and a successful
                                // fetch.
                                if (articlesJson != null) {
                                    for (int i = 0; i < articlesJson.length(); i++) {
                                        // A non-object element throws here and fails the whole
                                        // fetch instead of skipping that entry.
                                        JSONObject articleJson = articlesJson.getJSONObject(i);

                                        articles.add(parseArticle(articleJson));
                                    }
                                }

                                System.out.println("NewsManager: Successfully fetched " + articles.size() + " articles");
                            }
                        } else {
                            StringBuilder errorResponse = new StringBuilder();
                            if (connection.getErrorStream() != null) {
                                try (BufferedReader errorReader = new BufferedReader(
                                        new InputStreamReader(connection.getErrorStream()))) {
                                    String line;
                                    while ((line = errorReader.readLine()) != null) {
                                        errorResponse.append(line);
                                    }
                                }
                            }
                            String errorMsg = "HTTP Error " + responseCode + ": " + errorResponse.toString();
                            System.err.println("NewsManager: " + errorMsg);
                            throw new Exception(errorMsg);
                        }

                    } catch (Exception e) {
                        System.err.println("NewsManager: Exception during fetch: " + e.getMessage());
                        e.printStackTrace();
                        throw e;
                    } finally {
                        if (connection != null) {
                            connection.disconnect();
                        }
                    }
                    // Reached only for a 200 response whose JSON status is "ok".
                    return articles;
                }
            };
        }
    }
}
