/*
 * Shows business headlines in a table, fetched from the NewsAPI top-headlines endpoint by an inner
 * JavaFX Service, and lets the user open the selected article's link. The service's task reads and
 * parses the JSON off the FX thread and turns each article into a NewsArticle through
 * NewsManager.parseArticle. Its succeeded and failed callbacks then either fill the shared
 * newsItemsList, which the table displays, or write a status text into the table's placeholder
 * label. displayArticles and showNewsDisabled make the same list and placeholder updates for
 * outside callers and queue them on the FX thread. Links open through HostServices when it is set,
 * and otherwise through java.awt.Desktop.
 */
package com.zalronix.controller;

import com.zalronix.service.NewsManager;
import com.zalronix.model.NewsArticle;
import com.zalronix.ui.UiTranslator;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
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
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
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
     * The table is bound to this list in initialize, so every change here shows up as rows; JavaFX
     * requires such changes on the FX thread, which is why outside updates go through
     * Platform.runLater.
     */
    private ObservableList<NewsArticle> newsItemsList = FXCollections.observableArrayList();
    private FetchNewsService fetchNewsService;
    /**
     * Optional; when it is null, handleNewsLink falls back to java.awt.Desktop.
     */
    private HostServices hostServices;

    private final String NEWS_API_KEY = "YOUR_NEWS_API_KEY";
    /**
     * The key travels as the apiKey query parameter; country, category and a page size of 50
     * articles are fixed in the URL.
     */
    private final String NEWS_API_URL = "https://newsapi.org/v2/top-headlines?country=us&category=business&pageSize=50&apiKey="
            + NEWS_API_KEY;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Each name is resolved by reflection against NewsArticle, through a matching property
        // method or a getter such as getSourceName for sourceName.
        timeColumn.setCellValueFactory(new PropertyValueFactory<>("publishedAtDisplay"));
        sourceColumn.setCellValueFactory(new PropertyValueFactory<>("sourceName"));
        headlineColumn.setCellValueFactory(new PropertyValueFactory<>("headline"));
        detailsColumn.setCellValueFactory(new PropertyValueFactory<>("description"));
        newsTable.setItems(newsItemsList);

        // Cells
        headlineColumn.setCellFactory(col -> fullTextCell());
        detailsColumn.setCellFactory(col -> fullTextCell());

        // Puts the selected article's URL into the link text and hides the link when the article
        // has no URL, so a visible link always carries an address.
        newsTable.getSelectionModel().selectedItemProperty().addListener((obs, oldSelection, newSelection) -> {
            if (newSelection != null) {
                newsLink.setText(newSelection.getUrl());
                newsLink.setVisible(newSelection.getUrl() != null && !newSelection.getUrl().isEmpty());
            } else {
                // This exact text matters because handleNewsLink treats it as meaning no link and
                // does nothing.
                newsLink.setText("Read full article...");
                newsLink.setVisible(false);
            }
        });
        newsLink.setVisible(false);


        fetchNewsService = new FetchNewsService();
        // Only try to bind if loadingIndicator is not null
        if (loadingIndicator != null && fetchNewsService != null) {
            // Binding shows the indicator while the service runs and hides it again on success,
            // failure or cancel without further code.
            loadingIndicator.visibleProperty().bind(fetchNewsService.runningProperty());
        }
    }

    /** Creates a TableCell that shows the text and a wrapping tooltip
     *  with the full text on hover. */
    private TableCell<NewsArticle, String> fullTextCell() {
        return new TableCell<NewsArticle, String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                // Cells are reused while scrolling, so the empty branch must clear both text and
                // tooltip; otherwise a recycled cell would keep an old article's text.
                if (empty || item == null || item.isEmpty()) {
                    setText(null);
                    setTooltip(null);
                } else {
                    setText(item);
                    /*
                     * a tooltip with full text
                     * for readability without horizontal scrollbars. */
                    Tooltip tooltip = new Tooltip(item);
                    tooltip.setWrapText(true);
                    tooltip.setMaxWidth(520); // limit tooltip width
                    setTooltip(tooltip);
                }
            }
        };
    }

    // Setter that accepts null
    public void setHostServices(HostServices hostServices) {
        this.hostServices = hostServices;
    }

    /**
     * The update is queued with Platform.runLater, so this can be called from a background thread.
     * An empty list sets a placeholder saying nothing came back. A non-empty list presets a
     * neutral placeholder for when the rows are later cleared. A null list leaves the rows as they
     * were and shows an error.
     */
    public void displayArticles(List<NewsArticle> articles) {
        Platform.runLater(() -> {
            if (articles != null) {
                newsItemsList.setAll(articles);
                System.out.println("News fetched successfully and displayed. Items: " + newsItemsList.size());
                if (newsItemsList.isEmpty()) {
                    // The text is only changed when the placeholder is a Label; any other
                    // placeholder node is left as it is.
                    if (newsTable.getPlaceholder() instanceof Label) {
                        ((Label) newsTable.getPlaceholder())
                                .setText("No news articles returned or data could not be parsed correctly.");
                    }
                } else {
                    if (newsTable.getPlaceholder() instanceof Label) {
                        ((Label) newsTable.getPlaceholder()).setText("No news items to display.");
                    }
                }
            } else {
                System.err.println("Articles list passed to displayArticles is null.");
                if (newsTable.getPlaceholder() instanceof Label) {
                    ((Label) newsTable.getPlaceholder()).setText("Error: News data could not be retrieved.");
                }
            }
        });
    }

    // Show a disabled message
    public void showNewsDisabled() {
        // Clears the rows, hides the link and tells the user where to turn news back on; the null
        // checks let it run even before the FXML fields are injected.
        Platform.runLater(() -> {
            newsItemsList.clear();
            if (newsLink != null) {
                newsLink.setVisible(false);
            }
            if (newsTable != null) {
                if (newsTable.getPlaceholder() instanceof Label) {
                    ((Label) newsTable.getPlaceholder())
                            .setText("News is turned off. Turn it on in Tools - Options - Server.");
                }
            }
        });
    }

    @FXML
    private void handleNewsLink() {
        // Skips empty text and the reset text set by the selection listener, so clicking the link
        // with no article selected does nothing.
        if (newsLink.getText() != null && !newsLink.getText().isEmpty()
                && !"Read full article...".equals(UiTranslator.textOf(newsLink))) {
            if (hostServices != null) {
                hostServices.showDocument(newsLink.getText());
            } else {
                try {
                    if (Desktop.isDesktopSupported()) {
                        // new URI throws on a malformed address and browse can throw IOException;
                        // both land in the catch below and are reported in the placeholder.
                        Desktop.getDesktop().browse(new URI(newsLink.getText()));
                    } else {
                        System.err.println("java.awt.Desktop is not supported on this platform.");
                        updateMessageUI("Cannot open link: Desktop operations not supported.");
                    }
                } catch (Exception e) {
                    System.err.println("Failed to open link using java.awt.Desktop: " + e.getMessage());
                    updateMessageUI("Could not open link: " + newsLink.getText() + "\nError: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Reports a problem by replacing the table's placeholder text, which is only visible while the
     * table has no rows.
     */
    private void updateMessageUI(String message) {
        Platform.runLater(() -> {
            if (newsTable != null) {
                if (newsTable.getPlaceholder() instanceof Label) {
                    ((Label) newsTable.getPlaceholder()).setText(message);
                }
            }
        });
    }

    /**
     * A non-static inner class, so its task and callbacks can reach this controller's table and
     * list; each start creates a fresh Task through createTask.
     */
    private class FetchNewsService extends Service<ObservableList<NewsArticle>> {

        @Override
        protected Task<ObservableList<NewsArticle>> createTask() {
            return new Task<>() {
                @Override
                protected ObservableList<NewsArticle> call() throws Exception {
                    // call runs on a worker thread, so every UI message here is posted through
                    // Platform.runLater rather than set directly.
                    updateMessageUIThreadNested("Fetching news...");
                    // The API key is masked so it does not end up in the log
                    System.out.println("Fetching news from: " + NEWS_API_URL.replace(NEWS_API_KEY, "***"));
                    ObservableList<NewsArticle> articles = FXCollections.observableArrayList();
                    HttpURLConnection conn = null;
                    try {
                        URL obj = new URL(NEWS_API_URL);
                        conn = (HttpURLConnection) obj.openConnection();
                        conn.setRequestMethod("GET");
                        conn.setRequestProperty("User-Agent", "ZalroNixApp/1.0");
                        // Timeouts are in milliseconds: 10 seconds to connect and 15 to read,
                        // after which an exception ends the task.
                        conn.setConnectTimeout(10000);
                        conn.setReadTimeout(15000);

                        int responseCode = conn.getResponseCode();
                        System.out.println("NewsAPI Response Code: " + responseCode);

                        if (responseCode == HttpURLConnection.HTTP_OK) {
                            try (BufferedReader br = new BufferedReader(
                                    new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                                StringBuilder jsonResponse = new StringBuilder();
                                String inputLine;
                                // Lines are joined without separators; that is harmless for JSON,
                                // where line breaks are only whitespace.
                                while ((inputLine = br.readLine()) != null) {
                                    jsonResponse.append(inputLine);
                                }
                                JSONObject responseObject = new JSONObject(jsonResponse.toString());
                                // NewsAPI can answer HTTP 200 with a status other than ok; that
                                // case posts an error and returns an empty list, and a missing
                                // articles array also yields an empty list rather than a failure.
                                if ("ok".equals(responseObject.optString("status"))) {
                                    JSONArray jsonArticles = responseObject.optJSONArray("articles");
                                    if (jsonArticles != null) {
                                        for (int i = 0; i < jsonArticles.length(); i++) {
                                            JSONObject articleObj = jsonArticles.getJSONObject(i);
                                            articles.add(NewsManager.parseArticle(articleObj));
                                        }
                                    }
                                } else {
                                    String errorCode = responseObject.optString("code");
                                    String errorMessage = responseObject.optString("message", "Unknown API error.");
                                    String status = responseObject.optString("status");
                                    // The NewsAPI error: prefix is what succeeded looks for, so it
                                    // keeps this message instead of overwriting it with the
                                    // generic empty-list text.
                                    String fullError = "NewsAPI error: Status: " + status + ", Code: " + errorCode
                                            + ", Message: " + errorMessage;
                                    System.err.println(fullError);
                                    updateMessageUIThreadNested(fullError);
                                }
                            }
                        } else {
                            StringBuilder errorResponse = new StringBuilder();
                            // getErrorStream returns null when the server sent no body, so the
                            // details part may be empty.
                            if (conn.getErrorStream() != null) {
                                try (BufferedReader errBr = new BufferedReader(
                                        new InputStreamReader(conn.getErrorStream(), StandardCharsets.UTF_8))) {
                                    String errorLine;
                                    while ((errorLine = errBr.readLine()) != null) {
                                        errorResponse.append(errorLine);
                                    }
                                }
                            }
                            String errorMsg = "Failed to fetch news. HTTP Error: " + responseCode + ". Details: "
                                    + errorResponse.toString();
                            System.err.println(errorMsg);
                            updateMessageUIThreadNested(errorMsg);
                            // Throwing here makes the task fail. The catch below posts its own
                            // message and rethrows, and failed then posts a third, so the
                            // placeholder is overwritten in turn.
                            throw new IOException(errorMsg);
                        }
                    } catch (Exception e) {
                        System.err.println("Exception during news fetch: " + e.getMessage());
                        e.printStackTrace();
                        updateMessageUIThreadNested("Error fetching news: " + e.getMessage());
                        // Rethrowing stops the task from returning an empty list as if it had
                        // succeeded, so failed runs instead of succeeded.
                        throw e;
                    } finally {
                        if (conn != null) {
                            // The finally block runs on success and on failure, releasing the
                            // connection either way.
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
            ObservableList<NewsArticle> articles = getValue();
            if (articles != null) {
                newsItemsList.setAll(articles);
                System.out.println("News fetched successfully. Items: " + newsItemsList.size());
                // For example, a non-ok API reply has already posted NewsAPI error: followed by
                // its details, so that text is kept, while an ok reply with zero articles gets the
                // generic message.
                if (newsItemsList.isEmpty()) {
                    String currentMsg = "";
                    if (newsTable != null && newsTable.getPlaceholder() instanceof Label) {
                        currentMsg = UiTranslator.textOf(newsTable.getPlaceholder());
                    }
                    // The missing-key message and a NewsAPI error message are kept rather than
                    // replaced.
                    if (!currentMsg.startsWith("API Key for NewsAPI.org is missing")
                            && !currentMsg.startsWith("NewsAPI error:")) {
                        updateMessageUIThreadNested("No news articles returned or data could not be parsed correctly.");
                    }
                } else {
                    if (newsTable != null && newsTable.getPlaceholder() instanceof Label) {
                        ((Label) newsTable.getPlaceholder()).setText("No news items to display.");
                    }
                }
            } else {
                System.err.println("FetchNewsService succeeded but returned null value.");
                updateMessageUIThreadNested("An unexpected error occurred (service returned null).");
            }
        }

        @Override
        protected void failed() {
            // getException holds what call threw; its message is shown to the user and its stack
            // trace goes to standard error.
            super.failed();
            Throwable exception = getException();
            System.err.println("Failed to fetch news (FetchNewsService.failed):");
            if (exception != null) {
                exception.printStackTrace();
                updateMessageUIThreadNested("Failed to load news: " + exception.getMessage());
            } else {
                updateMessageUIThreadNested("Failed to load news due to an unknown error in the service.");
            }
        }

        /**
         * Does the same placeholder update as the outer updateMessageUI; the worker thread can
         * call it because it posts the change with Platform.runLater.
         */
        private void updateMessageUIThreadNested(String message) {
            Platform.runLater(() -> {
                if (newsTable != null) {
                    if (newsTable.getPlaceholder() instanceof Label) {
                        ((Label) newsTable.getPlaceholder()).setText(message);
                    }
                }
            });
        }

    }

}
