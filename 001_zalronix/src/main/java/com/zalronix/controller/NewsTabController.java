/*
 * Fills a news table with business headlines fetched from the NewsAPI top-headlines endpoint and
 * opens the selected article's link in a browser. initialize wires the columns, the selection
 * listener and the loading indicator. The inner service does the HTTP request and JSON parsing on
 * a background thread, then hands the resulting list to succeeded on the FX thread, which swaps it
 * into the shared newsItemsList bound to the table. The table's placeholder Label doubles as the
 * status line: each error and empty-result path writes its message there through
 * Platform.runLater, and the newsLink text carries the selected article's URL for handleNewsLink.
 */
package com.zalronix.controller;

import com.zalronix.model.NewsArticle;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.HostServices;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsTabController implements Initializable {

    @FXML private TableView<NewsArticle> newsTable;
    @FXML private TableColumn<NewsArticle, String> timeColumn;
    @FXML private TableColumn<NewsArticle, String> sourceColumn;
    @FXML private TableColumn<NewsArticle, String> headlineColumn;
    @FXML private TableColumn<NewsArticle, String> detailsColumn;
    @FXML private Hyperlink newsLink;
    @FXML private ProgressIndicator loadingIndicator;

    /**
     * Backing list bound to the table in initialize; displayArticles and succeeded replace its
     * contents with setAll, so the table updates without rebinding.
     */
    private ObservableList<NewsArticle> newsItemsList = FXCollections.observableArrayList();
    private FetchNewsService fetchNewsService;
    /**
     * Null until setHostServices is called, in which case handleNewsLink takes the
     * java.awt.Desktop path instead.
     */
    private HostServices hostServices;

    // IMPORTANT: API KEY for NewsAPI.org
    private final String NEWS_API_KEY = "YOUR_NEWSAPI_KEY";
    /**
     * The query fixes country, category and a page size of 50, so one request returns at most 50
     * articles; the key is the last parameter, which lets the log line in call() mask it by plain
     * string replacement.
     */
    private final String NEWS_API_URL = "https://newsapi.org/v2/top-headlines?country=us&category=business&pageSize=50&apiKey=" + NEWS_API_KEY;
    // Business category, US, up to 50 articles.

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Initialize table columns
        timeColumn.setCellValueFactory(new PropertyValueFactory<>("publishedAtDisplay")); // Use displayable date
        sourceColumn.setCellValueFactory(new PropertyValueFactory<>("sourceName"));
        headlineColumn.setCellValueFactory(new PropertyValueFactory<>("headline"));
        detailsColumn.setCellValueFactory(new PropertyValueFactory<>("description"));

        // Binding the observable list here means later setAll calls redraw the table directly.
        newsTable.setItems(newsItemsList);
        // The link's text is the selected article's URL itself, which handleNewsLink later reads
        // back; an article with a null or empty URL leaves the link hidden, and clearing the
        // selection restores the sentinel text that handleNewsLink refuses to open.
        newsTable.getSelectionModel().selectedItemProperty().addListener(
            (obs, oldSelection, newSelection) -> {
                if (newSelection != null) {
                    newsLink.setText(newSelection.getUrl());
                    newsLink.setVisible(newSelection.getUrl() != null && !newSelection.getUrl().isEmpty());
                } else {
                    newsLink.setText("Read full article...");
                    newsLink.setVisible(false);
                }
            });
        newsLink.setVisible(false);

        fetchNewsService = new FetchNewsService();
        // Tolerates an FXML that does not inject the indicator; once bound, its visibility follows
        // runningProperty, so it shows while a fetch task runs and hides after success, failure or
        // cancellation.
        if (loadingIndicator != null && fetchNewsService != null) {
             loadingIndicator.visibleProperty().bind(fetchNewsService.runningProperty());
        }
    }

    public void setHostServices(HostServices hostServices) {
        this.hostServices = hostServices;
    }

    /**
     * Displays a list of pre-fetched and parsed news articles.
     * @param articles The list of NewsArticle objects to display.
     */
    public void displayArticles(List<NewsArticle> articles) {
        // Wrapped in runLater so callers on any thread can pass articles; the list and placeholder
        // are only touched on the FX thread.
        Platform.runLater(() -> {
            if (articles != null) {
                newsItemsList.setAll(articles);
                System.out.println("News fetched successfully and displayed. Items: " + newsItemsList.size());
                // The placeholder only appears while the table is empty, so the empty case
                // explains why, and the non-empty branch resets it to the default text so a later
                // empty state does not show a stale message.
                if (newsItemsList.isEmpty()) {
                    if (newsTable.getPlaceholder() instanceof Label) {
                        ((Label) newsTable.getPlaceholder()).setText("No news articles returned or data could not be parsed correctly.");
                    }
                } else {
                     if (newsTable.getPlaceholder() instanceof Label) {
                        ((Label) newsTable.getPlaceholder()).setText("No news items to display.");
                    }
                }
            } else {
                // A null list leaves the current rows unchanged and only reports the error in the
                // placeholder.
                System.err.println("Articles list passed to displayArticles is null.");
                if (newsTable.getPlaceholder() instanceof Label) {
                    ((Label) newsTable.getPlaceholder()).setText("Error: News data could not be retrieved.");
                }
            }
        });
    }

    @FXML
    private void handleNewsLink() {
        // Skips the sentinel text set by the selection listener, so clicking the link with no
        // article selected does nothing.
        if (newsLink.getText() != null && !newsLink.getText().isEmpty() && !newsLink.getText().equals("Read full article...")) {
            if (hostServices != null) { // Preferred: Use JavaFX Application.HostServices
                hostServices.showDocument(newsLink.getText());
            } else { // Fallback: Use java.awt.Desktop
                // The URI constructor rejects malformed text and browse can fail as well; any such
                // exception is logged and shown in the placeholder instead of propagating out of
                // the click handler.
                try {
                    if (Desktop.isDesktopSupported()) {
                        Desktop.getDesktop().browse(new URI(newsLink.getText()));
                    } else {
                        System.err.println("java.awt.Desktop is not supported on this platform.");
                        updateMessageUIThreadMain("Cannot open link: Desktop operations not supported.");
                    }
                } catch (Exception e) {
                    System.err.println("Failed to open link using java.awt.Desktop: " + e.getMessage());
                    updateMessageUIThreadMain("Could not open link: " + newsLink.getText() + "\nError: " + e.getMessage());
                }
            }
        }
    }
     /**
      * Writes the table placeholder on the FX thread; used by the outer class, while the inner
      * service has its own method with the same behaviour.
      */
     private void updateMessageUIThreadMain(String message) {
        Platform.runLater(() -> {
            if (newsTable != null && newsTable.getPlaceholder() instanceof Label) {
                ((Label) newsTable.getPlaceholder()).setText(message);
            }
        });
    }

    /**
     * Each run gets a fresh Task from createTask, since a Task can execute only once; call runs
     * off the FX thread, while succeeded and failed run on it.
     */
    private class FetchNewsService extends Service<ObservableList<NewsArticle>> {

        @Override
        protected Task<ObservableList<NewsArticle>> createTask() {
            return new Task<ObservableList<NewsArticle>>() {
                @Override
                protected ObservableList<NewsArticle> call() throws Exception {
                    updateMessageUIThreadNested("Fetching news..."); // Use a different update method to avoid conflict

                    // The API key is masked so it does not end up in the log
                    System.out.println("Fetching news from: " + NEWS_API_URL.replace(NEWS_API_KEY, "***"));
                    ObservableList<NewsArticle> articles = FXCollections.observableArrayList();
                    HttpURLConnection conn = null;

                    try {
                        // conn is declared outside the try so that finally can disconnect it on
                        // every path, including exceptions.
                        URL url = new URL(NEWS_API_URL);
                        conn = (HttpURLConnection) url.openConnection();
                        conn.setRequestMethod("GET");
                        conn.setRequestProperty("User-Agent", "ZalroNixApp/1.0"); // Good practice to set a User-Agent
                        conn.setConnectTimeout(10000); // 10 seconds
                        conn.setReadTimeout(15000);    // 15 seconds

                        int responseCode = conn.getResponseCode();
                        System.out.println("NewsAPI Response Code: " + responseCode);

                        // Only 200 counts as success; any other code reads the error body and ends
                        // in an exception.
                        if (responseCode == 200) { // HTTP OK
                            try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                                StringBuilder response = new StringBuilder();
                                String line;
                                // readLine drops line breaks, which does not affect JSON parsing
                                // since they are only whitespace between tokens.
                                while ((line = reader.readLine()) != null) {
                                    response.append(line);
                                }

                                JSONObject jsonResponse = new JSONObject(response.toString());
                                // NewsAPI reports errors in the body with a status other than ok;
                                // then no articles are added and call still returns the empty
                                // list, so succeeded runs rather than failed.
                                if ("ok".equals(jsonResponse.optString("status"))) {
                                    JSONArray jsonArticles = jsonResponse.optJSONArray("articles");
                                    if (jsonArticles != null) {
                                        for (int i = 0; i < jsonArticles.length(); i++) {
                                            JSONObject jsonArticle = jsonArticles.getJSONObject(i);
                                            String title = jsonArticle.optString("title", "No Title");
                                            String description = jsonArticle.optString("description", "");
                                            String articleUrl = jsonArticle.optString("url", "");
                                            String publishedAtStr = jsonArticle.optString("publishedAt", "");
                                            // A missing or non-object source yields Unknown Source
                                            // instead of a JSONException from getJSONObject.
                                            String sourceName = jsonArticle.optJSONObject("source") != null ?
                                                                jsonArticle.getJSONObject("source").optString("name", "Unknown Source") :
                                                                "Unknown Source";
                                            
                                            // Format publishedAt for display
                                            String displayPublishedAt = publishedAtStr;
                                            // ZonedDateTime.parse accepts ISO-8601 text with an
                                            // offset or zone, and the result is reformatted to
                                            // yyyy-MM-dd HH:mm in that same zone, with no
                                            // conversion to local time; an empty or unparsable
                                            // string throws, is logged, and the raw string is
                                            // kept, so one bad date never drops the article.
                                            try {
                                                ZonedDateTime zdt = ZonedDateTime.parse(publishedAtStr);
                                                displayPublishedAt = zdt.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
                                            } catch (Exception e) {
                                                System.err.println("Failed to parse date: " + publishedAtStr + " - " + e.getMessage());
                                                // Keep original string
                                            }

                                            articles.add(new NewsArticle(title, description, sourceName, articleUrl, displayPublishedAt));
                                        }
                                    }
                                } else {
                                    String errorStatus = jsonResponse.optString("status");
                                    String errorCode = jsonResponse.optString("code");
                                    String errorMessage = jsonResponse.optString("message", "Unknown API error.");
                                    String detailedError = "NewsAPI error: Status: " + errorStatus + ", Code: " + errorCode + ", Message: " + errorMessage;
                                    System.err.println(detailedError);
                                    // This text begins with NewsAPI error:, which succeeded checks
                                    // so that its follow-up empty-list message does not replace
                                    // it.
                                    updateMessageUIThreadNested(detailedError);
                                }
                            }
                        } else {
                            // Handle HTTP errors like 401, 403, 429, etc.
                            StringBuilder errorResponse = new StringBuilder();
                            // getErrorStream can be null when the server sent no body, in which
                            // case the details part of the message is empty.
                            if (conn.getErrorStream() != null) {
                                try (BufferedReader errorReader = new BufferedReader(new InputStreamReader(conn.getErrorStream()))) {
                                    String errorLine;
                                    while ((errorLine = errorReader.readLine()) != null) {
                                        errorResponse.append(errorLine);
                                    }
                                }
                            }
                            String errorMsg = "Failed to fetch news. HTTP Error: " + responseCode + ". Details: " + errorResponse.toString();
                            System.err.println(errorMsg);
                            updateMessageUIThreadNested(errorMsg);
                            // Example: a 401 posts the HTTP error text, then this exception is
                            // caught just below, which posts Error fetching news: followed by the
                            // same text and rethrows; failed then posts Failed to load news: with
                            // it again, and since runLater calls run in order, that last message
                            // is the one left visible.
                            throw new IOException(errorMsg); // Throw exception to be caught by onFailed
                        }
                    } catch (Exception e) {
                        System.err.println("Exception during news fetch: " + e.getMessage());
                        e.printStackTrace();
                        updateMessageUIThreadNested("Error fetching news: " + e.getMessage());
                        // Rethrowing makes the Task end in the FAILED state, so failed runs
                        // instead of succeeded.
                        throw e; // Re-throw to be caught by onFailed
                    } finally {
                        if (conn != null) {
                            conn.disconnect();
                        }
                    }
                    return articles;
                }
            };
        }

        @Override
        protected void succeeded() {
            super.succeeded();
            // getValue holds what call returned; this method runs on the FX thread, so
            // newsItemsList can be changed directly.
            ObservableList<NewsArticle> articles = getValue();
            
            if (articles != null) {
                newsItemsList.setAll(articles); // Replace all currently displayed items
                System.out.println("News fetched successfully. Items: " + newsItemsList.size());
                if (newsItemsList.isEmpty()) {
                    // Starts as an empty string so startsWith below never runs on null when there
                    // is no Label placeholder.
                    String currentPlaceholderText = "";
                    if (newsTable != null && newsTable.getPlaceholder() instanceof Label) {
                        currentPlaceholderText = ((Label) newsTable.getPlaceholder()).getText();
                    }
                    // Only the missing-key message and a NewsAPI error message are kept. Any other
                    // earlier message is replaced.
                    if (!currentPlaceholderText.startsWith("API Key for NewsAPI.org is missing")
                            && !currentPlaceholderText.startsWith("NewsAPI error:")) { // Don't overwrite the missing-key or API error message
                         updateMessageUIThreadNested("No news articles returned or data could not be parsed correctly.");
                    }
                } else {
                     // Reset placeholder to its default text
                     if (newsTable != null && newsTable.getPlaceholder() instanceof Label) {
                        ((Label) newsTable.getPlaceholder()).setText("No news items to display."); // Default placeholder
                    }
                }
            } else {
                // This case should ideally not be reached if call() always returns a list or throws an exception
                System.err.println("FetchNewsService succeeded but returned null value.");
                updateMessageUIThreadNested("An unexpected error occurred (service returned null).");
            }
        }

        @Override
        protected void failed() {
            super.failed();
            // getException holds whatever call threw, including the IOException built for non-200
            // responses.
            Throwable ex = getException();
            System.err.println("Failed to fetch news (FetchNewsService.failed):");
            if (ex != null) {
                ex.printStackTrace();
                updateMessageUIThreadNested("Failed to load news: " + ex.getMessage());
            } else {
                updateMessageUIThreadNested("Failed to load news due to an unknown error in the service.");
            }
        }
        
        /**
         * Same placeholder update as updateMessageUIThreadMain, callable from the background
         * thread that runs call.
         */
        private void updateMessageUIThreadNested(final String message) {
            Platform.runLater(() -> {
                if (newsTable != null && newsTable.getPlaceholder() instanceof Label) {
                    ((Label) newsTable.getPlaceholder()).setText(message);
                }
            });
        }
    }
}
