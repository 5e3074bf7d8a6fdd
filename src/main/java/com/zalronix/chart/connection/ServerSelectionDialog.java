/*
 * Shows a modal window where the user types a broker name, picks one of the servers found and
 * connects to it. Each edit of at least two non-blank characters starts a background search
 * through ServerDiscovery. Its results reach the list on the FX thread only if the field still
 * holds that query. Connect or a double-click stores the chosen server in ServerConfig and closes
 * the window, and showDialog, blocked in showAndWait until then, wraps the choice in a
 * SelectionResult. Welcome mode adds a header, drops Cancel and refuses to close before a choice
 * is made.
 */
package com.zalronix.chart.connection;

import java.util.List;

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
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * ServerSelectionDialog - Compact search-based dialog for connecting to a broker.
 *
 * Search broker by name → pick server → connect.
 */
public final class ServerSelectionDialog {

    private ServerSelectionDialog() {}

    /**
     * Must run on the FX thread, because it builds nodes and blocks in showAndWait; welcome
     * selects the first-run layout and close rules.
     */
    public static SelectionResult showDialog(Window owner, boolean welcome) {
        Stage stage = new Stage();
        stage.setTitle(welcome ? "Welcome — Choose Your Broker" : "Servers");
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setResizable(false);
        // A null owner leaves the stage with no owner window; initOwner has to come before the
        // stage is shown.
        if (owner != null) stage.initOwner(owner);

        // A one-element array lets the lambdas below change the flag: doConnect sets it and the
        // close handler reads it.
        final boolean[] selected = {false};

        // Prevent closing without selection in welcome mode
        if (welcome) {
            stage.setOnCloseRequest(e -> {
                if (!selected[0]) {
                    // Consuming the request keeps the window open; the warning then blocks in its
                    // own showAndWait until it is dismissed.
                    e.consume();
                    Alert alert = new Alert(Alert.AlertType.WARNING);
                    alert.initOwner(stage);
                    alert.setTitle("Selection Required");
                    alert.setHeaderText("Please choose a broker to continue");
                    alert.setContentText("The platform needs to know which broker to connect to.\nSearch for your broker by name and double-click to select.");
                    alert.showAndWait();
                }
            });
        }

        // === Layout ===
        VBox root = new VBox(10);
        root.setPadding(new Insets(16));
        root.setPrefWidth(420);
        root.setPrefHeight(welcome ? 480 : 450);
        root.setStyle("-fx-background-color: #F5F5F5;");

        // Welcome header
        if (welcome) {
            Label welcomeTitle = new Label("Welcome to BS Trader!");
            welcomeTitle.setStyle("-fx-font-size: 16; -fx-font-weight: bold; -fx-text-fill: #2C5282;");

            Label welcomeSubtext = new Label("Please select your broker to start trading.");
            welcomeSubtext.setStyle("-fx-font-size: 12; -fx-text-fill: #555;");

            VBox header = new VBox(4, welcomeTitle, welcomeSubtext);
            header.setPadding(new Insets(0, 0, 8, 0));
            root.getChildren().add(header);
            root.getChildren().add(new Separator());
        }

        // Search label
        Label label = new Label(welcome ? "Search for your broker" : "Connect to Another Server");
        label.setStyle("-fx-font-size: 12; -fx-font-weight: bold; -fx-text-fill: #555;");

        // Broker search field
        TextField brokerField = new TextField();
        brokerField.setPromptText("Search broker name...");
        brokerField.setStyle("-fx-font-size: 12;");

        // Server list
        ListView<ServerDiscovery.ServerInfo> serverList = new ListView<>();
        serverList.setPrefHeight(220);
        serverList.setPlaceholder(new Label("Enter broker name to search"));
        serverList.setCellFactory(lv -> new ServerCell());

        // Status label
        Label status = new Label("");
        status.setStyle("-fx-text-fill: #999; -fx-font-size: 10;");

        // Search on type
        brokerField.textProperty().addListener((obs, oldVal, newVal) -> {
            // Fewer than two characters after trimming clears the list. The status stays blank
            // only for an empty field, so "a" or two spaces show the hint.
            if (newVal == null || newVal.trim().length() < 2) {
                serverList.getItems().clear();
                status.setText(newVal == null || newVal.isEmpty() ? "" : "Type at least 2 characters");
                return;
            }
            status.setText("Searching...");
            String query = newVal.trim();
            // Each qualifying keystroke starts its own thread, so several searches can be in
            // flight at once and finish in any order.
            new Thread(() -> {
                List<ServerDiscovery.ServerInfo> servers = ServerDiscovery.searchServers(query);
                Platform.runLater(() -> {
                    String current = brokerField.getText();
                    // Stale answers are dropped. Typing "ab" then "abc" starts two searches, and
                    // if the "ab" results arrive last they no longer match the field and are
                    // ignored.
                    if (current == null || !query.equals(current.trim())) return;
                    // Replacing the items clears the selection, which through the listener below
                    // disables Connect again.
                    serverList.getItems().clear();
                    serverList.getItems().addAll(servers);
                    status.setText(servers.isEmpty() ? "No servers found" : servers.size() + " server(s) found");
                });
            }, "ServerSearch").start();
        });

        // Connect
        final ServerDiscovery.ServerInfo[] result = {null};

        Button connectBtn = new Button("Connect");
        connectBtn.setStyle("-fx-padding: 6 24; -fx-background-color: #2C5282; -fx-text-fill: white; -fx-font-weight: bold; -fx-background-radius: 4;");
        connectBtn.setDisable(true);

        Runnable doConnect = () -> {
            ServerDiscovery.ServerInfo sel = serverList.getSelectionModel().getSelectedItem();
            if (sel == null) return;

            // The active server is stored before the window closes, so callers find it set once
            // showDialog returns.
            ServerConfig.getInstance().setActiveServer(
                    sel.apiUrl, sel.wsUrl, sel.brokerId, sel.brokerName,
                    sel.serverName, sel.serverType, sel.logoUrl
            );
            // Both are set before close, so showAndWait returns with the choice in place; closing
            // the window any other way leaves result null.
            result[0] = sel;
            selected[0] = true;
            stage.close();
        };

        serverList.getSelectionModel().selectedItemProperty().addListener((obs, ov, nv) -> {
            connectBtn.setDisable(nv == null);
        });

        connectBtn.setOnAction(e -> doConnect.run());
        // A double-click on the list with no selected row does nothing; on a row, the first click
        // of the pair selects it.
        serverList.setOnMouseClicked(e -> {
            if (e.getClickCount() == 2 && serverList.getSelectionModel().getSelectedItem() != null) {
                doConnect.run();
            }
        });

        // Buttons
        HBox buttons = new HBox(8);
        buttons.setAlignment(Pos.CENTER_RIGHT);
        // Cancel exists only outside welcome mode; it closes with no result, so the caller gets
        // SelectionResult.empty().
        if (!welcome) {
            Button cancelBtn = new Button("Cancel");
            cancelBtn.setStyle("-fx-padding: 6 16;");
            cancelBtn.setOnAction(e -> stage.close());
            buttons.getChildren().add(cancelBtn);
        }
        buttons.getChildren().add(connectBtn);

        root.getChildren().addAll(label, brokerField, serverList, status, buttons);

        stage.setScene(new Scene(root));
        // Blocks here until the stage closes through Connect, Cancel or the window's close button.
        stage.showAndWait();

        if (result[0] != null) {
            return new SelectionResult(true, result[0]);
        }
        return SelectionResult.empty();
    }

    public static SelectionResult showDialog(Window owner) {
        return showDialog(owner, false);
    }

    public static SelectionResult showWelcomeDialog(Window owner) {
        return showDialog(owner, true);
    }

    /**
     * Result of the server selection dialog.
     */
    public static class SelectionResult {
        /**
         * When built by showDialog, connected is true only together with a non-null server.
         */
        public final boolean connected;
        public final ServerDiscovery.ServerInfo server;

        public SelectionResult(boolean connected, ServerDiscovery.ServerInfo server) {
            this.connected = connected;
            this.server = server;
        }

        public static SelectionResult empty() {
            return new SelectionResult(false, null);
        }
    }
}
