/*
 * Shows a modal broker/server picker and returns only after the window closes, because it blocks
 * in showAndWait. Each edit of the search field starts a background thread that fetches and
 * filters brokers. That thread's results reach the list on the FX thread only if no newer edit has
 * happened since. The Select/Connect button and a double-click both run one shared action. In
 * connect mode that action writes the chosen server into the BrokerConfig singleton, then records
 * the choice and closes the window. First-launch mode hides Cancel and refuses user close requests
 * until a server has been chosen.
 */
package com.zalronix.chart.connection;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Broker/server selection dialog.
 */
public final class ServerSelector {

    /**
     * Only static entry points are offered, so no instances are created.
     */
    private ServerSelector() {}

    /**
     * Pairs a flag with the chosen server; build sets selected to true only together with a
     * non-null server, and empty() represents Cancel or a plain close.
     */
    public static class ServerSelectionResult {
        public final boolean selected;
        public final BrokerInfoClient.ServerInfo server;
        public ServerSelectionResult(boolean selected, BrokerInfoClient.ServerInfo server) {
            this.selected = selected;
            this.server = server;
        }
        public static ServerSelectionResult empty() {
            return new ServerSelectionResult(false, null);
        }
    }

    /**
     * Full select dialog — configures BrokerConfig and returns result.
     * @param owner Parent window (nullable)
     * @param isFirstLaunch true = welcome message + require selection
     */
    public static ServerSelectionResult select(Window owner, boolean isFirstLaunch) {
        // Always opens in connect mode, so a successful choice is also configured into
        // BrokerConfig before this returns.
        return build(owner, isFirstLaunch, true);
    }

    /**
     * Select-only dialog — the choice is returned without configuring BrokerConfig
     */
    public static ServerSelectionResult select(Window owner) {
        // Opens without first-launch rules and without touching BrokerConfig; the button reads
        // "Select" and the title "Choose a server".
        return build(owner, false, false);
    }

    /**
     * Blocks until the stage closes; Stage.showAndWait must run on the JavaFX application thread,
     * so this method must too. Example: (false, true) gives the title "Servers", a Cancel button
     * and a "Connect" button.
     */
    private static ServerSelectionResult build(Window owner, boolean isFirstLaunch, boolean showConnectCancel) {
        Stage stage = new Stage();
        String title = isFirstLaunch ? "Welcome - Choose Your Broker" : (showConnectCancel ? "Servers" : "Choose a server");
        stage.setTitle(title);
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setResizable(false);
        // The owner must be set before the stage is shown; with a null owner the dialog is simply
        // unparented.
        if (owner != null) stage.initOwner(owner);

        // A one-element array lets the lambdas below change the flag, since captured locals must
        // be effectively final; doSelect sets it and the close guard reads it.
        final boolean[] selected = {false};

        // On first launch, block close without selection
        if (isFirstLaunch) {
            // onCloseRequest fires only for external requests such as the window's close button,
            // so the stage.close() calls in doSelect and Cancel are not blocked by this guard.
            stage.setOnCloseRequest(event -> {
                if (!selected[0]) {
                    // Consuming the event keeps the window open; the alert is owned by the dialog
                    // so it appears above it.
                    event.consume();
                    Alert alert = new Alert(Alert.AlertType.WARNING);
                    alert.initOwner(stage);
                    alert.setTitle("Selection Required");
                    alert.setHeaderText("Please choose a broker to continue");
                    alert.setContentText("The platform needs to know which broker to connect to.\nSearch for your broker by name and double-click to select.");
                    alert.showAndWait();
                }
            });
        }

        // ── Root ──
        VBox root = new VBox(0);
        root.getStyleClass().add("bs-root");
        root.setStyle("-fx-background-color: #ffffff;");
        root.setPrefWidth(440);

        // ── Header ──
        HBox header = new HBox(10);
        header.setAlignment(Pos.CENTER_LEFT);
        header.getStyleClass().add("bs-header");
        header.setStyle("-fx-background-color: linear-gradient(to bottom,#0e2a47,#1a5fb4); " +
                       "-fx-padding: 11 16 11 16; " +
                       "-fx-border-color: transparent transparent #39c0ff transparent; -fx-border-width: 0 0 2 0;");

        StackPane icon = new StackPane(new Label("\u21c4"));
        icon.setStyle("-fx-background-color: rgba(255,255,255,0.12); -fx-background-radius: 9; " +
                      "-fx-min-width: 30; -fx-min-height: 30; -fx-max-width: 30; -fx-max-height: 30;");
        ((Label) icon.getChildren().get(0)).setStyle("-fx-text-fill: white; -fx-font-size: 15px; -fx-font-weight: bold;");

        VBox titleBox = new VBox(0);
        Label kicker = new Label("TRADING SERVER");
        kicker.setStyle("-fx-text-fill: #9fc6ef; -fx-font-size: 9px; -fx-font-weight: bold;");
        Label nameLabel = new Label(isFirstLaunch ? "Choose Your Broker" : (showConnectCancel ? "Servers" : "Choose a server"));
        nameLabel.setStyle("-fx-text-fill: white; -fx-font-size: 15px; -fx-font-weight: bold;");
        titleBox.getChildren().addAll(kicker, nameLabel);

        header.getChildren().addAll(icon, titleBox);

        // ── Body ──
        VBox body = new VBox(10);
        body.setPadding(new Insets(16));
        // The first-launch body is 30 px taller to make room for the welcome box and its
        // separator.
        body.setPrefHeight(isFirstLaunch ? 430 : 400);

        if (isFirstLaunch) {
            Label welcomeTitle = new Label("Welcome to BS Trader!");
            welcomeTitle.setStyle("-fx-font-size: 15; -fx-font-weight: bold; -fx-text-fill: #1a5fb4;");
            Label welcomeSub = new Label("Please select your broker to start trading.");
            welcomeSub.setStyle("-fx-font-size: 12; -fx-text-fill: #6b7a8d;");
            VBox welcomeBox = new VBox(4);
            welcomeBox.setPadding(new Insets(0, 0, 6, 0));
            welcomeBox.getChildren().addAll(welcomeTitle, welcomeSub);
            body.getChildren().add(welcomeBox);
            body.getChildren().add(new Separator());
        }

        // The "CONNECT TO ANOTHER SERVER" heading appears only in the non-first-launch connect
        // mode; both other modes ask the user to search.
        Label searchLabel = new Label(isFirstLaunch || !showConnectCancel ? "SEARCH FOR YOUR BROKER" : "CONNECT TO ANOTHER SERVER");
        searchLabel.setStyle("-fx-font-size: 11; -fx-font-weight: bold; -fx-text-fill: #6b7a8d;");

        TextField searchField = new TextField();
        searchField.setPromptText("Search broker name...");
        searchField.setStyle("-fx-font-size: 13; -fx-background-radius: 8; -fx-border-radius: 8; -fx-border-color: #d8dee7;");

        ListView<BrokerInfoClient.ServerInfo> serverList = new ListView<>();
        serverList.setPrefHeight(220);
        serverList.setStyle("-fx-border-color: #e3e8ef; -fx-border-radius: 8; -fx-background-radius: 8; -fx-background-insets: 0;");
        serverList.setPlaceholder(new Label("Enter broker name to search"));
        serverList.setCellFactory(lv -> new ServerCell());

        Label statusLabel = new Label("");
        statusLabel.setStyle("-fx-text-fill: #999; -fx-font-size: 10;");

        // Background search; results of outdated queries are discarded
        AtomicLong searchGeneration = new AtomicLong();
        searchField.textProperty().addListener((obs, oldVal, newVal) -> {
            // Every edit bumps the generation, including edits that clear the field, so a slow
            // search that finishes after the field was emptied is dropped too. Example: typing
            // "ab" then "abc" gives generations 1 and 2, and a late result for 1 is ignored.
            long gen = searchGeneration.incrementAndGet();
            // Blank or whitespace-only text clears the list and status without starting a thread.
            if (newVal == null || newVal.trim().isEmpty()) {
                serverList.getItems().clear();
                statusLabel.setText("");
                return;
            }
            statusLabel.setText("Searching...");
            // The trimmed text is captured before the thread starts and used both as the fetch
            // query and as the filter.
            String queryText = newVal.trim();
            // A new thread starts per edit and earlier ones are not stopped; they run to
            // completion, and only the generation check keeps their results off the list.
            Thread t = new Thread(() -> {
                List<BrokerInfoClient.ServerInfo> servers = BrokerInfoClient.filterBrokers(
                    BrokerInfoClient.fetchBrokers(queryText), queryText);
                // The list and status label are changed only on the FX thread.
                Platform.runLater(() -> {
                    if (gen != searchGeneration.get()) return;
                    serverList.getItems().clear();
                    serverList.getItems().addAll(servers);
                    statusLabel.setText(servers.isEmpty() ? "No servers found" : servers.size() + " server(s) found");
                });
            }, "ServerSearch");
            // Daemon threads do not keep the JVM alive if a search is still pending at exit.
            t.setDaemon(true);
            t.start();
        });

        // ── Buttons ──
        BrokerInfoClient.ServerInfo[] resultHolder = {null};

        Button selectBtn = new Button(showConnectCancel ? "Connect" : "Select");
        selectBtn.getStyleClass().add("bs-btn-primary");
        selectBtn.setStyle("-fx-padding: 9 24 9 24;");
        // Disabled until a row is selected; the selection listener below keeps it in step.
        selectBtn.setDisable(true);

        // Configuring BrokerConfig happens before the choice is recorded and the stage closes, so
        // callers of the connect variants see it already applied. Setting selected[0] lets any
        // later close request pass the first-launch guard.
        Runnable doSelect = () -> {
            BrokerInfoClient.ServerInfo sel = serverList.getSelectionModel().getSelectedItem();
            if (sel == null) return;
            boolean doConnect = showConnectCancel;
            if (doConnect) {
                BrokerConfig.getInstance().configure(sel.endpoint, sel.port,
                    sel.brokerId, sel.brokerName, sel.serverName, sel.accountType, sel.aesKey);
            }
            resultHolder[0] = sel;
            selected[0] = true;
            stage.close();
        };

        serverList.getSelectionModel().selectedItemProperty().addListener((o, ov, nv) -> {
            // New search results clear the list, which clears the selection and disables the
            // button again.
            selectBtn.setDisable(nv == null);
        });
        selectBtn.setOnAction(e -> doSelect.run());
        serverList.setOnMouseClicked(e -> {
            // A double-click anywhere in the list acts on the currently selected row, provided one
            // is selected.
            if (e.getClickCount() == 2 && serverList.getSelectionModel().getSelectedItem() != null) {
                doSelect.run();
            }
        });

        HBox buttons = new HBox(8);
        buttons.setAlignment(Pos.CENTER_RIGHT);
        // Cancel button — not offered on first launch
        if (!isFirstLaunch) {
            Button cancelBtn = new Button("Cancel");
            cancelBtn.getStyleClass().add("bs-btn-ghost");
            // Closing here leaves resultHolder null, so the method returns empty().
            cancelBtn.setOnAction(e -> stage.close());
            buttons.getChildren().add(cancelBtn);
        }
        buttons.getChildren().add(selectBtn);

        body.getChildren().addAll(searchLabel, searchField, serverList, statusLabel, buttons);

        root.getChildren().addAll(header, body);

        Scene scene = new Scene(root);
        // If the stylesheet resource is missing, the exception is swallowed and the dialog falls
        // back to its inline styles.
        try {
            scene.getStylesheets().add(
                ServerSelector.class.getResource("/com/zalronix/view/bs-exclusive.css").toExternalForm()
            );
        } catch (Exception ignored) {}
        stage.setScene(scene);
        stage.showAndWait();

        // Any close without doSelect, whether Cancel or the window button, yields empty().
        return resultHolder[0] != null
            ? new ServerSelectionResult(true, resultHolder[0])
            : ServerSelectionResult.empty();
    }

    // Convenience wrappers
    public static ServerSelectionResult selectServer(Window owner) { return select(owner, false); }
    /**
     * selectBroker runs the first-launch flow. The selectServer wrapper above opens connect mode
     * with Cancel allowed. Both configure BrokerConfig on success.
     */
    public static ServerSelectionResult selectBroker(Window owner) { return select(owner, true); }
}
