package com.zalronix.controller;

import javafx.application.HostServices;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**
 * Controller of the terminal's main window (Main.fxml): its menu bar and toolbar, the left area
 * (market watch and navigator), the centre area (chart windows) and the bottom area (tabs).
 * Other windows reach it through {@link #getInstance()}.
 */
public class MainController {

    private static MainController instance;

    @FXML private BorderPane mainRoot;
    @FXML private VBox leftArea;
    @FXML private StackPane chartArea;
    @FXML private StackPane bottomArea;

    private Stage primaryStage;
    private HostServices hostServices;

    public static MainController getInstance() {
        return instance;
    }

    @FXML
    private void initialize() {
        instance = this;
    }

    public void setPrimaryStage(Stage primaryStage) {
        this.primaryStage = primaryStage;
    }

    public Stage getPrimaryStage() {
        return primaryStage;
    }

    public void setHostServices(HostServices hostServices) {
        this.hostServices = hostServices;
    }

    public HostServices getHostServices() {
        return hostServices;
    }

    @FXML
    private void handleExit() {
        Platform.exit();
    }
}
