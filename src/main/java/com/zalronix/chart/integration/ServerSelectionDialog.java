/*
 * Builds a modal JavaFX window where the user types a broker name, a background search fills a
 * list, and picking an entry stores it as the active server in ServerConfig before closing the
 * window. show and showForced both delegate to showAndWait, which blocks until the window closes
 * and reports the pick through a Result. The lambdas share state through one-element arrays,
 * because captured locals must be effectively final. In required mode, a close request through the
 * window is refused until an entry has been chosen.
 */
package com.zalronix.chart.integration;

import com.zalronix.chart.connection.ServerConfig;
import com.zalronix.chart.connection.ServerDiscovery;

import java.util.List;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Dialog for selecting and connecting to a broker server.
 *
 * Two modes:
 * - show() — optional, for "Connect to Another Server" from within the app
 * - showForced() — mandatory first-time setup, no Cancel button, cannot be closed without selecting
 */
public final class ServerSelectionDialog {

    /**
     * Only static methods are used; no instances are created.
     */
    private ServerSelectionDialog() {}

    /**
     * As built by showAndWait, selected is true exactly when serverInfo is non-null; cancelled()
     * gives false with null.
     */
    public static class Result {
        public final boolean selected;
        public final ServerDiscovery.ServerInfo serverInfo;

        public Result(boolean selected, ServerDiscovery.ServerInfo serverInfo) {
            this.selected = selected;
            this.serverInfo = serverInfo;
        }

        public static Result cancelled() {
            return new Result(false, null);
        }
    }

    /**
     * Shows the dialog as an optional window (can be cancelled).
     */
    public static Result show(Window owner) {
        return showAndWait(owner, false);
    }

    /**
     * Shows the dialog as a mandatory first-time setup (cannot be dismissed without selecting a broker).
     */
    public static Result showForced(Window owner) {
        return showAndWait(owner, true);
    }

    /**
     * Creates and shows a Stage, so it must be called on the JavaFX application thread; it returns
     * only after the stage has closed.
     */
    public static Result showAndWait(Window owner, boolean required) {
        Stage stage = new Stage();
        stage.setTitle(required ? "Welcome — Choose Your Broker" : "Servers");
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setResizable(false);
        if (owner != null) stage.initOwner(owner);

        // Set by doConnect before it closes the stage, so the close handler below can tell a real
        // selection from a user trying to leave.
        final boolean[] selected = {false};

        // If required, prevent closing via X button — show a warning instead
        if (required) {
            // Consuming the event keeps the window open and shows a warning owned by this stage;
            // the programmatic stage.close() in doConnect does not raise this event, so the check
            // applies to the window's own close control.
            stage.setOnCloseRequest(e -> {
                if (!selected[0]) {
                    e.consume();
                    Alert alert = new Alert(Alert.AlertType.WARNING);
                    alert.initOwner(stage);
                    alert.setTitle("Selection Required");
                    alert.setHeaderText("Please choose a broker to continue");
                    alert.setContentText("The platform needs to know which broker to connect to.\n"
                            + "Search for your broker by name and double-click to select.");
                    alert.showAndWait();
                }
            });
        }

        VBox content = new VBox(10);
        content.setPadding(new Insets(16));
        content.setPrefWidth(420);
        // The forced layout is taller to make room for the welcome header added below.
        content.setPrefHeight(required ? 480 : 450);
        content.setStyle("-fx-background-color: #F5F5F5;");

        // Header for forced mode
        if (required) {
            Label welcomeLabel = new Label("Welcome to BS Trader!");
            welcomeLabel.setStyle("-fx-font-size: 16; -fx-font-weight: bold; -fx-text-fill: #2C5282;");
            Label subLabel = new Label("Please select your broker to start trading.");
            subLabel.setStyle("-fx-font-size: 12; -fx-text-fill: #555;");
            VBox headerBox = new VBox(4);
            headerBox.setPadding(new Insets(0, 0, 8, 0));
            headerBox.getChildren().addAll(new Node[]{welcomeLabel, subLabel});
            content.getChildren().add(headerBox);
            content.getChildren().add(new Separator());
        }

        // Search section
        Label searchLabel = new Label(required ? "Search for your broker" : "Connect to Another Server");
        searchLabel.setStyle("-fx-font-size: 12; -fx-font-weight: bold; -fx-text-fill: #555;");

        TextField searchField = new TextField();
        searchField.setPromptText("Search broker name...");
        searchField.setStyle("-fx-font-size: 12;");

        ListView<ServerDiscovery.ServerInfo> listView = new ListView<>();
        listView.setPrefHeight(220);
        listView.setPlaceholder(new Label("Enter broker name to search"));

        // Cells are reused, so an empty cell must clear both text and graphic; a filled cell shows
        // the broker name above the server name and a type badge.
        listView.setCellFactory(lv -> new ListCell<>() {
            @Override
            protected void updateItem(ServerDiscovery.ServerInfo item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null); setGraphic(null);
                } else {
                    HBox row = new HBox(8);
                    row.setAlignment(Pos.CENTER_LEFT);
                    VBox textBox = new VBox(1);
                    Label nameLabel = new Label(item.brokerName);
                    nameLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 12;");
                    HBox serverRow = new HBox(6);
                    Label serverLabel = new Label(item.serverName);
                    serverLabel.setStyle("-fx-font-size: 10; -fx-text-fill: #777;");
                    Label badge = new Label(item.serverType);
                    // "DEMO".equals also copes with a null serverType: "DEMO" gets the orange
                    // style and any other value gets the green one.
                    badge.setStyle("-fx-font-size: 9; -fx-font-weight: bold; -fx-padding: 1 5; "
                            + ("DEMO".equals(item.serverType)
                                ? "-fx-text-fill: #E65100; -fx-background-color: #FFF3E0; -fx-background-radius: 3;"
                                : "-fx-text-fill: #2E7D32; -fx-background-color: #E8F5E9; -fx-background-radius: 3;"));
                    serverRow.getChildren().addAll(new Node[]{serverLabel, badge});
                    textBox.getChildren().addAll(new Node[]{nameLabel, serverRow});
                    row.getChildren().add(textBox);
                    setGraphic(row);
                }
            }
        });

        Label statusLabel = new Label("");
        statusLabel.setStyle("-fx-text-fill: #999; -fx-font-size: 10;");

        // Trimmed input shorter than 2 characters clears the list without searching; for example "
        // a" shows "Type at least 2 characters", while an empty field shows no message.
        searchField.textProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal == null || newVal.trim().length() < 2) {
                listView.getItems().clear();
                statusLabel.setText(newVal != null && !newVal.isEmpty() ? "Type at least 2 characters" : "");
                return;
            }
            statusLabel.setText("Searching...");
            String query = newVal.trim();
            // Each qualifying keystroke starts its own thread so the search does not block the UI;
            // results are applied back on the FX thread through runLater.
            new Thread(() -> {
                List<ServerDiscovery.ServerInfo> results = ServerDiscovery.searchServers(query);
                Platform.runLater(() -> {
                    String current = searchField.getText();
                    // Drops stale replies: if "ab" is typed and then "abc", a late reply for "ab"
                    // no longer matches the trimmed field text and is ignored.
                    if (current == null || !query.equals(current.trim())) return;
                    listView.getItems().clear();
                    listView.getItems().addAll(results);
                    statusLabel.setText(results.isEmpty() ? "No servers found" : results.size() + " server(s) found");
                });
            }, "ServerSearch").start();
        });

        // Stays null unless doConnect runs, which is how the final result tells a selection from a
        // cancel.
        final ServerDiscovery.ServerInfo[] chosen = {null};

        Button connectBtn = new Button("Connect");
        connectBtn.setStyle("-fx-padding: 6 24; -fx-background-color: #2C5282; -fx-text-fill: white; "
                + "-fx-font-weight: bold; -fx-background-radius: 4;");
        // Enabled only while the list has a selected item; see the selection listener below.
        connectBtn.setDisable(true);

        // Shared by the Connect button and double-click. It stores the entry in the ServerConfig
        // singleton, then sets chosen and selected before closing, so both the close handler and
        // the return value see the pick.
        Runnable doConnect = () -> {
            ServerDiscovery.ServerInfo selectedItem = listView.getSelectionModel().getSelectedItem();
            if (selectedItem == null) return;
            ServerConfig.getInstance().setActiveServer(
                    selectedItem.apiUrl, selectedItem.wsUrl,
                    selectedItem.brokerId, selectedItem.brokerName,
                    selectedItem.serverName, selectedItem.serverType,
                    selectedItem.logoUrl);
            chosen[0] = selectedItem;
            selected[0] = true;
            stage.close();
        };

        // Whenever the selection becomes null, Connect is disabled again.
        listView.getSelectionModel().selectedItemProperty().addListener((obs, old, val) -> connectBtn.setDisable(val == null));
        connectBtn.setOnAction(e -> doConnect.run());
        // A double-click on empty list space has no selected item and is ignored, so only a
        // double-click on an entry connects.
        listView.setOnMouseClicked(e -> {
            if (e.getClickCount() == 2 && listView.getSelectionModel().getSelectedItem() != null) doConnect.run();
        });

        HBox buttons = new HBox(8);
        buttons.setAlignment(Pos.CENTER_RIGHT);
        // Only show Cancel for optional mode
        if (!required) {
            Button cancelBtn = new Button("Cancel");
            cancelBtn.setStyle("-fx-padding: 6 16;");
            cancelBtn.setOnAction(e -> stage.close());
            buttons.getChildren().add(cancelBtn);
        }
        buttons.getChildren().add(connectBtn);

        content.getChildren().addAll(new Node[]{searchLabel, searchField, listView, statusLabel, buttons});

        Scene scene = new Scene(content);
        stage.setScene(scene);
        // Blocks in a nested event loop until one of the close paths above runs.
        stage.showAndWait();

        // Any close without doConnect, whether Cancel or the window's close control in optional
        // mode, leaves chosen null and yields cancelled().
        return chosen[0] != null
                ? new Result(true, chosen[0])
                : Result.cancelled();
    }
}
