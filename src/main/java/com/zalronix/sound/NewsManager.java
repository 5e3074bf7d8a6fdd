/*
 * Downloads up to 50 US business headlines from the NewsAPI top-headlines endpoint on a background
 * JavaFX Service and delivers the parsed articles, or an error message, to callbacks supplied by
 * the caller. fetch stores the callbacks in fields, then builds and starts a fresh service when
 * none is running. The service's task performs the HTTP GET, checks the reply and turns the JSON
 * into NewsArticle objects. The succeeded and failed handlers read the callback fields only when
 * the task ends, so the callbacks passed most recently receive the result.
 */
package com.zalronix.sound;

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

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsManager {
    // NewsAPI KEY
    private static final String apiKey = "YOUR_NEWSAPI_KEY";
    private static final String newsUrl = "https://newsapi.org/v2/top-headlines?country=us&category=business&pageSize=50&apiKey=" + apiKey;

    private NewsFetchService fetchService;
    private Consumer<List<NewsArticle>> onArticles; // Primary success callback
    private Consumer<String> onError;

    /**
     * Must be called on the JavaFX Application Thread, because Service.start checks the thread.
     * While a request is scheduled or running, no second one starts and only the callback fields
     * are replaced, so the in-flight request reports to the new callbacks. Each new request gets a
     * new service instance, since a finished Service cannot start again without a reset.
     */
    public void fetch(Consumer<List<NewsArticle>> onArticles, Consumer<String> onError) {
        this.onArticles = onArticles;
        this.onError = onError;

        if (fetchService == null || !fetchService.isRunning()) {
            fetchService = new NewsFetchService();

            fetchService.setOnSucceeded(event -> {
                // Handlers run on the FX thread, so callbacks may update UI nodes directly;
                // getValue is the list that call() returned.
                List<NewsArticle> articles = (List<NewsArticle>) event.getSource().getValue();
                if (this.onArticles != null) {
                    this.onArticles.accept(articles);
                }
            });

            fetchService.setOnFailed(event -> {
                // The message is whatever call() threw, e.g. "HTTP Error 401: ..." for a rejected
                // request or "NewsAPI error: ..." for a non-ok status.
                Throwable ex = fetchService.getException();
                String error = ex != null ? ex.getMessage() : "Unknown error";
                if (this.onError != null) {
                    this.onError.accept(error);
                }
            });

            fetchService.start();
        }
    }

    /**
     * A cancelled service fires neither the succeeded nor the failed handler, so no callback runs
     * for that request.
     */
    public void cancel() {
        if (fetchService != null && fetchService.isRunning()) {
            fetchService.cancel();
        }
    }

    public boolean isFetching() {
        return fetchService != null && fetchService.isRunning();
    }

    private class NewsFetchService extends Service<List<NewsArticle>> {
        @Override
        protected Task<List<NewsArticle>> createTask() {
            return new Task<List<NewsArticle>>() {
                @Override
                protected List<NewsArticle> call() throws Exception {
                    updateMessage("Fetching news from NewsAPI...");
                    // The API key is masked so it never reaches the log
                    System.out.println("NewsManager: Fetching news from: " + newsUrl.replace(apiKey, "***"));

                    List<NewsArticle> loadedArticles = new ArrayList<>();
                    HttpURLConnection connection = null;

                    try {
                        URL url = new URL(newsUrl);
                        connection = (HttpURLConnection) url.openConnection();
                        connection.setRequestMethod("GET");
                        connection.setRequestProperty("User-Agent", "BSTrader/1.0");
                        // Connecting waits at most 10 seconds and each read at most 15, so a
                        // stalled server fails the fetch with a timeout instead of holding the
                        // background thread.
                        connection.setConnectTimeout(10000);
                        connection.setReadTimeout(15000);

                        int responseCode = connection.getResponseCode();
                        System.out.println("NewsManager: Response Code: " + responseCode);

                        if (responseCode == 200) {
                            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                                StringBuilder response = new StringBuilder();
                                String line;
                                while ((line = reader.readLine()) != null) {
                                    response.append(line);
                                }

                                JSONObject jsonResponse = new JSONObject(response.toString());

                                String status = jsonResponse.optString("status");
                                // A 200 reply can still report an error: any status other than
                                // "ok", a missing one included, fails the fetch with the API's
                                // message.
                                if (!"ok".equals(status)) {
                                    String errorMsg = "NewsAPI error: " + jsonResponse.optString("message", "Unknown error");
                                    System.err.println("NewsManager: " + errorMsg);
                                    throw new Exception(errorMsg);
                                }

                                JSONArray articlesArray = jsonResponse.optJSONArray("articles");
                                if (articlesArray != null) {
                                    for (int i = 0; i < articlesArray.length(); i++) {
                                        // An element that is not a JSON object throws here and
                                        // fails the whole fetch rather than being skipped.
                                        JSONObject article = articlesArray.getJSONObject(i);

                                        // optString returns the fallback when a key is missing or
                                        // JSON null, so every value passed to NewsArticle is
                                        // non-null.
                                        String title = article.optString("title", "No Title");
                                        String description = article.optString("description", "");
                                        String articleUrl = article.optString("url", "");
                                        String publishedAt = article.optString("publishedAt", "");

                                        JSONObject source = article.optJSONObject("source");
                                        String sourceName = source != null ? source.optString("name", "Unknown Source") : "Unknown Source";

                                        String formattedDate = publishedAt;
                                        try {
                                            // Expects an ISO-8601 timestamp with an offset or zone
                                            // and reformats it to year-month-day hour:minute in
                                            // that same zone, without converting to local time; an
                                            // empty or unparsable value is kept as the raw text.
                                            ZonedDateTime zdt = ZonedDateTime.parse(publishedAt);
                                            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
                                            formattedDate = zdt.format(formatter);
                                        } catch (Exception e) {
                                            System.err.println("Failed to parse date: " + publishedAt);
                                        }

                                        loadedArticles.add(new NewsArticle(title, description, sourceName, articleUrl, formattedDate));
                                    }
                                }

                                System.out.println("NewsManager: Successfully fetched " + loadedArticles.size() + " articles");
                            }
                        } else {
                            // The error body is decoded with the platform default charset and is
                            // used only in the failure message.
                            StringBuilder errorBody = new StringBuilder();
                            if (connection.getErrorStream() != null) {
                                try (BufferedReader errReader = new BufferedReader(new InputStreamReader(connection.getErrorStream()))) {
                                    String line;
                                    while ((line = errReader.readLine()) != null) {
                                        errorBody.append(line);
                                    }
                                }
                            }
                            String errorMsg = "HTTP Error " + responseCode + ": " + errorBody.toString();
                            System.err.println("NewsManager: " + errorMsg);
                            throw new Exception(errorMsg);
                        }
                    } catch (Exception e) {
                        System.err.println("NewsManager: Exception during fetch: " + e.getMessage());
                        e.printStackTrace();
                        // Rethrowing puts the Service in the FAILED state so onFailed runs; the
                        // finally block disconnects either way.
                        throw e;
                    } finally {
                        if (connection != null) {
                            connection.disconnect();
                        }
                    }

                    // The list is empty when the reply had no articles array.
                    return loadedArticles;
                }
            };
        }
    }
}
