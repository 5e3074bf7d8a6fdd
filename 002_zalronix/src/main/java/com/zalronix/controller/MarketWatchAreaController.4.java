package com.zalronix.controller;

import com.zalronix.chart.connection.SymbolDataService;
import com.zalronix.chart.connection.TradingIntegrationManager;
import com.zalronix.chart.dom.DepthWindow;
import com.zalronix.model.FolderInfo;
import com.zalronix.model.SymbolInfo;
import com.zalronix.ui.UiHelper;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Spinner;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * Controller for the Market Watch table. It builds one shared right-click menu, the Symbols dialog
 * and the Depth of Market window, and keeps the row list in marketData.
 */
public class MarketWatchAreaController implements Initializable {

    //Member variables
    @FXML private TableView<MarketWatchItem> marketWatchTable;
      
    // Data models
    private ObservableList<MarketWatchItem> marketData;
    // Reference to active DepthOfMarket window (if any)
    private DepthWindow activeDomWindow;
    private String activeDomSymbol;

    // Symbol/Folder data service
    private final SymbolDataService symbolDataService = SymbolDataService.getInstance();

    // Shared context menu for right-click on Market Watch
    private ContextMenu sharedContextMenu;

    // Context menu check items (need references to update state)
    private CheckMenuItem spreadCheckItem;
    private CheckMenuItem highLowCheckItem;
    private CheckMenuItem timeCheckItem;
    private CheckMenuItem gridCheckItem;

    // Current user's broker ID (for multi-account support)
    private volatile Long currentBrokerId = null;

    /**
     * Helper class for symbol dialog list items (symbol with checkbox state)
     */
    private static class SymbolCheckItem {
        /**
         * The symbol and name are fixed. Only selected changes, through the list checkbox, and it
         * is read when OK is pressed.
         */
        private final String symbol;
        private final String name;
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
     * Show a color picker grid.
     * Returns null if the user cancels or picks "None".
     */
    private Color showColorGridPicker(Stage owner, Color current) {
        // One-element array so the button lambdas can write the result. It stays null when the
        // picker is closed with Escape, so Escape and "None" both return null and the caller
        // cannot tell them apart.
        final Color[] result = new Color[]{null};
        Stage pickerStage = new Stage();
        pickerStage.initModality(Modality.APPLICATION_MODAL);
        pickerStage.initOwner(owner);
        pickerStage.initStyle(StageStyle.UNDECORATED);

        VBox root = new VBox();
        root.setStyle("-fx-background-color: #ffffff; -fx-border-color: #d8dee7; -fx-border-width: 1; -fx-padding: 8; -fx-spacing: 6;");

        Button none = UiHelper.createGhostButton("None");
        none.getStyleClass().add("bs-btn-xs");
        none.setMaxWidth(Double.MAX_VALUE);
        none.setOnAction(e -> {
            result[0] = null;
            pickerStage.close();
        });

        // Grid of common colors: 8 rows x 10 columns
        GridPane grid = new GridPane();
        grid.setPadding(new Insets(5));
        grid.setHgap(1);
        grid.setVgap(1);

        // Eight rows of ten; entry [r][c] goes to grid column c, row r. Some colors repeat across
        // rows, for example #FF6666 and #FF9999.
        String[][] palette = new String[][]{
            {"#000000", "#000080", "#0000FF", "#008000", "#008080", "#00FF00", "#00FFFF", "#800000", "#800080", "#808000"},
            {"#808080", "#0000A0", "#3366FF", "#00A000", "#00A0A0", "#33FF33", "#33FFFF", "#A00000", "#A000A0", "#A0A000"},
            {"#C0C0C0", "#0000C0", "#6699FF", "#00C000", "#00C0C0", "#66FF66", "#66FFFF", "#C00000", "#C000C0", "#C0C000"},
            {"#FFFFFF", "#0000E0", "#99CCFF", "#00E000", "#00E0E0", "#99FF99", "#99FFFF", "#E00000", "#E000E0", "#E0E000"},
            {"#FF0000", "#FF00FF", "#FFFF00", "#FF6600", "#FF0066", "#6600FF", "#0066FF", "#66FF00", "#00FF66", "#FF6666"},
            {"#FF3333", "#FF33FF", "#FFFF33", "#FF9933", "#FF3399", "#9933FF", "#3399FF", "#99FF33", "#33FF99", "#FF9999"},
            {"#FF6666", "#FF66FF", "#FFFF66", "#FFCC66", "#FF66CC", "#CC66FF", "#66CCFF", "#CCFF66", "#66FFCC", "#FFCCCC"},
            {"#FF9999", "#FF99FF", "#FFFF99", "#FFDD99", "#FF99DD", "#DD99FF", "#99DDFF", "#DDFF99", "#99FFDD", "#FFDDDD"}
        };

        for (int r = 0; r < palette.length; r++) {
            for (int c = 0; c < palette[r].length; c++) {
                String hex = palette[r][c];
                Button b = new Button();
                b.setPrefSize(18, 18);
                b.setMinSize(18, 18);
                b.setMaxSize(18, 18);
                b.setStyle("-fx-background-color: " + hex + "; -fx-border-color: #666; -fx-border-width: 1; -fx-cursor: hand;");
                b.setOnAction(event -> {
                    result[0] = Color.web(hex);
                    pickerStage.close();
                });
                // Hover only darkens the border. Exit restores the same style string the button
                // was created with.
                b.setOnMouseEntered(event -> b.setStyle("-fx-background-color: " + hex + "; -fx-border-color: #333; -fx-border-width: 1; -fx-cursor: hand;"));
                b.setOnMouseExited(event -> b.setStyle("-fx-background-color: " + hex + "; -fx-border-color: #666; -fx-border-width: 1; -fx-cursor: hand;"));
                grid.add(b, c, r);
            }
        }

        root.getChildren().addAll(none, grid);

        Scene scene = UiHelper.applyTheme(new Scene(root));
        pickerStage.setScene(scene);
        pickerStage.sizeToScene();
        // position near owner
        pickerStage.setOnShown(e -> {
            // Runs after the stage is shown and offsets it 20 px right and down from the owner's
            // top-left corner. The owner must be non-null here or this handler throws.
            double x = owner.getX() + 20;
            double y = owner.getY() + 20;
            pickerStage.setX(x);
            pickerStage.setY(y);
        });

        // Close on Escape
        scene.setOnKeyPressed(ev -> {
            if (ev.getCode() == KeyCode.ESCAPE) pickerStage.close();
        });

        // Blocks until one of the handlers closes the stage, so result[0] is final when it is read
        // below.
        pickerStage.showAndWait();
        return result[0];
    }

    private Button createColorButton(Color color) {
        Button btn = new Button();
        btn.setPrefSize(80, 22);
        // Must stay identical to the style in updateColorButton, or a button changes look after
        // its first update.
        btn.setStyle("-fx-background-color: " + toHex(color) + "; "
                   + "-fx-border-color: #d8dee7; "
                   + "-fx-border-width: 1; "
                   + "-fx-border-radius: 7; "
                   + "-fx-background-radius: 7; "
                   + "-fx-cursor: hand;");
        return btn;
    }
    
    private void updateColorButton(Button btn, Color color) {
        btn.setStyle("-fx-background-color: " + toHex(color) + "; "
                   + "-fx-border-color: #d8dee7; "
                   + "-fx-border-width: 1; "
                   + "-fx-border-radius: 7; "
                   + "-fx-background-radius: 7; "
                   + "-fx-cursor: hand;");
    }
    
    private Label createStyledLabel(String text) {
        Label label = new Label(text);
        label.getStyleClass().add("bs-lbl");
        return label;
    }
    
    private ComboBox<String> createStyledComboBox(String... items) {
        ComboBox<String> combo = new ComboBox<>();
        combo.getItems().addAll(items);
        combo.setStyle("-fx-font-size: 12px;");
        combo.setPrefWidth(120);
        return combo;
    }
    
    private void styleSpinner(Spinner<?> spinner) {
        spinner.setStyle("-fx-font-size: 12px;");
    }
    
    private Button createStyledButton(String text, boolean isPrimary) {
        Button btn = isPrimary ? UiHelper.createPrimaryButton(text) : UiHelper.createGhostButton(text);
        btn.setPrefWidth(96);
        return btn;
    }
    
    private String getColorName(Color color) {
        // Only these five exact colors get a name. Color.equals also compares opacity. Any other
        // color, including a semi-transparent white, reports "White".
        if (color.equals(Color.WHITE)) return "White";
        if (color.equals(Color.BLACK)) return "Black";
        if (color.equals(Color.GRAY)) return "Gray";
        if (color.equals(Color.YELLOW)) return "Yellow";
        if (color.equals(Color.LIGHTGRAY)) return "Light Gray";
        return "White"; // Default
    }
    
    /**
     * Same pattern with "Black" as the fallback for every unlisted color.
     */
    private String getBackgroundColorName(Color color) {
        if (color.equals(Color.BLACK)) return "Black";
        if (color.equals(Color.WHITE)) return "White";
        if (color.equals(Color.web("#333333"))) return "Dark Gray";
        if (color.equals(Color.web("#000080"))) return "Navy";
        if (color.equals(Color.web("#1E1E1E"))) return "Charcoal";
        return "Black"; // Default
    }
    
    /**
     * Show styled confirmation dialog that matches the application theme
     */
    public static boolean showStyledConfirmation(String title, String message) {
        // Delegate to shared helper
        return com.zalronix.ui.UiHelper.confirm(null, title, message);
    }
    
    /**
     * Each channel is truncated by the int cast, not rounded, and opacity is dropped. For example,
     * red 1.0, green 0.5, blue 0 gives 255, 127, 0, which is "#FF7F00".
     */
    private String toHex(Color color) {
        return String.format("#%02X%02X%02X",
            (int) (color.getRed() * 255),
            (int) (color.getGreen() * 255),
            (int) (color.getBlue() * 255));
    }

    /**
     * Show Depth of Market for selected symbol
     */
    public void showDepthOfMarket(String symbol) {
        // A null or empty symbol is a no-op, so no window is opened.
        if (symbol == null || symbol.isEmpty()) return;

        try {
            // Resolve digits from Administration
            int digits = getDigitsFromAdmin(symbol);
            // Pip size is 10^-digits. For example, 5 digits gives 0.00001 and 2 digits gives 0.01.
            double pipSize = 1.0 / Math.pow(10.0, digits);

            // Try to get contract size from controller
            SymbolInfo symbolInfo = getSymbolInfo(symbol);
            // A missing SymbolInfo or a contract size of zero or less falls back to 100000.
            double contractSize = symbolInfo != null && symbolInfo.getContractSize() > 0 ?
                symbolInfo.getContractSize() : 100000; // Default to 100k for forex

            // Create the unified depth window (white) and populate prices if available
            double[] priceResult = getPricesForSymbol(symbol);
            // Prices count only when the array has at least two entries: [0] is bid and [1] is
            // ask. Otherwise both are 0.0 and are not pushed to the window below.
            double bid = priceResult != null && priceResult.length >= 2 ? priceResult[0] : 0.0;
            double ask = priceResult != null && priceResult.length >= 2 ? priceResult[1] : 0.0;

            javafx.stage.Window owner = null;
            // Any failure while finding the owner is ignored, and the window is then built without
            // an owner.
            try {
                if (marketWatchTable != null && marketWatchTable.getScene() != null) owner = marketWatchTable.getScene().getWindow();
            } catch (Exception ignored) {}

            DepthWindow dw;
            if (owner != null) {
                dw = new DepthWindow(symbol, digits, pipSize, contractSize, owner);
            } else {
                dw = new DepthWindow(symbol, digits, pipSize, contractSize);
            }

            // Populate initial prices if valid
            if (bid > 0 && ask > 0) {
                dw.updatePrices(bid, ask);
            }

            // Store reference for tick updates and show window
            this.activeDomWindow = dw;
            this.activeDomSymbol = symbol;
            dw.show();
            System.out.println("📊 Depth of Market (unified white window) opened for: " + symbol);

        } catch (Exception e) {
            System.err.println("❌ Error opening Depth of Market: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Context menu for the Market Watch table.
     * Returns a single shared ContextMenu instance (cached after first call)
     */
    private ContextMenu createContextMenu() {
        // The menu, its items and their handlers are built once and reused. Check-item states are
        // therefore refreshed in the onShowing handler rather than here.
        if (sharedContextMenu != null) {
            return sharedContextMenu;
        }

        ContextMenu cm = new ContextMenu();

        MenuItem newOrder = new MenuItem("New Order");
        // Every path opens a buy at volume 0.01 for the selected symbol. Failures in the fallback
        // attempts are swallowed.
        newOrder.setOnAction(e -> {
            String sym = getSelectedSymbol();
            // Use the main controller if available
            try {
                if (this.mainController != null) {
                    // Instead of opening a separate dialog, switch to the Trade tab
                    // so the user can edit the trade parameters inline in the main tables.
                    this.mainController.showTradePanel(sym, "buy", 0.01);
                } else {
                    // Fallback: open small order dialog
                    new OrderDialog(sym, "buy", 0.01).show();
                }
            } catch (Exception ex) {
                // Last resort: try opening modal dialog
                try { new OrderDialog(sym, "buy", 0.01).show(); } catch (Exception ignored) {}
                try {
                    if (this.mainController != null) {
                        this.mainController.showTradePanel(sym, "buy", 0.01);
                    } else {
                        new OrderDialog(sym, "buy", 0.01).show();
                    }
                } catch (Exception ignored) {}
            }
        });

        MenuItem chartWindow = new MenuItem("Chart Window");
        chartWindow.setOnAction(e -> {
            String sym = getSelectedSymbol();
            if (sym == null || sym.isEmpty()) return;
            
            // Find existing window or create new
            Stage chartStage = null;
            for (Stage stage : openChartWindows) {
                // The first showing window whose title starts with the symbol is reused. A symbol
                // that is a prefix of another symbol's title matches that window too.
                if (stage.getTitle().startsWith(sym) && stage.isShowing()) {
                    chartStage = stage;
                    break;
                }
            }
            
            if (chartStage != null) {
                // Bring existing window to front
                chartStage.toFront();
                chartStage.requestFocus();
                System.out.println("📊 Chart window brought to front: " + sym);
            } else {
                // Open new chart window
                openSymbolChart(sym);
                System.out.println("📊 Chart Window context menu clicked - opening chart for: " + sym);
            }
        });

        MenuItem tickChart = new MenuItem("Tick Chart");
        tickChart.setOnAction(e -> {
            System.out.println("📊 Tick Chart context menu clicked - not implemented yet");
        });

        MenuItem depth = new MenuItem("Depth of Market");
        depth.setOnAction(e -> {
            String sym = getSelectedSymbol();
            if (sym != null && !sym.isEmpty()) {
                showDepthOfMarket(sym);
            }
        });

        cm.getItems().addAll(newOrder, chartWindow, new SeparatorMenuItem(), tickChart, depth);
        cm.getItems().add(new SeparatorMenuItem());

        MenuItem symbols = new MenuItem("Symbols...");
        symbols.setOnAction(e -> showSymbolsDialog());

        MenuItem showAll = new MenuItem("Show All");
        showAll.setOnAction(e -> {
            symbolDataService.showAll();
        });
        
        MenuItem hideAll = new MenuItem("Hide All");
        hideAll.setOnAction(e -> {
            symbolDataService.hideAll();
        });
        
        MenuItem hide = new MenuItem("Hide");
        hide.setOnAction(e -> {
            // Hide currently selected symbol
            String selectedSymbol = getSelectedSymbol();
            if (selectedSymbol != null && !selectedSymbol.isEmpty()) {
                symbolDataService.setVisible(selectedSymbol, false);
            }
        });
        
        cm.getItems().addAll(symbols, showAll, hideAll, new SeparatorMenuItem(), hide);

        cm.getItems().add(new SeparatorMenuItem());
        MenuItem spec = new MenuItem("Specification");
        spec.setOnAction(e -> {
            String sym = getSelectedSymbol();
            if (sym == null || sym.isEmpty()) return;
            // Open the modal Specification editor for the selected symbol
            try {
                // Pass the broker ID of the current account
                Long brokerIdForSpecification = currentBrokerId; // Use the field we already track
                // currentBrokerId stays null until onLoginSuccess runs. It is volatile because it
                // is read here and can be set from another call path.
                System.out.println("⚙️ Opening Specification editor for symbol: " + sym + " (broker: " + brokerIdForSpecification + ")");
                SpecificationWindow.showForSymbolForBroker(sym, brokerIdForSpecification);
            } catch (Exception ex) {
                System.err.println("❌ Failed to open Specification editor: " + ex.getMessage());
                try {
                    // On failure, the editor is opened without a broker, and any error from that
                    // is ignored.
                    SpecificationWindow.showForSymbol(sym);
                } catch (Exception ignored) {}
            }
        });
        cm.getItems().add(spec);

        cm.getItems().add(new SeparatorMenuItem());
        MenuItem popup = new MenuItem("Popup Prices (F10)");
        popup.setOnAction(e -> {
            // Open current symbol chart with panels enabled (data window)
            String sym = getSelectedSymbol();
            if (sym == null || sym.isEmpty()) return;
            try {
                // getInstance returns one shared window, so this switches that window to the new
                // symbol rather than opening another.
                com.zalronix.ui.ChartTestWindow chart = com.zalronix.ui.ChartTestWindow.getInstance();
                chart.setSymbol(sym);
                chart.setPanelsVisible(true);
                chart.show();
                chart.toFront();
            } catch (Exception ex) {
                System.err.println("❌ Failed to open popup chart: " + ex.getMessage());
            }
        });
        cm.getItems().add(popup);

        cm.getItems().add(new SeparatorMenuItem());
        spreadCheckItem = new CheckMenuItem("Spread");
        spreadCheckItem.setOnAction(e -> {
            boolean v = spreadCheckItem.isSelected();
            try {
                if (v) {
                    // The spread column is inserted only while the bid column is present and the
                    // spread column is absent. Index 2 needs at least two existing columns;
                    // otherwise the add throws and the exception is swallowed.
                    try { if (marketWatchTable.getColumns().contains(bidColumn) && !marketWatchTable.getColumns().contains(spreadColumn)) marketWatchTable.getColumns().add(2, spreadColumn); } catch (Exception ignored) {}
                } else {
                    try { marketWatchTable.getColumns().remove(spreadColumn); } catch (Exception ignored) {}
                }
            } catch (Exception ignored) {}
        });
        cm.getItems().add(spreadCheckItem);
        highLowCheckItem = new CheckMenuItem("High/Low");
        highLowCheckItem.setOnAction(e -> {
            boolean v = highLowCheckItem.isSelected();
            try {
                if (v) {
                    // The contains checks keep a column from being added twice. High and Low are
                    // added and removed as a pair.
                    try { if (!marketWatchTable.getColumns().contains(dayHighColumn)) marketWatchTable.getColumns().add(dayHighColumn); } catch (Exception ignored) {}
                    try { if (!marketWatchTable.getColumns().contains(dayLowColumn)) marketWatchTable.getColumns().add(dayLowColumn); } catch (Exception ignored) {}
                } else {
                    try { marketWatchTable.getColumns().remove(dayHighColumn); } catch (Exception ignored) {}
                    try { marketWatchTable.getColumns().remove(dayLowColumn); } catch (Exception ignored) {}
                }
            } catch (Exception ignored) {}
        });
        cm.getItems().add(highLowCheckItem);
        timeCheckItem = new CheckMenuItem("Time");
        timeCheckItem.setOnAction(e -> {
            boolean v = timeCheckItem.isSelected();
            try {
                if (v) {
                    try { if (!marketWatchTable.getColumns().contains(timeColumn)) marketWatchTable.getColumns().add(timeColumn); } catch (Exception ignored) {}
                } else {
                    try { marketWatchTable.getColumns().remove(timeColumn); } catch (Exception ignored) {}
                }
            } catch (Exception ignored) {}
        });
        cm.getItems().add(timeCheckItem);

        cm.getItems().add(new SeparatorMenuItem());
        gridCheckItem = new CheckMenuItem("Grid");
        // This initial tick is overwritten by onShowing, which reads the bs-grid-show style class.
        gridCheckItem.setSelected(true);
        gridCheckItem.setOnAction(e -> {
            boolean v = gridCheckItem.isSelected();
            try {
                // Removing the class removes only one occurrence, so the class must not be added
                // twice. The onShowing sync keeps this item in step with the class.
                if (v) marketWatchTable.getStyleClass().add("bs-grid-show");
                else marketWatchTable.getStyleClass().remove("bs-grid-show");
            } catch (Exception ignored) {}
        });
        cm.getItems().add(gridCheckItem);

        cm.getItems().add(new SeparatorMenuItem());
        MenuItem up = new MenuItem("Move Up");
        up.setOnAction(e -> {
            try {
                // getSelectedIndex is -1 with no selection, and idx > 0 also keeps the first row
                // in place. The row is removed and re-added one slot up, then reselected so
                // repeated clicks keep moving it.
                int idx = marketWatchTable.getSelectionModel().getSelectedIndex();
                if (idx > 0 && marketData != null) {
                    MarketWatchItem item = marketData.remove(idx);
                    marketData.add(idx - 1, item);
                    marketWatchTable.getSelectionModel().select(idx - 1);
                }
            } catch (Exception ignored) {}
        });
        cm.getItems().add(up);
        MenuItem down = new MenuItem("Move Down");
        down.setOnAction(e -> {
            try {
                int idx = marketWatchTable.getSelectionModel().getSelectedIndex();
                // The upper bound keeps the last row from moving down and rejects -1 when nothing
                // is selected.
                if (marketData != null && idx >= 0 && idx < marketData.size() - 1) {
                    MarketWatchItem item = marketData.remove(idx);
                    marketData.add(idx + 1, item);
                    marketWatchTable.getSelectionModel().select(idx + 1);
                }
            } catch (Exception ignored) {}
        });
        cm.getItems().add(down);

        // Columns and style classes can change outside this menu, so every check item is re-read
        // from the table each time the menu opens. Any failure unticks that item.
        cm.setOnShowing(e -> {
            try {
                // Synchronize checkbox states with current column visibility
                try { spreadCheckItem.setSelected(marketWatchTable.getColumns().contains(spreadColumn)); } catch (Exception ex) { spreadCheckItem.setSelected(false); }
                // High/Low shows as ticked if either of the two columns is present.
                try { boolean hl = marketWatchTable.getColumns().contains(dayHighColumn) || marketWatchTable.getColumns().contains(dayLowColumn); highLowCheckItem.setSelected(hl); } catch (Exception ex) { highLowCheckItem.setSelected(false); }
                try { timeCheckItem.setSelected(marketWatchTable.getColumns().contains(timeColumn)); } catch (Exception ex) { timeCheckItem.setSelected(false); }
                try {
                    // gridCheckItem requires a style class check; approximate by looking for class presence
                    gridCheckItem.setSelected(marketWatchTable.getStyleClass().contains("bs-grid-show"));
                } catch (Exception ex) { gridCheckItem.setSelected(false); }
            } catch (Exception ex) {
                // ignore
            }
        });

        sharedContextMenu = cm;
        return cm;
    }

    /**
     * Symbols dialog with folder tree pane and Show/Hide buttons
     */
    private void showSymbolsDialog() {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("Symbols");
        dialog.setHeaderText("Select symbols to display in Market Watch");

        dialog.getDialogPane().setPrefSize(780, 520);

        BorderPane content = new BorderPane();
        content.setPadding(new javafx.geometry.Insets(10));

        // Left: folders tree
        SplitPane split = new SplitPane();

        TreeView<String> foldersTree = new TreeView<>();
        foldersTree.setCellFactory(tv -> new javafx.scene.control.TreeCell<>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                    setGraphic(null);
                } else {
                    setText(item);
                }
            }
        });
        
        TreeItem<String> root = new TreeItem<>("Symbols");
        root.setExpanded(true);
        
        // Build folder structure from SymbolDataService
        java.util.Map<String, String> folderCodes = new java.util.HashMap<>(); // folderName -> folderCode
        for (FolderInfo folder : symbolDataService.getAllFolders()) {
            if (folder.isVisible()) {
                String folderName = folder.getFolderName();
                TreeItem<String> fi = new TreeItem<>(folderName);
                folderCodes.put(folderName, folder.getFolderCode());
                root.getChildren().add(fi);
            }
        }
        
        foldersTree.setRoot(root);
        foldersTree.setShowRoot(true);
        foldersTree.setPrefWidth(200);

        // Right: symbols list
        ListView<SymbolCheckItem> symbolsList = new ListView<>();
        symbolsList.setCellFactory(lv -> new javafx.scene.control.ListCell<>() {
            @Override
            protected void updateItem(SymbolCheckItem item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                    setGraphic(null);
                } else {
                    // The checkbox is rebuilt on every cell update. The tick is kept in
                    // SymbolCheckItem so it survives cell reuse and scrolling.
                    javafx.scene.control.CheckBox checkBox = new javafx.scene.control.CheckBox();
                    checkBox.setSelected(item.isSelected());
                    checkBox.setOnAction(e -> item.setSelected(checkBox.isSelected()));
                    setText(item.getSymbol());
                    setGraphic(checkBox);
                }
            }
        });

        // Currently selected folder
        final FolderInfo[] currentFolder = new FolderInfo[1];

        // Populate symbols when folder selected
        foldersTree.getSelectionModel().selectedItemProperty().addListener((obs, oldItem, newItem) -> {
            // Changing folders discards the previous list, including any ticks not yet applied
            // with OK.
            symbolsList.getItems().clear();
            // The root is recognised by its text, so a folder itself named "Symbols" is also
            // treated as the root and shows no symbols.
            if (newItem == null || newItem.getValue().equals("Symbols")) return;
            
            String folderName = newItem.getValue();
            String folderCode = folderCodes.get(folderName);
            if (folderCode == null) return;
            
            // Get symbols for this folder from SymbolDataService
            FolderInfo folder = symbolDataService.getFolderByCode(folderCode);
            currentFolder[0] = folder;
            
            if (folder != null) {
                for (SymbolInfo sym : symbolDataService.getSymbolsInFolder(folderCode)) {
                    symbolsList.getItems().add(new SymbolCheckItem(sym.getSymbolName(), sym.getDescription(), sym.isHidden()));
                }
            }
        });

        // Default selection if available
        if (!root.getChildren().isEmpty()) {
            // Selecting the first folder fires the listener above, so the list is filled before
            // the dialog opens.
            foldersTree.getSelectionModel().select(root.getChildren().get(0));
        }

        split.getItems().addAll(foldersTree, symbolsList);
        split.setDividerPositions(0.28);

        content.setCenter(split);

        // Bottom: Show / Hide buttons
        HBox bottom = new HBox(10);
        bottom.setAlignment(Pos.CENTER_RIGHT);
        bottom.setPadding(new Insets(10, 0, 0, 0));

        Button showBtn = new Button("Show");
        showBtn.getStyleClass().add("bs-btn-ghost");
        showBtn.setOnAction(e -> {
            SymbolCheckItem sel = symbolsList.getSelectionModel().getSelectedItem();
            if (sel != null) {
                // selection states will be applied when user clicks OK
                System.out.println("Show selected: " + sel.getSymbol());
            }
        });

        // Show and Hide only log the selected symbol. Visibility changes come from the checkbox
        // states when OK is pressed.
        Button hideBtn = new Button("Hide");
        hideBtn.getStyleClass().add("bs-btn-ghost");
        hideBtn.setOnAction(e -> {
            SymbolCheckItem sel = symbolsList.getSelectionModel().getSelectedItem();
            if (sel != null) {
                System.out.println("Hide selected: " + sel.getSymbol());
            }
        });

        bottom.getChildren().addAll(showBtn, hideBtn);
        content.setBottom(bottom);

        dialog.getDialogPane().setContent(content);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        // Set owner for proper modal behavior
        try {
            javafx.stage.Window owner = null;
            if (marketWatchTable != null && marketWatchTable.getScene() != null) {
                owner = marketWatchTable.getScene().getWindow();
            }
            if (owner != null) {
                dialog.initOwner(owner);
            }
            // Owner and modality must be set before the dialog is shown, and any failure is
            // ignored. With no owner, the dialog is still application-modal.
            dialog.initModality(Modality.APPLICATION_MODAL);
        } catch (Exception ex) {
            // ignore
        }

        // On OK, apply visibility changes to market watch
        dialog.showAndWait().ifPresent(bt -> {
            if (bt == ButtonType.OK) {
                // Add checked symbols that are missing, remove unchecked ones that are present
                for (SymbolCheckItem it : symbolsList.getItems()) {
                    if (it.isSelected() && !isSymbolInMarketWatch(it.getSymbol())) {
                        addSymbolToMarketWatchDirect(it.getSymbol());
                    } else if (!it.isSelected() && isSymbolInMarketWatch(it.getSymbol())) {
                        removeSymbolFromMarketWatchDirect(it.getSymbol());
                    }
                }
                marketWatchTable.refresh();
                System.out.println("✅ Symbols dialog applied");
            }
        });
    }
    
    /**
     * Add a symbol to Market Watch directly (without going through SymbolDataService)
     */
    private void addSymbolToMarketWatchDirect(String symbol) {
        // Check if already exists
        if (isSymbolInMarketWatch(symbol)) {
            return;
        }
        
        // Look up symbol data
        SymbolInfo symInfo = getSymbolInfo(symbol);
        if (symInfo != null) {
            MarketWatchItem item = createMarketWatchItem(symInfo);
            
            // Add to market data list
            if (marketData == null) {
                marketData = FXCollections.observableArrayList();
                marketWatchTable.setItems(marketData);
            }
            marketData.add(item);
            System.out.println("➕ Added symbol: " + symbol);
            saveMarketWatchState();
        } else {
            // Symbol not found - use the latest quote if available, otherwise zero prices
            double defaultBid = 0.0;
            double defaultAsk = 0.0;
            try {
                TradingIntegrationManager tim = TradingIntegrationManager.getInstance();
                TradingIntegrationManager.PriceQuote q = tim.getQuote(symbol);
                // A quote is used only when both sides are positive. Otherwise the row is added
                // with zero prices.
                if (q != null && q.bid > 0 && q.ask > 0) {
                    defaultBid = q.bid;
                    defaultAsk = q.ask;
                }
            } catch (Exception ignore) {}
            
            MarketWatchItem item = new MarketWatchItem(symbol, defaultBid, defaultAsk,
                defaultBid, defaultBid, 0.0);
            
            if (marketData == null) {
                marketData = FXCollections.observableArrayList();
                marketWatchTable.setItems(marketData);
            }
            marketData.add(item);
            
            // Save market watch state after adding symbol
            saveMarketWatchState();

            System.out.println("➕ Added symbol (default): " + symbol);
        }
    }
    
    /**
     * Remove a symbol from Market Watch directly
     */
    private void removeSymbolFromMarketWatchDirect(String symbol) {
        if (marketData != null) {
            // Every row with this symbol is removed. The state is saved even if nothing matched.
            marketData.removeIf(item -> item.getSymbol().equals(symbol));
            // Save market watch state after removing symbol
            saveMarketWatchState();
            System.out.println("➖ Removed symbol: " + symbol);
        }
    }
    
    /**
     * Check if symbol is already in Market Watch
     */
    private boolean isSymbolInMarketWatch(String symbol) {
        // A list that was never created counts as empty.
        if (marketData == null) return false;
        return marketData.stream().anyMatch(item -> item.getSymbol().equals(symbol));
    }

    /**
     * Add symbol to Market Watch
     */
    private void addSymbolToMarketWatch(String symbol) {
        // Check if already exists
        if (isSymbolInMarketWatch(symbol)) {
            return;
        }
        
        // Look up symbol data
        SymbolInfo symInfo = getSymbolInfo(symbol);
        // Unlike the Direct variant, a symbol without SymbolInfo is silently skipped here, and
        // nothing is saved.
        if (symInfo != null) {
            MarketWatchItem item = createMarketWatchItem(symInfo);
            
            // Add to market data list
            if (marketData == null) {
                marketData = FXCollections.observableArrayList();
                marketWatchTable.setItems(marketData);
            }
            marketData.add(item);
            
            // Update central data service
            symbolDataService.setWatched(symbol, true);
            
            System.out.println("➕ Added symbol to Market Watch: " + symbol);
        }
    }
    
    /**
     * Remove symbol from Market Watch
     */
    private void removeSymbolFromMarketWatch(String symbol) {
        // A list that was never created skips the setWatched(false) call too.
        if (marketData != null) {
            // Remove from local list
            marketData.removeIf(item -> item.getSymbol().equals(symbol));
            
            // Update central data service
            symbolDataService.setWatched(symbol, false);
            
            System.out.println("➖ Removed symbol from Market Watch: " + symbol);
        }
    }

    /**
     * Called when user login succeeds - requests symbols for the given broker
     */
    public void onLoginSuccess(Long brokerId) {
        // The broker ID is stored before symbols are requested, so the Specification handler sees
        // the new broker as soon as the request starts.
        System.out.println("✅ Login successful - Requesting symbols data for broker: " + brokerId);

        // Store broker ID for per-account settings
        this.currentBrokerId = brokerId;

        // Request symbols for this broker
        symbolDataService.requestSymbols(brokerId);
    }
}
