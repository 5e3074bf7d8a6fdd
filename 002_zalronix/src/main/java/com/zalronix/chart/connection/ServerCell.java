/*
 * Renders each broker server entry as a bold broker name above a row that holds the server name
 * and an account-type badge. The badge colours depend on whether the type is "DEMO". Empty or null
 * rows clear both their text and their graphic.
 */
package com.zalronix.chart.connection;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/** List cell for broker server — name + server + demo/real badge */
class ServerCell extends ListCell<BrokerInfoClient.ServerInfo> {
    @Override
    protected void updateItem(BrokerInfoClient.ServerInfo item, boolean empty) {
        super.updateItem(item, empty);
        // ListView reuses cells for different rows, so clearing both text and graphic here stops a
        // recycled empty cell from still showing the previous server.
        if (empty || item == null) {
            setText(null);
            setGraphic(null);
        } else {
            HBox box = new HBox(8);
            box.setAlignment(Pos.CENTER_LEFT);

            VBox textBox = new VBox(1);
            Label name = new Label(item.brokerName);
            name.setStyle("-fx-font-weight: bold; -fx-font-size: 13; -fx-text-fill: #16202c;");
            HBox tags = new HBox(6);
            Label server = new Label(item.serverName);
            server.setStyle("-fx-font-size: 10; -fx-text-fill: #777;");

            // Only the exact, case-sensitive string "DEMO" gets the amber badge; any other value,
            // including "demo" or null, falls through to the green style.
            String typeColor = "DEMO".equals(item.accountType)
                    ? "-fx-text-fill: #d97706; -fx-background-color: #fff3e0; -fx-background-radius: 3;"
                    : "-fx-text-fill: #15803d; -fx-background-color: #e8f5e9; -fx-background-radius: 3;";
            Label typeTag = new Label(item.accountType);
            typeTag.setStyle("-fx-font-size: 9; -fx-font-weight: bold; -fx-padding: 1 6; " + typeColor);
            tags.getChildren().addAll(server, typeTag);

            textBox.getChildren().addAll(name, tags);
            box.getChildren().add(textBox);
            setGraphic(box);
        }
    }
}
