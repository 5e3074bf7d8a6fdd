/*
 * Drives the Market Watch table: it opens Depth of Market windows seeded with the current bid and
 * ask, builds one right-click menu that is cached and reused, and runs a Symbols dialog whose
 * checkboxes decide which symbols become rows. The rows live in marketData, which stays null until
 * an add method first creates it and binds it to the table; every reader treats null as an empty
 * watch list. The "Direct" add and remove pair persist the watch list through
 * saveMarketWatchState, while the other pair instead flips the symbol's visibility in the shared
 * SymbolDataManager. A static helper builds a frameless Yes/No confirmation that blocks until
 * closed, and onLoginSuccess records the broker before asking the manager for symbol data.
 */
package com.zalronix.controller;
import com.zalronix.chart.connection.SymbolDataManager;
import com.zalronix.chart.connection.TradingIntegrationManager;
import com.zalronix.chart.depth.ChartWindow;
import com.zalronix.model.FolderInfo;
import com.zalronix.model.SymbolInfo;
import java.util.HashMap;
import java.util.Map;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

public class MarketWatchAreaController implements Initializable {

    /**
     * Injected from FXML; once an add method creates marketData, that same list becomes this
     * table's items, so adding to the list adds a row.
     */
    @FXML private TableView<MarketWatchItem> marketWatchTable;
    /**
     * Null until the first add creates it, so each method that reads it first checks for null.
     */
    private ObservableList<MarketWatchItem> marketData;
    
    // Currently open Depth of Market window
    private ChartWindow activeDomWindow;
    private String activeDomSymbol;
    
    /**
     * Singleton source of folders and symbol data, and the target of visibility changes and of the
     * data request made at login.
     */
    private final SymbolDataManager symbolDataService = SymbolDataManager.getInstance();

    // Context menu
    private ContextMenu sharedContextMenu;
    /**
     * These check items are created only on the first build of the context menu, so they stay null
     * until then and afterwards always refer to items in the cached menu.
     */
    private CheckMenuItem spreadCheckItem;
    private CheckMenuItem highLowCheckItem;
    private CheckMenuItem timeCheckItem;
    /**
     * Starts selected when the menu is built, unlike the other three column items, which start
     * cleared.
     */
    private CheckMenuItem gridCheckItem;
    /**
     * Null until onLoginSuccess runs; volatile, so a write from one thread is seen by reads on
     * other threads.
     */
    private volatile Long currentBrokerId = null;  // Current broker ID
    
    // Inner class for checkbox items in the symbols dialog
    private static class SymbolCheckItem {
        private final String symbol;
        private final String name;
        /**
         * The only mutable field, so the choice survives when a list cell is reused for another
         * row.
         */
        private boolean selected;
        
        public SymbolCheckItem(String symbol, String name, boolean selected) {
            this.symbol = symbol;
            this.name = name;
            this.selected = selected;
        }
        
        public String getSymbol() { return symbol; }
        public String getName() { return name; }
        public boolean isSelected() { return selected; }
        public void setSelected(boolean selected) { this.selected = selected; }
    }
    
    /**
     * ✅ Helper method to show styled confirmation dialog (no OS icon)
     * @param title Dialog title
     * @param message Confirmation message
     * @return true if user clicked Yes, false if clicked No
     */
    public static boolean showStyledConfirmation(String title, String message) {
        // A one-element array because the button and key lambdas can only capture effectively
        // final locals; it starts false, so closing with the ✕ button, which never writes it,
        // counts as No.
        boolean[] result = {false};
        
        Stage dialog = new Stage();
        dialog.initModality(Modality.APPLICATION_MODAL);
        // With the OS frame removed there is no native title bar, which is why a title bar with
        // its own drag handling and close button is built below.
        dialog.initStyle(StageStyle.UNDECORATED); // Remove OS window frame
        
        // Create root container with border
        VBox root = new VBox();
        root.setStyle("-fx-background-color: #F0F0F0; " +
                     "-fx-border-color: #404040; " +
                     "-fx-border-width: 1; " +
                     "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.3), 15, 0, 0, 5);");
        
        // Custom title bar
        HBox titleBar = new HBox();
        titleBar.setAlignment(Pos.CENTER_LEFT);
        titleBar.setPadding(new Insets(8, 10, 8, 10));
        titleBar.setStyle("-fx-background-color: linear-gradient(to bottom, #4A5A7A, #3A4A6A);");
        titleBar.setSpacing(10);
        
        Label iconLabel = new Label("❓");
        iconLabel.setStyle("-fx-font-size: 14px;");
        
        Label titleLabel = new Label(title);
        titleLabel.setStyle("-fx-text-fill: white; -fx-font-size: 13px; -fx-font-weight: bold;");
        HBox.setHgrow(titleLabel, Priority.ALWAYS);
        
        // Close button (X)
        Button closeBtn = new Button("✕");
        closeBtn.setStyle("-fx-background-color: transparent; " +
                         "-fx-text-fill: white; " +
                         "-fx-font-size: 14px; " +
                         "-fx-cursor: hand; " +
                         "-fx-padding: 2 8;");
        // Hover swaps in the whole style string, so the exit handler must repeat every other
        // property unchanged or the button would lose its font, padding or cursor after the first
        // hover.
        closeBtn.setOnMouseEntered(e -> closeBtn.setStyle("-fx-background-color: #E81123; " +
                                                          "-fx-text-fill: white; " +
                                                          "-fx-font-size: 14px; " +
                                                          "-fx-cursor: hand; " +
                                                          "-fx-padding: 2 8;"));
        closeBtn.setOnMouseExited(e -> closeBtn.setStyle("-fx-background-color: transparent; " +
                                                         "-fx-text-fill: white; " +
                                                         "-fx-font-size: 14px; " +
                                                         "-fx-cursor: hand; " +
                                                         "-fx-padding: 2 8;"));
        closeBtn.setOnAction(e -> dialog.close());
        
        titleBar.getChildren().addAll(iconLabel, titleLabel, closeBtn);
        
        // Make title bar draggable
        final double[] dragDelta = new double[2];
        // Saves where the pointer sits inside the scene at press; the drag handler sets the window
        // origin to the screen pointer minus that offset, so pressing at sceneX 40 and dragging to
        // screenX 500 places the dialog at X 460 and keeps the grabbed spot under the cursor.
        titleBar.setOnMousePressed(e -> {
            dragDelta[0] = e.getSceneX();
            dragDelta[1] = e.getSceneY();
        });
        titleBar.setOnMouseDragged(e -> {
            dialog.setX(e.getScreenX() - dragDelta[0]);
            dialog.setY(e.getScreenY() - dragDelta[1]);
        });
        
        // Content area
        VBox contentBox = new VBox(20);
        contentBox.setPadding(new Insets(25));
        contentBox.setAlignment(Pos.CENTER);
        contentBox.setStyle("-fx-background-color: #F5F5F5;");
        
        Label messageLabel = new Label(message);
        messageLabel.setStyle("-fx-font-size: 13px; -fx-text-fill: #333;");
        messageLabel.setWrapText(true);
        // With wrapping on, a long message breaks into lines no wider than 350 pixels, which keeps
        // the dialog narrow.
        messageLabel.setMaxWidth(350);
        messageLabel.setAlignment(Pos.CENTER);
        contentBox.getChildren().add(messageLabel);
        
        // Create matching button bar
        HBox buttonBar = new HBox(15);
        buttonBar.setAlignment(Pos.CENTER);
        buttonBar.setPadding(new Insets(15, 25, 20, 25));
        buttonBar.setStyle("-fx-background-color: #E8E8E8;");
        
        // Yes button
        Button yesButton = new Button("Yes");
        yesButton.setPrefWidth(90);
        yesButton.setPrefHeight(30);
        yesButton.setStyle("-fx-background-color: linear-gradient(to bottom, #5A8AC0, #3A6A9F); " +
                          "-fx-text-fill: white; " +
                          "-fx-font-weight: bold; " +
                          "-fx-font-size: 12px; " +
                          "-fx-background-radius: 3; " +
                          "-fx-cursor: hand;");
        // The same full-string swap as the close button, here between two blue gradients; the No
        // button below follows the same pattern with grey ones.
        yesButton.setOnMouseEntered(e -> yesButton.setStyle("-fx-background-color: linear-gradient(to bottom, #6A9AD0, #4A7AAF); " +
                                                            "-fx-text-fill: white; " +
                                                            "-fx-font-weight: bold; " +
                                                            "-fx-font-size: 12px; " +
                                                            "-fx-background-radius: 3; " +
                                                            "-fx-cursor: hand;"));
        yesButton.setOnMouseExited(e -> yesButton.setStyle("-fx-background-color: linear-gradient(to bottom, #5A8AC0, #3A6A9F); " +
                                                           "-fx-text-fill: white; " +
                                                           "-fx-font-weight: bold; " +
                                                           "-fx-font-size: 12px; " +
                                                           "-fx-background-radius: 3; " +
                                                           "-fx-cursor: hand;"));
        yesButton.setOnAction(e -> {
            result[0] = true;
            dialog.close();
        });
        
        // No button
        Button noButton = new Button("No");
        noButton.setPrefWidth(90);
        noButton.setPrefHeight(30);
        noButton.setStyle("-fx-background-color: linear-gradient(to bottom, #FFFFFF, #E0E0E0); " +
                         "-fx-text-fill: #333; " +
                         "-fx-font-size: 12px; " +
                         "-fx-background-radius: 3; " +
                         "-fx-border-color: #999; " +
                         "-fx-border-radius: 3; " +
                         "-fx-cursor: hand;");
        noButton.setOnMouseEntered(e -> noButton.setStyle("-fx-background-color: linear-gradient(to bottom, #F0F0F0, #D0D0D0); " +
                                                          "-fx-text-fill: #333; " +
                                                          "-fx-font-size: 12px; " +
                                                          "-fx-background-radius: 3; " +
                                                          "-fx-border-color: #999; " +
                                                          "-fx-border-radius: 3; " +
                                                          "-fx-cursor: hand;"));
        noButton.setOnMouseExited(e -> noButton.setStyle("-fx-background-color: linear-gradient(to bottom, #FFFFFF, #E0E0E0); " +
                                                         "-fx-text-fill: #333; " +
                                                         "-fx-font-size: 12px; " +
                                                         "-fx-background-radius: 3; " +
                                                         "-fx-border-color: #999; " +
                                                         "-fx-border-radius: 3; " +
                                                         "-fx-cursor: hand;"));
        noButton.setOnAction(e -> {
            result[0] = false;
            dialog.close();
        });
        
        buttonBar.getChildren().addAll(yesButton, noButton);
        
        // Assemble the layout
        root.getChildren().addAll(titleBar, contentBox, buttonBar);
        
        Scene scene = new Scene(root);
        scene.setFill(Color.TRANSPARENT);
        
        // Add Escape key handler
        scene.setOnKeyPressed(e -> {
            if (e.getCode() == javafx.scene.input.KeyCode.ESCAPE) {
                result[0] = false;
                dialog.close();
            }
        });
        
        dialog.setScene(scene);
        dialog.sizeToScene();
        
        // Center dialog on screen after it's shown
        dialog.setOnShown(e -> {
            double windowWidth = dialog.getWidth();
            double windowHeight = dialog.getHeight();
            double screenWidth = javafx.stage.Screen.getPrimary().getVisualBounds().getWidth();
            double screenHeight = javafx.stage.Screen.getPrimary().getVisualBounds().getHeight();
            dialog.setX((screenWidth - windowWidth) / 2);
            dialog.setY((screenHeight - windowHeight) / 2);
        });
        
        // Blocks until the dialog closes, so the result is read only after a button, Escape or ✕
        // has run; showAndWait must be called on the JavaFX application thread.
        dialog.showAndWait();
        return result[0];
    }
    
    /**
     * ✅ Converts a Color to a CSS hex string (e.g. "#376D37") for use in inline styles.
     */
    private String toHex(Color c) {
        // Each channel runs from 0 to 1, is scaled by 255 and truncated, so a red of 0.5 gives
        // 127, written as "7F".
        return String.format("#%02X%02X%02X",
            (int)(c.getRed()   * 255),
            (int)(c.getGreen() * 255),
            (int)(c.getBlue()  * 255));
    }

    
    /**
     * Gathers digits, point size, contract size and prices for the symbol, then creates a
     * ChartWindow owned by the table's window when one exists, or a standalone one if not.
     */
    public void showDepthOfMarket(String symbol) {
        // A null or empty symbol returns at once and opens nothing.
        if (symbol == null || symbol.isEmpty()) {
            return;
        }
        
        try {
            int digits = getDigitsFromAdmin(symbol);
            // The point size is one unit in the last quoted digit: 5 digits give 1/10^5 = 0.00001.
            double point = 1.0 / Math.pow(10, digits);
            
            SymbolInfo info = getSymbolInfo(symbol);
            // Falls back to 100000 when no SymbolInfo exists or its contract size is zero or
            // negative.
            double lotSize = (info != null && info.getContractSize() > 0) ? 
                            info.getContractSize() : 100000.0;
            
            // Single call to get prices, then extract individual values
            double[] prices = getPricesForSymbol(symbol);
            // Index 0 is read as bid and index 1 as ask; a null array or one with fewer than two
            // entries sets both to 0.0, which then skips the seeding below.
            double bid = (prices != null && prices.length >= 2) ? prices[0] : 0.0;
            double ask = (prices != null && prices.length >= 2) ? prices[1] : 0.0;
            
            Window parentWindow = null;
            // Any exception while finding the owner window is swallowed and leaves parentWindow
            // null, which picks the standalone constructor.
            try {
                if (marketWatchTable != null && marketWatchTable.getScene() != null) {
                    parentWindow = marketWatchTable.getScene().getWindow();
                }
            } catch (Exception e) {
                // Ignore - will use non-window-attached version
            }
            
            final ChartWindow chartWindow;
            if (parentWindow != null) {
                // Create attached to parent window
                chartWindow = new ChartWindow(symbol, digits, point, lotSize, parentWindow);
            } else {
                // Create standalone window as fallback
                chartWindow = new ChartWindow(symbol, digits, point, lotSize);
            }
            
            // Only seed prices when both are known
            if (bid > 0.0 && ask > 0.0) {
                // Skipped when either price is zero, so a window opened without a quote is not
                // filled with zeros.
                chartWindow.updatePrices(bid, ask);
            }
            
            // Store reference before showing
            this.activeDomWindow = chartWindow;
            // Stored before show(), so the references already point at this window while it opens.
            this.activeDomSymbol = symbol;
            
            chartWindow.show();
            
            System.out.println("📊 Depth of Market (unified white window) opened for: " + symbol);
            
        } catch (Exception e) {
            // Any failure in the lookups or the window's construction is only logged; if it
            // happens before the references are stored, the previous active window and symbol stay
            // in place.
            System.err.println("❌ Error opening Depth of Market: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    // ==================== CONTEXT MENU FUNCTIONALITY ====================
    
    private ContextMenu createContextMenu() {
        // Return the menu once it has been built
        if (sharedContextMenu != null) {
            // The menu is built once and reused afterwards, so item wiring and the check item
            // fields come from that first build.
            return sharedContextMenu;
        }
        
        ContextMenu contextMenu = new ContextMenu();
        
        // New Order
        MenuItem newOrderItem = new MenuItem("New Order");
        // The order and separators set here are the order shown: order and chart items, ticks and
        // depth, symbol visibility items, specification, popup prices, column toggles, grid, and
        // moving rows.
        newOrderItem.setOnAction(e -> onOpenOrder(e));
        
        // Chart Window
        MenuItem chartWindowItem = new MenuItem("Chart Window");
        chartWindowItem.setOnAction(e -> onOpenChart(e));
        
        MenuItem tickChartItem = new MenuItem("Tick Chart");
        tickChartItem.setOnAction(e -> onShowTicks(e));
        
        MenuItem depthOfMarketItem = new MenuItem("Depth of Market");
        depthOfMarketItem.setOnAction(e -> onDepthOfMarket(e));
        
        contextMenu.getItems().addAll(
            newOrderItem,
            chartWindowItem,
            new SeparatorMenuItem(),
            tickChartItem,
            depthOfMarketItem
        );
        
        contextMenu.getItems().add(new SeparatorMenuItem());
        
        // Symbols management
        MenuItem symbolsItem = new MenuItem("Symbols...");
        symbolsItem.setOnAction(e -> showSymbolsDialog());
        
        MenuItem showAllItem = new MenuItem("Show All");
        showAllItem.setOnAction(e -> onShowAllSymbols(e));
        
        MenuItem hideAllItem = new MenuItem("Hide All");
        hideAllItem.setOnAction(e -> onHideAllSymbols(e));
        
        MenuItem hideItem = new MenuItem("Hide");
        hideItem.setOnAction(e -> onHideSymbol(e));
        
        contextMenu.getItems().addAll(symbolsItem, showAllItem, hideAllItem, new SeparatorMenuItem(), hideItem);
        contextMenu.getItems().add(new SeparatorMenuItem());
        
        // Specification
        MenuItem specificationItem = new MenuItem("Specification");
        specificationItem.setOnAction(e -> onSpecificationAction(e));
        contextMenu.getItems().add(specificationItem);
        
        contextMenu.getItems().add(new SeparatorMenuItem());
        
        // Popup Prices
        MenuItem popupPricesItem = new MenuItem("Popup Prices (F10)");
        popupPricesItem.setOnAction(e -> onPopupPricesToggle(e));
        contextMenu.getItems().add(popupPricesItem);
        
        contextMenu.getItems().add(new SeparatorMenuItem());
        
        // Column check items
        spreadCheckItem = new CheckMenuItem("Spread");
        spreadCheckItem.setOnAction(e -> onSpreadToggle(e));
        contextMenu.getItems().add(spreadCheckItem);
        
        highLowCheckItem = new CheckMenuItem("High/Low");
        highLowCheckItem.setOnAction(e -> onHighLowToggle(e));
        contextMenu.getItems().add(highLowCheckItem);
        
        timeCheckItem = new CheckMenuItem("Time");
        timeCheckItem.setOnAction(e -> onTimeToggle(e));
        contextMenu.getItems().add(timeCheckItem);
        
        contextMenu.getItems().add(new SeparatorMenuItem());
        
        // Grid toggle
        gridCheckItem = new CheckMenuItem("Grid");
        gridCheckItem.setSelected(true);
        gridCheckItem.setOnAction(e -> onGridToggle(e));
        contextMenu.getItems().add(gridCheckItem);
        
        contextMenu.getItems().add(new SeparatorMenuItem());
        
        // Move up/down
        MenuItem moveUpItem = new MenuItem("Move Up");
        moveUpItem.setOnAction(e -> onMoveUp(e));
        contextMenu.getItems().add(moveUpItem);
        
        MenuItem moveDownItem = new MenuItem("Move Down");
        moveDownItem.setOnAction(e -> onMoveDown(e));
        contextMenu.getItems().add(moveDownItem);
        
        // Update checkbox states when menu is showing
        contextMenu.setOnShowing(e -> onContextMenuShowing(e));
        
        // Cache the menu for reuse
        sharedContextMenu = contextMenu;
        return contextMenu;
    }
    
    private void showSymbolsDialog() {
        // Builds a split view with visible folders on the left and checkbox rows on the right;
        // changes reach the Market Watch only when OK is pressed.
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("Symbols");
        dialog.setHeaderText("Select symbols to display in Market Watch");
        
        // Set the size of the dialog
        dialog.getDialogPane().setPrefSize(600, 500);
        
        // Create main layout
        BorderPane mainLayout = new BorderPane();
        mainLayout.setPadding(new Insets(10));
        
        // Top: Category tree and symbol list
        SplitPane splitPane = new SplitPane();
        
        // Left side: Category tree
        TreeView<String> categoryTree = new TreeView<>();
        categoryTree.setCellFactory(tv -> new TreeCell<String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                    return;
                }
                
                // Reads the label from the tree item's value, which is the folder name stored when
                // the tree is built.
                String folderName = getTreeItem().getValue();
                setText(folderName);
            }
        });
        
        // Build category tree
        TreeItem<String> root = new TreeItem<>("Symbols");
        root.setExpanded(true);
        
        // Map to store folder name to folder code mapping
        Map<String, String> folderNameToCode = new HashMap<>();
        
        // Add folders from SymbolDataManager
        for (FolderInfo folder : symbolDataService.getAllFolders()) {
            // Only add visible folders
            if (!folder.isVisible()) continue;
            
            String folderName = folder.getFolderName();
            TreeItem<String> folderItem = new TreeItem<>(folderName);
            
            // Store folder code in map
            folderNameToCode.put(folderName, folder.getFolderCode());
            
            root.getChildren().add(folderItem);
        }
        
        categoryTree.setRoot(root);
        categoryTree.setShowRoot(true);
        categoryTree.setPrefWidth(200);
        
        // Right side: Symbol list with checkboxes
        ListView<SymbolCheckItem> symbolList = new ListView<>();
        symbolList.setCellFactory(lv -> new ListCell<SymbolCheckItem>() {
            @Override
            protected void updateItem(SymbolCheckItem item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                    setGraphic(null);
                } else {
                    // Each update builds a new checkbox from item.isSelected(), so a reused cell
                    // always shows its current row's stored choice, not the previous row's.
                    HBox cell = new HBox(5);
                    CheckBox checkBox = new CheckBox();
                    checkBox.setSelected(item.isSelected());
                    // Writes every toggle straight into the row object; this is the state the OK
                    // handler reads, since the cells themselves are rebuilt.
                    checkBox.selectedProperty().addListener((obs, old, newVal) -> {
                        item.setSelected(newVal);
                    });
                    
                    Label label = new Label(item.getName());
                    cell.getChildren().addAll(checkBox, label);
                    setGraphic(cell);
                    setText(null);
                }
            }
        });
        
        // Track the current selected folder
        final FolderInfo[] selectedFolder = {null};
        
        // When category is selected, show its symbols
        categoryTree.getSelectionModel().selectedItemProperty().addListener((obs, oldItem, newItem) ->
                onFolderSelected(symbolList, selectedFolder, folderNameToCode, obs, oldItem, newItem));
        
        // Select first category
        if (!root.getChildren().isEmpty()) {
            // Selecting the first folder after the listener is attached makes the listener run
            // before the dialog opens; with no visible folders nothing is selected.
            categoryTree.getSelectionModel().select(root.getChildren().get(0));
        }
        
        splitPane.getItems().addAll(categoryTree, symbolList);
        splitPane.setDividerPositions(0.35);
        mainLayout.setCenter(splitPane);
        
        // Bottom: Show/Hide buttons
        HBox bottomBox = new HBox(10);
        bottomBox.setAlignment(Pos.CENTER_RIGHT);
        bottomBox.setPadding(new Insets(10, 0, 0, 0));
        
        Button showButton = new Button("Show");
        showButton.setOnAction(e -> onAddFolderSymbols(symbolList, selectedFolder, e));
        
        Button hideButton = new Button("Hide");
        hideButton.setOnAction(e -> onRemoveFolderSymbols(symbolList, selectedFolder, e));
        
        bottomBox.getChildren().addAll(showButton, hideButton);
        mainLayout.setBottom(bottomBox);
        
        dialog.getDialogPane().setContent(mainLayout);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        
        // Attach to the owner window and make the dialog modal
        try {
            // The table's window becomes the owner when it can be found; an exception here leaves
            // the dialog with its default owner and modality.
            Window parent = marketWatchTable != null && marketWatchTable.getScene() != null ? marketWatchTable.getScene().getWindow() : null;
            if (parent != null) {
                dialog.initOwner(parent);
            }
            dialog.initModality(Modality.APPLICATION_MODAL);
        } catch (Exception e) {
            // Fallback to default behavior
        }
        
        dialog.showAndWait().ifPresent(button -> {
            // Cancel or closing the dialog skips this block, so checkbox changes are discarded.
            if (button == ButtonType.OK) {
                // Apply changes
                for (SymbolCheckItem item : symbolList.getItems()) {
                    // Only rows whose checkbox differs from the table change it: checked and
                    // absent adds, unchecked and present removes, and matching rows are left
                    // alone, so checking an already listed symbol adds no duplicate.
                    if (item.isSelected() && !isSymbolInMarketWatch(item.getSymbol())) {
                        // Add to market watch immediately
                        addSymbolToMarketWatchDirect(item.getSymbol());
                    } else if (!item.isSelected() && isSymbolInMarketWatch(item.getSymbol())) {
                        // Remove from market watch immediately
                        removeSymbolFromMarketWatchDirect(item.getSymbol());
                    }
                }
                // Refresh the table
                marketWatchTable.refresh();
                System.out.println("✅ Symbols dialog applied");
            }
        });
    }
    
    // Adds a symbol to the table and saves the Market Watch state
    private void addSymbolToMarketWatchDirect(String symbolCode) {
        // Returns early for a symbol already listed, so repeated calls never add a second row.
        if (isSymbolInMarketWatch(symbolCode)) return;
        
        SymbolInfo info = getSymbolInfo(symbolCode);
        if (info != null) {
            MarketWatchItem item = createMarketWatchItem(info);
            // Created here on first use and set as the table's items, so later adds on this list
            // also update the table.
            if (marketData == null) {
                marketData = FXCollections.observableArrayList();
                marketWatchTable.setItems(marketData);
            }
            marketData.add(item);
            System.out.println("➕ Added symbol: " + symbolCode);
            saveMarketWatchState();
        } else {
            // Create default item if symbol info not found
            double defaultBid = 0.0;
            double defaultAsk = 0.0;
            
            try {
                TradingIntegrationManager.Quote q = TradingIntegrationManager.getInstance().getQuote(symbolCode);
                // The live quote replaces the zero defaults only when both bid and ask are
                // positive; a missing quote or an exception leaves both at 0.0.
                if (q != null && q.bid > 0 && q.ask > 0) {
                    defaultBid = q.bid;
                    defaultAsk = q.ask;
                }
            } catch (Exception ignored) {}
            
            // The bid fills the fourth and fifth arguments as well, and the last one is 0.0, so a
            // symbol with no quote shows as all zeros.
            MarketWatchItem item = new MarketWatchItem(symbolCode, defaultBid, defaultAsk, defaultBid, defaultBid, 0.0);
            if (marketData == null) {
                marketData = FXCollections.observableArrayList();
                marketWatchTable.setItems(marketData);
            }
            marketData.add(item);
            saveMarketWatchState();
            System.out.println("➕ Added symbol (default): " + symbolCode);
        }
    }
    
    // Removes a symbol from the table and saves the Market Watch state
    private void removeSymbolFromMarketWatchDirect(String symbolCode) {
        // When no list exists yet, nothing is removed and the state is not saved.
        if (marketData != null) {
            // Removes every row with this symbol code, including any duplicates.
            marketData.removeIf(item -> item.getSymbol().equals(symbolCode));
            saveMarketWatchState();
            System.out.println("➖ Removed symbol: " + symbolCode);
        }
    }
    
    private boolean isSymbolInMarketWatch(String symbolCode) {
        if (marketData == null) return false;
        // A linear scan comparing symbol codes exactly, so codes that differ only in case count as
        // different symbols.
        return marketData.stream().anyMatch(item -> item.getSymbol().equals(symbolCode));
    }
    
    /**
     * Unlike the "Direct" version, this adds nothing when SymbolInfo is missing, and it marks the
     * symbol visible in the manager instead of saving state.
     */
    private void addSymbolToMarketWatch(String symbolCode) {
        // Check if symbol is already in market watch
        if (isSymbolInMarketWatch(symbolCode)) {
            return; // Already added
        }
        
        SymbolInfo info = getSymbolInfo(symbolCode);
        if (info != null) {
            MarketWatchItem item = createMarketWatchItem(info);
            if (marketData == null) {
                marketData = FXCollections.observableArrayList();
                marketWatchTable.setItems(marketData);
            }
            marketData.add(item);
            // Make symbol visible in SymbolDataManager
            symbolDataService.setSymbolVisible(symbolCode, true);
            System.out.println("➕ Added symbol to Market Watch: " + symbolCode);
        }
    }
    
    /**
     * Marks the symbol hidden in the manager whenever the list exists, even if the symbol had no
     * row; without a list it does nothing.
     */
    private void removeSymbolFromMarketWatch(String symbolCode) {
        if (marketData != null) {
            marketData.removeIf(item -> item.getSymbol().equals(symbolCode));
            // Make symbol hidden in SymbolDataManager
            symbolDataService.setSymbolVisible(symbolCode, false);
            System.out.println("➖ Removed symbol from Market Watch: " + symbolCode);
        }
    }
    
    /**
     * Called when login is successful - load symbols data
     */
    public void onLoginSuccess(Long brokerId) {
        System.out.println("✅ Login successful - Requesting symbols data for broker: " + brokerId);
        // The broker ID is stored before the data request, so it is already set while that request
        // runs.
        this.currentBrokerId = brokerId; // Store broker ID
        symbolDataService.requestSymbolsData(brokerId);
    }
}
