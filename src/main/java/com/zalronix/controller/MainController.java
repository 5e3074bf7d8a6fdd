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
    /** Status bar (StatusBar.fxml, included in Main.fxml): connection state and market time. */
    @FXML private StatusBarController statusBarController;
    /** Account bar (AccountInfo.fxml): balance, equity, margin, free margin, margin level. */
    @FXML private AccountInfoController accountInfoController;
    /** Market watch and navigator (MarketWatchArea.fxml, included in the left area). */
    @FXML private MarketWatchAreaController marketWatchAreaController;
    /** Bottom tabs (BottomTabsArea.fxml, included in bottomArea): trade, exposure, history, news, alerts, journal. */
    @FXML private BottomTabsAreaController bottomTabsAreaController;

    private Stage primaryStage;
    /** The MT5 bridge's HTTP server, started with the main window. */
    private com.zalronix.mt5bridge.MT5Integration mt5Integration;
    private HostServices hostServices;

    public static MainController getInstance() {
        return instance;
    }

    @FXML
    private void initialize() {
        instance = this;
        if (marketWatchAreaController != null) {
            marketWatchAreaController.setMainController(this);
            marketWatchAreaController.setParentMainController(this);
        }
        // Every window of the platform gets the dialog design and the chosen language.
        com.zalronix.ui.UiTheme.install();
        com.zalronix.ui.UiTranslator.install();
        // The money manager follows every log-in from the start, to know whether the account manages money.
        com.zalronix.moneymanager.MoneyManagerClient.getInstance().subscribe();
        // The MT5 bridge: prices and candles from the MT5 Python bridge, on the port set by bstrader.mt5.port.
        mt5Integration = new com.zalronix.mt5bridge.MT5Integration(Integer.getInteger("bstrader.mt5.port", 8080));
        mt5Integration.start();
        // The Robot Trading toggle comes back as it was left.
        if (robotTradingButton != null) robotTradingButton.setSelected(isAutoTradingEnabled);
    }

    public void setPrimaryStage(Stage primaryStage) {
        this.primaryStage = primaryStage;
        primaryStage.addEventHandler(javafx.stage.WindowEvent.WINDOW_HIDDEN, e -> {
            mt5Integration.stop();
            com.zalronix.chart.history.ChartDataManager.getInstance().shutdown();
        });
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
        mt5Integration.stop();
        Platform.exit();
    }

    // ═══════════════ Chart windows (chartArea) ═══════════════

    /** Chart windows inside chartArea, with their tab bar below; built on first use. */
    private com.zalronix.chart.window.ChartWindowManager chartWindowManager;
    private com.zalronix.chart.window.ChartTabManager chartTabs;
    private final java.util.Map<com.zalronix.chart.window.ChartWindow, com.zalronix.chart.simple.SimpleChartController>
            chartControllers = new java.util.HashMap<>();

    public com.zalronix.chart.window.ChartWindowManager getWindowManager() {
        if (chartWindowManager == null) {
            javafx.scene.layout.Pane windowsPane = new javafx.scene.layout.Pane();
            chartWindowManager = new com.zalronix.chart.window.ChartWindowManager(windowsPane);
            com.zalronix.chart.window.ChartTabManager tabs = new com.zalronix.chart.window.ChartTabManager(chartWindowManager);
            chartTabs = tabs;
            chartWindowManager.setListener(new com.zalronix.chart.window.ChartWindowManager.WindowListener() {
                @Override public void onWindowCreated(com.zalronix.chart.window.ChartWindow window) { }
                @Override public void onWindowRemoved(com.zalronix.chart.window.ChartWindow window) {
                    com.zalronix.chart.simple.SimpleChartController c = chartControllers.remove(window);
                    if (c != null) c.dispose();
                }
                @Override public void onActiveWindowChanged(com.zalronix.chart.window.ChartWindow window) {
                    tabs.updateActiveTab(window);
                    if (getActiveChartController() != null) mt5Integration.setChartArea(getActiveChartController());
                    if (getActiveChartController() != null) {
                        com.zalronix.chart.connection.ChartMarketBridge.getInstance().setActiveChart(getActiveChartController());
                    }
                }
                @Override public void onWindowStateChanged(com.zalronix.chart.window.ChartWindow window,
                        com.zalronix.chart.window.ChartWindowManager.WindowState state) { }
            });
            BorderPane box = new BorderPane(windowsPane);
            box.setBottom(tabs.getTabBar());
            chartArea.getChildren().add(box);
        }
        return chartWindowManager;
    }

    /** Opens a chart window for the symbol (H1), beside the charts already open. */
    public void openNewChartWithSymbol(String symbol) {
        if (symbol == null || symbol.isEmpty()) return;
        com.zalronix.chart.window.ChartWindow window = getWindowManager().createWindow(symbol, "H1");
        if (window == null) return;
        com.zalronix.chart.simple.SimpleChartController controller =
                new com.zalronix.chart.simple.SimpleChartController(symbol, "H1");
        chartControllers.put(window, controller);
        com.zalronix.sound.JournalManager.getInstance().logChartOpened(symbol, "H1");
        mt5Integration.setChartArea(controller.getChartArea());
        window.setChartContent(controller.getRoot());
        controller.getChartArea().setOnTimeframeChanged(() -> {
            window.setTimeframe(controller.getTimeframe());
            chartTabs.updateTabText(window);
        });
    }

    /** File ▸ New Chart: a chart window for the active chart's symbol. */
    @FXML
    private void handleNewChart() {
        com.zalronix.chart.simple.SimpleChartController active = getActiveSimpleChartController();
        openNewChartWithSymbol(active != null ? active.getSymbol() : "EURUSD");
    }

    /** Window ▸ New Window: the active chart's symbol in a new chart window beside the others. */
    @FXML
    private void handleNewWindow() {
        handleNewChart();
    }

    /** View ▸ Data Window: OHLC, volume and indicator values of the bar under the mouse. */
    @FXML
    private void handleDataWindow() {
        com.zalronix.chart.simple.SimpleChartController active = getActiveSimpleChartController();
        String symbol = active != null ? active.getSymbol() : "";
        MarketWatchAreaController watch = MarketWatchAreaController.getInstance();
        int digits = watch != null && !symbol.isEmpty() ? watch.getDecimalPlaces(symbol) : 5;
        com.zalronix.chart.depth.DataWindow window = new com.zalronix.chart.depth.DataWindow(symbol, digits, primaryStage);
        com.zalronix.chart.controller.ChartAreaController.setDataWindow(window);
        window.show();
    }

    /**
     * Tools ▸ History Center: the broker's candle history by symbol and timeframe, to download,
     * edit, export and import. Open charts are registered so edits reach them at once.
     */
    @FXML
    private void handleHistoryCenter() {
        try {
            javafx.fxml.FXMLLoader loader = new javafx.fxml.FXMLLoader(
                    getClass().getResource("/com/zalronix/view/HistoryCenter.fxml"));
            javafx.scene.Parent root = loader.load();
            HistoryCenterController controller = loader.getController();
            com.zalronix.chart.connection.ServerConfig server = com.zalronix.chart.connection.ServerConfig.getInstance();
            if (server.getApiUrl() != null && !server.getApiUrl().isEmpty()) {
                controller.setServerUrl(server.getApiUrl());
                controller.setBrokerId(server.getBrokerId());
            }
            for (com.zalronix.chart.simple.SimpleChartController chart : chartControllers.values()) {
                controller.registerChartController(chart.getSymbol(), chart.getTimeframe(), chart);
            }
            Stage stage = new Stage();
            stage.setTitle("History Center");
            if (primaryStage != null) stage.initOwner(primaryStage);
            stage.setScene(new javafx.scene.Scene(root));
            stage.show();
        } catch (Exception e) {
            System.err.println("❌ History Center failed: " + e.getMessage());
        }
    }

    @FXML private void handleCascade() { getWindowManager().cascadeWindows(); }
    @FXML private void handleTileHorizontally() { getWindowManager().arrangeSideBySide(); }
    @FXML private void handleTileVertically() { getWindowManager().stackVertically(); }
    @FXML private void handleTileWindows() { getWindowManager().tileWindows(); }

    /** The chart of the active chart window, or null when no chart is open. */
    public com.zalronix.chart.simple.SimpleChartController getActiveSimpleChartController() {
        if (chartWindowManager == null) return null;
        return chartControllers.get(chartWindowManager.getActiveWindow());
    }

    public com.zalronix.chart.controller.ChartAreaController getActiveChartController() {
        com.zalronix.chart.simple.SimpleChartController c = getActiveSimpleChartController();
        return c != null ? c.getChartArea() : null;
    }

    // ═══════════════ Drawing tools (Insert menu, toolbar) ═══════════════

    /**
     * Puts the drawing tool named by the menu item's or button's userData (a DrawingToolType
     * name) in hand on the active chart; NONE puts it down.
     */
    @FXML
    private void handleDrawingTool(javafx.event.ActionEvent event) {
        Object source = event.getSource();
        Object type = source instanceof javafx.scene.control.MenuItem item ? item.getUserData()
                : source instanceof javafx.scene.Node node ? node.getUserData() : null;
        com.zalronix.chart.controller.ChartAreaController chart = getActiveChartController();
        if (chart == null || type == null) return;
        chart.getDrawingToolManager().setCurrentTool(com.zalronix.chart.drawing.DrawingToolType.valueOf(type.toString()));
    }

    // ═══════════════ Indicators ═══════════════

    /** The built-in indicators on the active chart. */
    public java.util.List<com.zalronix.chart.indicator.Indicator> getIndicators() {
        java.util.List<com.zalronix.chart.indicator.Indicator> list = new java.util.ArrayList<>();
        com.zalronix.chart.controller.ChartAreaController chart = getActiveChartController();
        if (chart != null) {
            for (Object o : chart.getIndicators()) {
                if (o instanceof com.zalronix.chart.indicator.Indicator ind) list.add(ind);
            }
        }
        return list;
    }

    public com.zalronix.chart.indicator.Indicator getIndicatorById(String id) {
        for (com.zalronix.chart.indicator.Indicator ind : getIndicators()) {
            if (ind.getId().equals(id)) return ind;
        }
        return null;
    }

    /** Add Components ▸ an indicator: its properties dialog; OK adds it to the active chart. */
    public void showIndicatorDialogAndAddToActiveChart(String indicatorName) {
        showIndicatorPropertiesDialog(null, null, indicatorName, null);
    }

    /**
     * The properties dialog of an indicator, or of a new one made from its name; OK applies it to
     * the chart (the active one when chart is null), adding it if new. onApplied runs afterwards.
     */
    public void showIndicatorPropertiesDialog(com.zalronix.chart.indicator.Indicator indicator,
                                              com.zalronix.chart.controller.ChartAreaController chart,
                                              String indicatorName, Runnable onApplied) {
        com.zalronix.chart.controller.ChartAreaController target = chart != null ? chart : getActiveChartController();
        try {
            if (target == null) {
                throw new IllegalStateException("Please open or select a chart first.");
            }
            com.zalronix.chart.indicator.Indicator ind = indicator;
            if (ind == null) {
                com.zalronix.chart.indicator.IndicatorRegistry.IndicatorInfo info =
                        com.zalronix.chart.indicator.IndicatorRegistry.getByName(indicatorName);
                if (info == null) {
                    throw new IllegalArgumentException("Unknown indicator: " + indicatorName);
                }
                ind = info.getClazz().getDeclaredConstructor().newInstance();
            }
            javafx.fxml.FXMLLoader loader = new javafx.fxml.FXMLLoader(
                    getClass().getResource("/com/zalronix/view/IndicatorPropertiesDialog.fxml"));
            javafx.scene.control.DialogPane pane = loader.load();
            com.zalronix.chart.controller.IndicatorPropertiesDialogController controller = loader.getController();
            controller.setMainController(this);
            controller.setIndicator(ind, target);
            controller.setChartAreaController(target);
            javafx.scene.control.Dialog<Void> dialog = new javafx.scene.control.Dialog<>();
            dialog.setDialogPane(pane);
            dialog.setTitle(ind.getName());
            if (primaryStage != null) dialog.initOwner(primaryStage);
            dialog.showAndWait();
            if (onApplied != null) onApplied.run();
        } catch (Exception e) {
            javafx.scene.control.Alert alert = new javafx.scene.control.Alert(
                    javafx.scene.control.Alert.AlertType.WARNING, e.getMessage());
            alert.setHeaderText(null);
            if (primaryStage != null) alert.initOwner(primaryStage);
            alert.showAndWait();
        }
    }

    /** Insert ▸ Add Components: the indicators, robots and scripts to add. */
    @FXML
    private void handleAddComponents() {
        try {
            javafx.fxml.FXMLLoader loader = new javafx.fxml.FXMLLoader(
                    getClass().getResource("/com/zalronix/view/AddComponentsDialog.fxml"));
            javafx.scene.Parent root = loader.load();
            AddComponentsDialogController controller = loader.getController();
            Stage stage = new Stage();
            stage.setTitle("Add Components");
            if (primaryStage != null) stage.initOwner(primaryStage);
            stage.setScene(new javafx.scene.Scene(root));
            controller.setMainController(this);
            controller.setDialogStage(stage);
            stage.show();
        } catch (Exception e) {
            System.err.println("❌ Add Components dialog failed: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /** F11 on a chart: the main window in and out of full screen, showing only the charts. */
    public void toggleFullScreen() {
        if (primaryStage == null) return;
        boolean full = !primaryStage.isFullScreen();
        if (full) {
            hideAllUIExceptChart(null);
            // Leaving full screen any way (F11 or Esc) brings the panels back.
            primaryStage.fullScreenProperty().addListener(new javafx.beans.value.ChangeListener<Boolean>() {
                @Override public void changed(javafx.beans.value.ObservableValue<? extends Boolean> o, Boolean was, Boolean now) {
                    if (!now) { restoreAllUI(); o.removeListener(this); }
                }
            });
        }
        primaryStage.setFullScreen(full);
    }

    /** Full screen chart: everything but the chart area is hidden. */
    public void hideAllUIExceptChart(javafx.scene.layout.AnchorPane chartRootPane) {
        for (javafx.scene.Node n : new javafx.scene.Node[]{mainRoot.getTop(), leftArea, bottomArea}) {
            if (n != null) { n.setVisible(false); n.setManaged(false); }
        }
        // leftArea and bottomArea are split pane items, which keep their space while hidden: they
        // leave their split panes until the panels come back.
        javafx.scene.control.SplitPane outer = (javafx.scene.control.SplitPane) mainRoot.getCenter();
        javafx.scene.control.SplitPane inner = (javafx.scene.control.SplitPane) outer.getItems().get(0);
        if (!inner.getItems().contains(leftArea)) return;
        splitPositions = new double[]{outer.getDividerPositions()[0], inner.getDividerPositions()[0]};
        inner.getItems().remove(leftArea);
        outer.getItems().remove(bottomArea);
    }

    /** The split panes' divider positions from before full screen. */
    private double[] splitPositions;

    public void restoreAllUI() {
        for (javafx.scene.Node n : new javafx.scene.Node[]{mainRoot.getTop(), leftArea, bottomArea}) {
            if (n != null) { n.setVisible(true); n.setManaged(true); }
        }
        javafx.scene.control.SplitPane outer = (javafx.scene.control.SplitPane) mainRoot.getCenter();
        javafx.scene.control.SplitPane inner = (javafx.scene.control.SplitPane) outer.getItems().get(0);
        if (splitPositions == null || inner.getItems().contains(leftArea)) return;
        inner.getItems().add(0, leftArea);
        outer.getItems().add(bottomArea);
        outer.setDividerPositions(splitPositions[0]);
        inner.setDividerPositions(splitPositions[1]);
    }

    /**
     * Called by AutoUpdater before the update restart: the saved session, with the main window's
     * place and size as they are now.
     */
    public void saveSessionForUpdateRestart() {
        com.zalronix.sound.SessionStore store = com.zalronix.sound.SessionStore.getInstance();
        com.zalronix.sound.SessionStore.PlatformState state = store.loadPlatformState();
        if (primaryStage != null) {
            state.windowX = primaryStage.getX();
            state.windowY = primaryStage.getY();
            state.windowWidth = primaryStage.getWidth();
            state.windowHeight = primaryStage.getHeight();
            state.windowMaximized = primaryStage.isMaximized();
        }
        store.savePlatformState(state);
    }

    // ═══════════════ Broker log-in, account and connection ═══════════════

    /** Trade mode (LIVE / DEMO) asked for at the last log-in. */
    private volatile String requestedAccountMode = "LIVE";
    /** Account of the current broker session; null while logged out. */
    private volatile String loggedInAccountNumber;

    /** File ▸ Login to Trade Account: the log-in dialog (a DialogPane with OK and Cancel). */
    @FXML
    private void handleLogin() {
        openLoginDialog();
    }

    public void openLoginDialog() {
        try {
            javafx.fxml.FXMLLoader loader = new javafx.fxml.FXMLLoader(
                    getClass().getResource("/com/zalronix/view/LoginDialog.fxml"));
            javafx.scene.control.DialogPane pane = loader.load();
            LoginDialogController controller = loader.getController();
            Stage stage = new Stage();
            stage.setTitle("Login");
            stage.initModality(javafx.stage.Modality.APPLICATION_MODAL);
            if (primaryStage != null) stage.initOwner(primaryStage);
            stage.setScene(new javafx.scene.Scene(pane));
            controller.setMainController(this);
            controller.setDialogStage(stage);
            controller.setupLoginButton(pane);
            // The dialog grows when its status line (the server's answer) appears.
            javafx.scene.Node status = pane.lookup("#statusMessageLabel");
            if (status != null) status.managedProperty().addListener((o, was, is) -> Platform.runLater(stage::sizeToScene));
            javafx.scene.Node cancel = pane.lookupButton(javafx.scene.control.ButtonType.CANCEL);
            if (cancel instanceof javafx.scene.control.Button) {
                ((javafx.scene.control.Button) cancel).setOnAction(e -> stage.close());
            }
            stage.showAndWait();
            if (controller.isLoggedIn()) {
                loggedInAccountNumber = controller.getLoggedInAccountNumber();
                loadBrokerBranding();
                onLoginSuccess();
            }
        } catch (Exception e) {
            System.err.println("❌ Login dialog failed: " + e.getMessage());
            e.printStackTrace();
        }
    }

    public MarketWatchAreaController getMarketWatchAreaController() {
        return marketWatchAreaController;
    }

    /**
     * After a log-in: the market watch asks for the broker's symbols and takes its quotes; the status bar shows the session;
     * the account joins the navigator's accounts, under its broker's name.
     */
    public void onLoginSuccess() {
        if (marketWatchAreaController != null) {
            marketWatchAreaController.onLoginSuccess(com.zalronix.chart.connection.ServerConfig.getInstance().getBrokerId());
            marketWatchAreaController.startPriceUpdates();
        }
        updateConnectionStatus(com.zalronix.chart.connection.TradeConnection.getInstance().isConnected());
        com.zalronix.platform.AccountStore.getInstance().addAccount(Long.valueOf(loggedInAccountNumber),
                com.zalronix.chart.connection.ServerConfig.getInstance().getBrokerName(),
                "DEMO".equals(requestedAccountMode) ? "Demo" : "Live");
        if (marketWatchAreaController != null) marketWatchAreaController.refreshNavigator();
    }

    /** Shows the broker connection state in the status bar and the account bar. */
    public void updateConnectionStatus(boolean connected) {
        if (statusBarController != null) {
            statusBarController.setAccountType(requestedAccountMode);
            statusBarController.setConnectionStatus(connected ? "Connected" : "Disconnected");
        }
        if (accountInfoController != null) accountInfoController.updateConnectionStatus(connected);
    }

    /** Shows the account's balance, equity, margin, free margin and margin level in the account bar. */
    public void updateAccountInfo(com.zalronix.model.AccountDetails details) {
        if (accountInfoController != null) accountInfoController.updateAccountInfo(details);
    }

    public String getLoggedInAccountNumber() {
        return loggedInAccountNumber;
    }

    public String getRequestedAccountMode() {
        return requestedAccountMode;
    }

    /** Drops the previous account's data before another account logs in. */
    public void clearAllAccountData() {
        loggedInAccountNumber = null;
        loadBrokerBranding();
    }

    public void setRequestedAccountMode(String mode) {
        requestedAccountMode = (mode == null || mode.isEmpty()) ? "LIVE" : mode.toUpperCase();
    }

    /** Window title from the chosen broker (ServerConfig), with the logged-in account. */
    public void loadBrokerBranding() {
        com.zalronix.chart.connection.ServerConfig sc = com.zalronix.chart.connection.ServerConfig.getInstance();
        String brokerName = sc.isUsingOverride() ? sc.getBrokerName() : null;
        String title = (brokerName != null && !brokerName.isEmpty())
                ? brokerName + " Terminal" : "B.S. Trader Platform";
        String account = loggedInAccountNumber;
        if (account != null) {
            title += " - " + account + " (" + requestedAccountMode + ")";
        }
        final String t = title;
        if (primaryStage != null) {
            if (Platform.isFxApplicationThread()) primaryStage.setTitle(t);
            else Platform.runLater(() -> primaryStage.setTitle(t));
        }
    }

    /** Asks the broker for the account's details (balance, equity, margin, …). */
    private void loadAccountDetailsFromBrokerAdmin(String accountNumber) {
        loggedInAccountNumber = accountNumber;
        loadBrokerBranding();
        java.util.Map<String, Object> msg = new java.util.LinkedHashMap<>();
        msg.put("type", "ACCOUNT_INFO_REQUEST");
        msg.put("accountNumber", accountNumber);
        msg.put("timestamp", System.currentTimeMillis());
        com.zalronix.chart.connection.TradingIntegrationManager.getInstance().sendMessage(msg);
    }

    /**
     * Follows the broker connection after a log-in: the title shows a lost connection (the
     * connection reconnects and logs in again by itself), and a session the server ends brings
     * back the log-in dialog.
     */
    public void startConnectionMonitoring() {
        com.zalronix.chart.connection.TradeConnection conn =
                com.zalronix.chart.connection.TradeConnection.getInstance();
        conn.setConnectionStateCallback(connected -> Platform.runLater(() -> {
            loadBrokerBranding();
            updateConnectionStatus(connected);
            if (!connected && primaryStage != null) {
                primaryStage.setTitle(primaryStage.getTitle() + " - disconnected");
            }
        }));
        conn.setSessionEndedCallback(message -> Platform.runLater(() -> {
            loggedInAccountNumber = null;
            loadBrokerBranding();
            javafx.scene.control.Alert alert = new javafx.scene.control.Alert(
                    javafx.scene.control.Alert.AlertType.WARNING, message);
            alert.setHeaderText(null);
            if (primaryStage != null) alert.initOwner(primaryStage);
            alert.showAndWait();
            openLoginDialog();
        }));
    }

    /** File ▸ Logout: ends the broker session. */
    @FXML
    private void handleLogout() {
        com.zalronix.chart.connection.TradeConnection.getInstance().logout();
        com.zalronix.moneymanager.MoneyManagerClient.getInstance().reset();
        clearAllAccountData();
    }

    /**
     * File ▸ Open an Account: the open-account wizard (account type, personal details, and for a
     * live account its trading details); the broker then opens the account and the log-in dialog
     * follows.
     */
    @FXML
    private void handleOpenAccount() {
        try {
            if (!com.zalronix.chart.connection.ServerConfig.getInstance().isConfigured()
                    && !com.zalronix.chart.connection.ServerSelectionDialog.showDialog(primaryStage).connected) {
                return;
            }
            javafx.fxml.FXMLLoader openLoader = new javafx.fxml.FXMLLoader(
                    getClass().getResource("/com/zalronix/view/OpenAccount.fxml"));
            javafx.scene.control.DialogPane openPane = openLoader.load();
            OpenAccountController open = openLoader.getController();
            if (!showWizardPage(openPane, "Open an Account", open::processInput)) return;
            boolean demo = "Demo".equalsIgnoreCase(open.getAccountType());

            javafx.fxml.FXMLLoader personalLoader = new javafx.fxml.FXMLLoader(
                    getClass().getResource("/com/zalronix/view/PersonalDetails.fxml"));
            javafx.scene.control.DialogPane personalPane = personalLoader.load();
            PersonalDetailsController personal = personalLoader.getController();
            if (!showWizardPage(personalPane, "Personal Details", personal::processInput)) return;
            com.zalronix.model.PersonalDetails p = personal.getPersonalDetails();

            java.util.Map<String, Object> details = new java.util.LinkedHashMap<>();
            details.put("serverType", demo ? "DEMO" : "LIVE");
            details.put("brokerId", com.zalronix.chart.connection.ServerConfig.getInstance().getBrokerId());
            details.put("accountType", open.getAccountType());
            details.put("leverage", open.getLeverage());
            details.put("currency", open.getCurrency());
            details.put("tradingPlatform", open.getTradingPlatform());
            details.put("newsletters", open.isSubscribeToNewsletters());
            if (!demo) {
                javafx.fxml.FXMLLoader tradingLoader = new javafx.fxml.FXMLLoader(
                        getClass().getResource("/com/zalronix/view/TradingAccountDetails.fxml"));
                javafx.scene.control.DialogPane tradingPane = tradingLoader.load();
                TradingAccountDetailsController trading = tradingLoader.getController();
                if (!showWizardPage(tradingPane, "Trading Account Details", trading::processInput)) return;
                com.zalronix.model.TradingAccountDetails t = trading.getTradingAccountDetails();
                details.put("accountType", t.getAccountType());
                details.put("leverage", t.getLeverage());
                details.put("currency", t.getCurrency());
                details.put("tradingPlatform", t.getTradingPlatform());
                details.put("newsletters", t.isNewsletters());
            }
            details.put("firstName", p.getFirstName());
            details.put("lastName", p.getLastName());
            details.put("email", p.getEmail());
            details.put("phone", p.getPhone());
            details.put("country", p.getCountry());
            details.put("city", p.getCity());
            details.put("address", p.getAddress());
            details.put("zipCode", p.getZipCode());
            details.put("dateOfBirth", String.valueOf(p.getDateOfBirth()));

            com.zalronix.sound.AuthApiClient.RegisterResponse r =
                    com.zalronix.sound.AuthApiClient.register(details);
            javafx.scene.control.Alert alert = new javafx.scene.control.Alert(r.success
                    ? javafx.scene.control.Alert.AlertType.INFORMATION
                    : javafx.scene.control.Alert.AlertType.ERROR);
            alert.setTitle("Open an Account");
            alert.setHeaderText(r.success ? "Your account is open" : "The account could not be opened");
            alert.setContentText(r.success
                    ? "Login: " + r.accountNumber + "\nPassword: " + r.password
                    : r.message);
            if (primaryStage != null) alert.initOwner(primaryStage);
            alert.showAndWait();
            if (r.success) {
                LoginDialogController.FORCE_ACCOUNT_TYPE = demo ? "Demo" : "Live";
                openLoginDialog();
            }
        } catch (Exception e) {
            System.err.println("❌ Open-account wizard failed: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /** Shows one wizard page; its forward button goes on only when the page accepts its input. */
    private boolean showWizardPage(javafx.scene.control.DialogPane pane, String title,
                                   java.util.function.BooleanSupplier accept) {
        javafx.scene.control.Dialog<javafx.scene.control.ButtonType> dialog = new javafx.scene.control.Dialog<>();
        dialog.setTitle(title);
        dialog.setDialogPane(pane);
        if (primaryStage != null) dialog.initOwner(primaryStage);
        for (javafx.scene.control.ButtonType type : pane.getButtonTypes()) {
            if (!type.getButtonData().isCancelButton()) {
                pane.lookupButton(type).addEventFilter(javafx.event.ActionEvent.ACTION, e -> {
                    if (!accept.getAsBoolean()) e.consume();
                });
            }
        }
        java.util.Optional<javafx.scene.control.ButtonType> result = dialog.showAndWait();
        return result.isPresent() && !result.get().getButtonData().isCancelButton();
    }

    // ═══════════════ Trading: the new-order dialog ═══════════════

    /** The new-order dialog (NewOrderDialog.fxml) for the symbol: market and pending orders. */
    public void openNewOrderDialogWithSymbol(String symbol) {
        showNewOrderDialog(symbol);
    }

    /** Shows the new-order dialog for the symbol (the last one when null) and returns its controller. */
    public NewOrderDialogController showNewOrderDialog(String symbol) {
        try {
            javafx.fxml.FXMLLoader loader = new javafx.fxml.FXMLLoader(
                    getClass().getResource("/com/zalronix/view/NewOrderDialog.fxml"));
            javafx.scene.Node content = loader.load();
            NewOrderDialogController controller = loader.getController();
            javafx.scene.control.Dialog<javafx.scene.control.ButtonType> dialog = new javafx.scene.control.Dialog<>();
            dialog.setTitle("New Order");
            dialog.getDialogPane().setContent(content);
            dialog.getDialogPane().getButtonTypes().add(javafx.scene.control.ButtonType.CLOSE);
            if (primaryStage != null) dialog.initOwner(primaryStage);
            BottomTabsAreaController tabs = BottomTabsAreaController.getInstance();
            if (tabs != null) controller.setAccountNumber(tabs.getCurrentAccountNumber());
            if (symbol != null && !symbol.isEmpty()) controller.setSymbol(symbol);
            controller.setDialogReference(dialog);
            dialog.setOnHidden(e -> controller.closeDialog());
            dialog.show();
            return controller;
        } catch (Exception e) {
            System.err.println("❌ New order dialog failed: " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /** File ▸ Export Data: the trading history of a period to a CSV or Excel file (ExportData.fxml). */
    @FXML
    private void handleExportData() {
        try {
            javafx.fxml.FXMLLoader loader = new javafx.fxml.FXMLLoader(
                    getClass().getResource("/com/zalronix/view/ExportData.fxml"));
            javafx.scene.Parent root = loader.load();
            ExportDataController controller = loader.getController();
            Stage stage = new Stage();
            stage.setTitle("Export Data");
            stage.initModality(javafx.stage.Modality.APPLICATION_MODAL);
            if (primaryStage != null) stage.initOwner(primaryStage);
            stage.setScene(new javafx.scene.Scene(root));
            controller.setDialogStage(stage);
            stage.showAndWait();
        } catch (Exception e) {
            System.err.println("❌ Export data dialog failed: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * View ▸ Contract Specification: the active chart's symbol (else the market watch's first)
     * with what the broker tells of it: spread, digits, contract size, margin currency, the volume
     * limits and the swaps.
     */
    @FXML
    private void handleContractSpecification() {
        try {
            com.zalronix.chart.simple.SimpleChartController chart = getActiveSimpleChartController();
            MarketWatchAreaController watch = MarketWatchAreaController.getInstance();
            String symbol = chart != null ? chart.getSymbol()
                    : watch != null && !watch.getAllSymbols().isEmpty() ? watch.getAllSymbols().get(0) : null;
            if (symbol == null) return;
            com.zalronix.model.SymbolInfo info = watch != null ? watch.getSymbolInfo(symbol) : null;
            com.zalronix.model.ContractSpecification spec = null;
            if (info != null) {
                spec = new com.zalronix.model.ContractSpecification();
                spec.setDigits(info.getDigits());
                spec.setContractSize(info.getContractSize());
                spec.setMinimalVolume(info.getMinLot());
                spec.setMaximalVolume(info.getMaxLot());
                spec.setVolumeStep(info.getLotStep());
                spec.setSpreads(String.valueOf(Math.round(info.getSpread())));
                spec.setMarginCurrency(info.getBaseCurrency());
                spec.setSwapLong(info.getSwapLong());
                spec.setSwapShort(info.getSwapShort());
            }
            javafx.fxml.FXMLLoader loader = new javafx.fxml.FXMLLoader(
                    getClass().getResource("/com/zalronix/view/ContractSpecification.fxml"));
            javafx.scene.Parent root = loader.load();
            ContractSpecificationController controller = loader.getController();
            Stage stage = new Stage();
            stage.setTitle(symbol + " Specification");
            if (primaryStage != null) stage.initOwner(primaryStage);
            stage.setScene(new javafx.scene.Scene(root));
            controller.setDialogStage(stage);
            controller.setContractSpecification(symbol, spec);
            stage.show();
        } catch (Exception e) {
            System.err.println("❌ Contract specification failed: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /** Trade from the market watch (double-click, quick card): the new-order dialog for the symbol. */
    public void showTradePanel(String symbol, String side, double volume) {
        openNewOrderDialogWithSymbol(symbol);
    }

    // ═══════════════ Robot Trading (toolbar) ═══════════════

    /** The toolbar's Robot Trading toggle. */
    @FXML private javafx.scene.control.ToggleButton robotTradingButton;
    /** Its state: an attached robot shows trading on only while it is on (MarketWatchAreaController reads it). */
    private boolean isAutoTradingEnabled = com.zalronix.sound.SessionStore.getAutoTradingEnabled();

    @FXML
    private void handleRobotTrading() {
        isAutoTradingEnabled = robotTradingButton.isSelected();
        com.zalronix.sound.SessionStore.setAutoTradingEnabled(isAutoTradingEnabled);
        if (isAutoTradingEnabled) {
            com.zalronix.sound.JournalManager.getInstance().logAutoTradingEnabled();
        } else {
            com.zalronix.sound.JournalManager.getInstance().logAutoTradingDisabled();
        }
    }

    // ═══════════════ Strategy Tester ═══════════════

    /**
     * Tools ▸ Strategy Tester: backtests a robot on the active chart's symbol and timeframe (the
     * symbol box takes any other), over the history the charts load.
     */
    @FXML
    private void handleStrategyTester() {
        com.zalronix.chart.simple.SimpleChartController chart = getActiveSimpleChartController();
        String symbol = chart != null ? chart.getSymbol() : null;
        String timeframe = chart != null ? chart.getTimeframe() : "H1";
        new com.zalronix.chart.tester.StrategyTesterWindow(symbol, timeframe, new java.util.ArrayList<>(),
                MainController::loadTesterHistory, primaryStage).show();
    }

    /** The tester's bars: the symbol's chart history on the timeframe, within from..to when given (UTC). */
    private static java.util.List<com.zalronix.chart.data.OhlcData> loadTesterHistory(String symbol, String timeframe,
            java.time.LocalDateTime from, java.time.LocalDateTime to) {
        java.util.List<com.zalronix.chart.data.OhlcData> bars = new java.util.ArrayList<>();
        for (com.zalronix.chart.history.LocalHistoryCache.CandleData c
                : com.zalronix.chart.history.ChartDataManager.getInstance().loadChart(symbol, timeframe)) {
            java.time.LocalDateTime t = java.time.LocalDateTime.ofEpochSecond(c.getTime(), 0, java.time.ZoneOffset.UTC);
            if ((from == null || !t.isBefore(from)) && (to == null || !t.isAfter(to))) {
                bars.add(new com.zalronix.chart.data.OhlcData(t, c.getOpen(), c.getHigh(), c.getLow(), c.getClose(), c.getVolume()));
            }
        }
        return bars;
    }

    // ═══════════════ Languages, options, money manager, platforms and help ═══════════════

    /** View ▸ Languages: the language list; OK saves the choice and every window is translated again. */
    @FXML
    private void handleLanguages() {
        try {
            javafx.fxml.FXMLLoader loader = new javafx.fxml.FXMLLoader(
                    getClass().getResource("/com/zalronix/view/LanguageSelectionDialog.fxml"));
            javafx.scene.control.Dialog<javafx.scene.control.ButtonType> dialog = new javafx.scene.control.Dialog<>();
            dialog.setTitle("Languages");
            dialog.getDialogPane().setContent(loader.load());
            dialog.getDialogPane().getButtonTypes().addAll(
                    javafx.scene.control.ButtonType.OK, javafx.scene.control.ButtonType.CANCEL);
            if (primaryStage != null) dialog.initOwner(primaryStage);
            LanguageSelectionDialogController controller = loader.getController();
            if (dialog.showAndWait().filter(b -> b == javafx.scene.control.ButtonType.OK).isPresent()) {
                controller.saveLanguagePreference();
            }
        } catch (java.io.IOException e) {
            System.err.println("Languages dialog failed: " + e.getMessage());
        }
    }

    /**
     * Tools ▸ Options: server, charts, trade, sound and password settings of the logged-in account
     * (saved and applied on OK by the dialog itself).
     */
    @FXML
    private void handleOptions() {
        com.zalronix.chart.connection.ServerConfig server = com.zalronix.chart.connection.ServerConfig.getInstance();
        com.zalronix.attach.OptionsDialog.showDialog(primaryStage, server.getServerName(),
                loggedInAccountNumber, server.getApiUrl(),
                com.zalronix.attach.OptionsDialog.copySettings(com.zalronix.attach.OptionsDialog.getCurrentSettings()));
    }

    /** Tools ▸ Money Manager: the manager account's investors, positions and history; other accounts get a message. */
    @FXML
    private void handleMoneyManager() {
        com.zalronix.moneymanager.MoneyManagerWindow.openWindow(primaryStage);
    }

    /** File ▸ Multiple Platforms ▸ New Platform. */
    @FXML
    private void handleNewPlatform() {
        PlatformsDialog.showNewPlatform(primaryStage);
    }

    /** File ▸ Multiple Platforms ▸ Manage Platforms. */
    @FXML
    private void handleManagePlatforms() {
        PlatformsDialog.showManage(primaryStage);
    }

    /** Help ▸ Help Topics: the sections and topics, each topic a page under /help/. */
    @FXML
    private void handleHelpTopics() {
        java.util.LinkedHashMap<String, java.util.List<String>> sections = new java.util.LinkedHashMap<>();
        sections.put("Getting Started", java.util.List.of("The Main Window", "Logging In"));
        sections.put("Trading", java.util.List.of("Placing Orders", "Managing Positions"));
        sections.put("Charts", java.util.List.of("Charts and Timeframes", "Indicators and Drawing Tools"));
        sections.put("BSL", java.util.List.of("The BSL Editor", "The Strategy Tester"));
        com.zalronix.help.HelpWindow.show(primaryStage, "B.S. Trader", sections, java.util.Map.of(),
                "<h1>B.S. Trader Platform Help</h1><p>Choose a topic on the left.</p>",
                MainController::helpTopicHtml);
    }

    private static String helpTopicHtml(String topic) {
        try (java.io.InputStream in = MainController.class.getResourceAsStream("/help/" + topic + ".html")) {
            if (in != null) {
                return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
            }
        } catch (java.io.IOException ignored) {
            // falls through to the title alone
        }
        return "<h1>" + topic + "</h1>";
    }
}
