/*
 * Renders each ServerInfo in a list as a graphic-only row, with the broker name in bold above the
 * server name and a coloured type badge. DEMO servers get an orange badge and every other type a
 * green one.
 */
package com.zalronix.chart.connection;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/** Custom list cell for server selection */
class ServerCell extends ListCell<ServerDiscovery.ServerInfo> {
    @Override
    protected void updateItem(ServerDiscovery.ServerInfo item, boolean empty) {
        // Cells are reused as the list scrolls, so an empty or null item must clear both text and
        // graphic; otherwise a stale row would stay visible.
        super.updateItem(item, empty);
        if (empty || item == null) {
            setText(null);
            setGraphic(null);
        } else {
            // A fresh node tree is built on every update. Text is never set here, so only the
            // graphic shows.
            HBox box = new HBox(8);
            box.setAlignment(Pos.CENTER_LEFT);

            VBox info = new VBox(1);
            Label name = new Label(item.brokerName);
            name.setStyle("-fx-font-weight: bold; -fx-font-size: 12;");

            HBox details = new HBox(6);
            Label server = new Label(item.serverName);
            server.setStyle("-fx-font-size: 10; -fx-text-fill: #777;");

            Label type = new Label(item.serverType);
            String typeColor = "DEMO".equals(item.serverType) ? "-fx-text-fill: #E65100; -fx-background-color: #FFF3E0;" : "-fx-text-fill: #2E7D32; -fx-background-color: #E8F5E9;";
            type.setStyle("-fx-font-size: 9; -fx-font-weight: bold; -fx-padding: 1 5; " + typeColor + " -fx-background-radius: 3;");

            details.getChildren().addAll(server, type);
            info.getChildren().addAll(name, details);
            box.getChildren().add(info);

            setGraphic(box);
        }
    }
}
