/*
 * Builds and runs a modal dialog that edits how the popup price window looks: seven colours,
 * symbols per line, font family and an optional fixed font size. The dialog method reads the
 * current fields into its controls, blocks in showAndWait, and copies the control values back only
 * when a one-element flag has been set to true by the handlers it is given. Colour edits go
 * through a shared seven-slot array that the per-colour handlers receive, and the apply step reads
 * that array back by index. A second modal window offers a fixed 8 by 10 grid of swatches plus a
 * None button, and returns its choice from a one-element holder.
 */
package com.zalronix.controller;
import javafx.event.ActionEvent;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;

/**
 * Holds the popup's display settings in plain fields; the properties dialog reads them to seed its
 * controls and writes them back on accept.
 */
public class MarketWatchAreaController implements Initializable {
    // Popup settings
    private Stage popupPricesStage;
    /**
     * Default colours; any of the seven can be replaced by the dialog, but only by a non-null
     * value that is not the Color.TRANSPARENT constant.
     */
    private Color popupForeground = Color.WHITE;
    private Color popupBackground = Color.BLACK;
    private Color popupPriceUp = Color.web("#5599FF");
    private Color popupPriceDown = Color.web("#FF6666");
    private Color popupBidColor = Color.web("#5599FF");
    private Color popupAskColor = Color.web("#FF6666");
    private Color popupGridColor = Color.web("#333333");

    /**
     * Seeds a spinner whose range is 1 to 10.
     */
    private int popupSymbolsPerLine = 1;
    
    // Font settings
    private String popupFontFamily = "Tahoma"; // Default
    /**
     * Replaced from the dialog only by a whole number from 8 to 72; anything else keeps the old
     * value.
     */
    private int popupFontSize = 14; // Default
    /**
     * Also decides whether the size field starts enabled when the dialog opens.
     */
    private boolean popupUseCustomSize = true; // Default

    // ========== POPUP PROPERTIES DIALOG ==========
    private void showPopupPropertiesDialog() {
        // Application-modal and undecorated, so the dialog draws its own title bar and close
        // button below; it is owned by the popup window only when that window exists.
        Stage dialog = new Stage();
        dialog.initModality(Modality.APPLICATION_MODAL);
        dialog.initStyle(StageStyle.UNDECORATED);
        if (popupPricesStage != null) dialog.initOwner(popupPricesStage);

        VBox root = new VBox();
        root.setStyle("-fx-background-color: #F0F0F0; -fx-border-color: #404040; " +
                      "-fx-border-width: 1; " +
                      "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.3), 15, 0, 0, 5);");

        // Title bar
        HBox titleBar = new HBox();
        titleBar.setAlignment(Pos.CENTER_LEFT);
        titleBar.setPadding(new Insets(8, 10, 8, 10));
        titleBar.setStyle("-fx-background-color: linear-gradient(to bottom, #4A5A7A, #3A4A6A);");
        titleBar.setSpacing(10);

        Label titleIcon = new Label("⚙");
        titleIcon.setStyle("-fx-font-size: 14px; -fx-text-fill: white;");
        Label titleLabel = new Label("Popup Prices Properties");
        titleLabel.setStyle("-fx-text-fill: white; -fx-font-size: 13px; -fx-font-weight: bold;");
        HBox.setHgrow(titleLabel, Priority.ALWAYS);

        Button closeBtn = new Button("✕");
        closeBtn.setStyle("-fx-background-color: transparent; -fx-text-fill: white; " +
                          "-fx-font-size: 14px; -fx-cursor: hand; -fx-padding: 2 8;");
        // Hover, close and drag behaviour is delegated to separate handler methods, which receive
        // the controls and the dialog they act on.
        closeBtn.setOnMouseEntered(e -> highlightCloseButton(closeBtn, e));
        closeBtn.setOnMouseExited(e -> resetButtonStyle(closeBtn, e));
        closeBtn.setOnAction(e -> closePropertiesWindow(dialog, e));

        titleBar.getChildren().addAll(titleIcon, titleLabel, closeBtn);

        // Drag support
        final double[] xOffset = new double[2];
        // The two-element array is one mutable holder handed to both the press and the drag
        // handler, so a value recorded on press is visible during the drag; a local double could
        // not be changed from inside a lambda.
        titleBar.setOnMousePressed(e -> recordDragStart(xOffset, e));
        titleBar.setOnMouseDragged(e -> dragPropertiesWindow(dialog, xOffset, e));

        // Header
        HBox header = new HBox();
        header.setAlignment(Pos.CENTER);
        header.setPadding(new Insets(12, 20, 12, 20));
        header.setStyle("-fx-background-color: linear-gradient(to right, #1E3A5F, #2E5A8F, #1E3A5F);");

        Label headerTitle = new Label("Display Settings");
        headerTitle.setStyle("-fx-text-fill: white; -fx-font-size: 16px; -fx-font-weight: bold;");
        header.getChildren().add(headerTitle);

        // Content
        VBox content = new VBox(15);
        content.setPadding(new Insets(20, 25, 15, 25));
        content.setStyle("-fx-background-color: #F5F5F5;");

        // Symbols per line
        HBox symbolsRow = new HBox(10);
        symbolsRow.setAlignment(Pos.CENTER_LEFT);
        Label showLabel = createStyledLabel("Show:");
        // The spinner starts at the current symbols-per-line value and is editable, so the user
        // can type as well as step.
        Spinner<Integer> symbolsSpinner = new Spinner<>(1, 10, popupSymbolsPerLine);
        symbolsSpinner.setPrefWidth(70);
        symbolsSpinner.setEditable(true);
        styleSpinner(symbolsSpinner);
        Label symbolsTail = createStyledLabel("symbols in one line");
        symbolsRow.getChildren().addAll(showLabel, symbolsSpinner, symbolsTail);

        // Colors title
        Label colorsTitle = new Label("═══ Colors ═══");
        colorsTitle.setStyle("-fx-font-weight: bold; -fx-text-fill: #1E3A5F; -fx-font-size: 12px;");
        colorsTitle.setPadding(new Insets(10, 0, 5, 0));

        // Colors grid
        GridPane colorsGrid = new GridPane();
        colorsGrid.setHgap(15);
        colorsGrid.setVgap(10);

        Button foregroundBtn = createColorButton(popupForeground);
        Button backgroundBtn = createColorButton(popupBackground);
        Button priceUpBtn = createColorButton(popupPriceUp);
        Button priceDownBtn = createColorButton(popupPriceDown);
        Button bidColorBtn = createColorButton(popupBidColor);
        Button askColorBtn = createColorButton(popupAskColor);
        Button gridColorBtn = createColorButton(popupGridColor);

        // Working copy of the seven colours in a fixed order: 0 foreground, 1 background, 2 price
        // up, 3 price down, 4 bid, 5 ask, 6 grid. Each pick handler below receives this array and
        // its own button, and the apply step reads the same indices, so the order here, in the
        // handler wiring and in the apply block must stay in step.
        final Color[] selectedColors = {
            popupForeground, popupBackground, popupPriceUp, popupPriceDown,
            popupBidColor, popupAskColor, popupGridColor
        };

        foregroundBtn.setOnAction(e -> pickPopupColor0(dialog, selectedColors, foregroundBtn, e));
        backgroundBtn.setOnAction(e -> pickPopupColor1(dialog, selectedColors, backgroundBtn, e));
        priceUpBtn.setOnAction(e -> pickPopupColor2(dialog, selectedColors, priceUpBtn, e));
        priceDownBtn.setOnAction(e -> pickPopupColor3(dialog, selectedColors, priceDownBtn, e));
        bidColorBtn.setOnAction(e -> pickPopupColor4(dialog, selectedColors, bidColorBtn, e));
        askColorBtn.setOnAction(e -> pickColorFive(dialog, selectedColors, askColorBtn, e));
        gridColorBtn.setOnAction(e -> pickColorSix(dialog, selectedColors, gridColorBtn, e));

        Label fgLabel = createStyledLabel("Foreground:");
        Label bgLabel = createStyledLabel("Background:");
        Label priceUpLabel = createStyledLabel("Price Up:");
        Label priceDownLabel = createStyledLabel("Price Down:");
        Label bidColorLabel = createStyledLabel("Bid Color:");
        Label askColorLabel = createStyledLabel("Ask Color:");
        Label gridColorLabel = createStyledLabel("Grid Color:");

        // The grid has four columns of label/button pairs; the fourth row holds only the grid
        // colour pair, leaving columns 2 and 3 empty.
        colorsGrid.add(fgLabel, 0, 0);
        colorsGrid.add(foregroundBtn, 1, 0);
        colorsGrid.add(priceUpLabel, 2, 0);
        colorsGrid.add(priceUpBtn, 3, 0);

        colorsGrid.add(bgLabel, 0, 1);
        colorsGrid.add(backgroundBtn, 1, 1);
        colorsGrid.add(priceDownLabel, 2, 1);
        colorsGrid.add(priceDownBtn, 3, 1);

        colorsGrid.add(bidColorLabel, 0, 2);
        colorsGrid.add(bidColorBtn, 1, 2);
        colorsGrid.add(askColorLabel, 2, 2);
        colorsGrid.add(askColorBtn, 3, 2);

        colorsGrid.add(gridColorLabel, 0, 3);
        colorsGrid.add(gridColorBtn, 1, 3);

        // Font settings title
        Label fontTitle = new Label("═══ Font ═══");
        fontTitle.setStyle("-fx-font-weight: bold; -fx-text-fill: #1E3A5F; -fx-font-size: 12px;");
        fontTitle.setPadding(new Insets(10, 0, 5, 0));

        GridPane fontGrid = new GridPane();
        fontGrid.setHgap(15);
        fontGrid.setVgap(10);

        Label fontLabel = createStyledLabel("Font:");
        fontGrid.add(fontLabel, 0, 0);
        // Setting a family that is not among the six items still shows it as the combo's value, so
        // a family saved earlier is kept until the user picks another.
        ComboBox<String> fontCombo = createStyledComboBox("Tahoma", "Arial", "Consolas", "Courier New", "Segoe UI", "Verdana");
        fontCombo.setValue(popupFontFamily);
        fontCombo.setPrefWidth(150);
        fontGrid.add(fontCombo, 1, 0);

        CheckBox customSizeCheck = new CheckBox("Use custom size");
        customSizeCheck.setSelected(popupUseCustomSize);
        customSizeCheck.setStyle("-fx-font-size: 12px;");

        TextField fontSizeField = new TextField(String.valueOf(popupFontSize));
        fontSizeField.setPrefWidth(60);
        fontSizeField.setStyle("-fx-font-size: 12px;");
        // The size field is editable only while the custom-size box is ticked; the handler on the
        // check box receives both controls.
        fontSizeField.setDisable(!popupUseCustomSize);
        
        // Runs on every text change and hands the handler the old and new text along with the
        // field.
        fontSizeField.textProperty().addListener((obs, oldVal, newVal) ->
                restrictToDigits(fontSizeField, obs, oldVal, newVal));

        Label fontUnit = createStyledLabel("points");
        HBox sizeBox = new HBox(10, fontSizeField, fontUnit);
        sizeBox.setAlignment(Pos.CENTER_LEFT);

        customSizeCheck.setOnAction(e -> toggleFieldEnabled(fontSizeField, customSizeCheck, e));

        fontGrid.add(customSizeCheck, 0, 1);
        fontGrid.add(sizeBox, 1, 1);

        content.getChildren().addAll(symbolsRow, colorsTitle, colorsGrid, fontTitle, fontGrid);

        // Buttons
        HBox buttons = new HBox(15);
        buttons.setAlignment(Pos.CENTER_RIGHT);
        buttons.setPadding(new Insets(15, 25, 20, 25));
        buttons.setStyle("-fx-background-color: #E8E8E8;");

        Button okBtn = createStyledButton("OK", true);
        Button cancelBtn = createStyledButton("Cancel", false);

        // Stays false unless a handler that receives it sets it; the Cancel handler is not given
        // the array, so Cancel closes the dialog with the settings left unchanged.
        final boolean[] apply = {false};

        okBtn.setOnAction(e -> popupAccept(apply, dialog, e));

        cancelBtn.setOnAction(e -> popupCancel(dialog, e));

        buttons.getChildren().addAll(okBtn, cancelBtn);

        root.getChildren().addAll(titleBar, header, content, buttons);

        Scene scene = new Scene(root);
        scene.setFill(Color.TRANSPARENT);
        // Key presses anywhere in the scene go to one handler that receives the dialog and the
        // apply flag.
        scene.setOnKeyPressed(ev -> popupKeyPressed(dialog, apply, ev));
        dialog.setScene(scene);

        dialog.sizeToScene();
        // Centering is deferred to the shown event, when the window exists on screen with its
        // computed size.
        dialog.setOnShown(e -> popupCenter(dialog, e));

        // Blocks until the dialog closes; every line after this sees the controls' final state.
        dialog.showAndWait();

        // All writes back to the fields happen only on accept.
        if (apply[0]) {
            // The spinner's own range keeps this value between 1 and 10.
            popupSymbolsPerLine = symbolsSpinner.getValue();
            popupFontFamily = fontCombo.getValue();
            popupUseCustomSize = customSizeCheck.isSelected();
            try {
                // Empty or non-numeric text throws and is ignored, and a number outside 8 to 72 is
                // dropped; for example "100" or "5" leaves the previous size, while "18" is
                // stored. The family and custom-size flag are already written before this check.
                int size = Integer.parseInt(fontSizeField.getText());
                if (size >= 8 && size <= 72) popupFontSize = size;
            } catch (NumberFormatException ignored) {}

            // The test against Color.TRANSPARENT is by reference, so only that constant or null
            // leaves a slot's old colour in place.
            if (selectedColors[0] != null && selectedColors[0] != Color.TRANSPARENT)
                popupForeground = selectedColors[0];
            if (selectedColors[1] != null && selectedColors[1] != Color.TRANSPARENT)
                popupBackground = selectedColors[1];
            if (selectedColors[2] != null && selectedColors[2] != Color.TRANSPARENT)
                popupPriceUp = selectedColors[2];
            if (selectedColors[3] != null && selectedColors[3] != Color.TRANSPARENT)
                popupPriceDown = selectedColors[3];
            if (selectedColors[4] != null && selectedColors[4] != Color.TRANSPARENT)
                popupBidColor = selectedColors[4];
            if (selectedColors[5] != null && selectedColors[5] != Color.TRANSPARENT)
                popupAskColor = selectedColors[5];
            if (selectedColors[6] != null && selectedColors[6] != Color.TRANSPARENT)
                popupGridColor = selectedColors[6];

            // Update popup background
            if (popupPricesStage != null && popupPricesStage.getScene() != null) {
                // The popup's root background is restyled directly here, in addition to the redraw
                // below.
                popupPricesStage.getScene().getRoot().setStyle("-fx-background-color: " + toHex(popupBackground) + ";");
            }
            
            // Redraw popup to apply all changes
            drawPopupPrices();
            
            // Console trace of the applied foreground, background and font size.
            System.out.println("✅ Properties applied - FG:" + toHex(popupForeground) +
                " BG:" + toHex(popupBackground) +
                " Font:" + popupFontSize);
        }
    }

    // ========== COLOR GRID PICKER ==========
    private Color showColorGridPicker(Stage owner, Color currentColor) {
        // Stays null unless a selection handler fills it; those handlers receive the picker so
        // they can close it.
        final Color[] result = {null};

        Stage picker = new Stage();
        picker.initModality(Modality.APPLICATION_MODAL);
        // Owned by the calling dialog so it stacks above it while both are modal.
        picker.initOwner(owner);
        picker.initStyle(StageStyle.UNDECORATED);

        VBox root = new VBox();
        root.setStyle("-fx-background-color: #F0F0F0; -fx-border-color: #888; -fx-border-width: 1;");

        // The None button's handler receives the result holder and the picker window.
        Button noneBtn = new Button("None");
        noneBtn.setPrefWidth(200);
        noneBtn.setStyle("-fx-background-color: #E0E0E0; -fx-font-size: 11px;");
        noneBtn.setOnAction(e -> selectTransparent(result, picker, e));

        GridPane grid = new GridPane();
        grid.setPadding(new Insets(5));
        grid.setHgap(1);
        grid.setVgap(1);

        // Eight rows of ten hex colours; the loop below makes one 18 by 18 button for each, 80 in
        // all.
        String[][] colorGrid = {
            {"#000000", "#000080", "#0000FF", "#008000", "#008080", "#00FF00", "#00FFFF", "#800000", "#800080", "#808000"},
            {"#808080", "#0000A0", "#3366FF", "#00A000", "#00A0A0", "#33FF33", "#33FFFF", "#A00000", "#A000A0", "#A0A000"},
            {"#C0C0C0", "#0000C0", "#6699FF", "#00C000", "#00C0C0", "#66FF66", "#66FFFF", "#C00000", "#C000C0", "#C0C000"},
            {"#FFFFFF", "#0000E0", "#99CCFF", "#00E000", "#00E0E0", "#99FF99", "#99FFFF", "#E00000", "#E000E0", "#E0E000"},
            {"#FF0000", "#FF00FF", "#FFFF00", "#FF6600", "#FF0066", "#6600FF", "#0066FF", "#66FF00", "#00FF66", "#FF6666"},
            {"#FF3333", "#FF33FF", "#FFFF33", "#FF9933", "#FF3399", "#9933FF", "#3399FF", "#99FF33", "#33FF99", "#FF9999"},
            {"#FF6666", "#FF66FF", "#FFFF66", "#FFCC66", "#FF66CC", "#CC66FF", "#66CCFF", "#CCFF66", "#66FFCC", "#FFCCCC"},
            {"#FF9999", "#FF99FF", "#FFFF99", "#FFDD99", "#FF99DD", "#DD99FF", "#99DDFF", "#DDFF99", "#99FFDD", "#FFDDDD"}
        };

        // Rows and columns come straight from the array, so adding a row or widening one changes
        // the grid without other edits.
        for (int row = 0; row < colorGrid.length; row++) {
            for (int col = 0; col < colorGrid[row].length; col++) {
                String colorHex = colorGrid[row][col];
                Button btn = new Button();
                // Pref, min and max are all 18 so the grid cannot stretch or shrink the swatches.
                btn.setPrefSize(18, 18);
                btn.setMinSize(18, 18);
                btn.setMaxSize(18, 18);
                btn.setStyle("-fx-background-color: " + colorHex +
                    "; -fx-border-color: #666; -fx-border-width: 1; -fx-cursor: hand;");
                // colorHex is a fresh local on every pass, so each button's handlers capture their
                // own swatch value.
                btn.setOnAction(e -> selectSwatch(result, colorHex, picker, e));
                btn.setOnMouseEntered(e -> swatchEntered(btn, colorHex, e));
                btn.setOnMouseExited(e -> swatchExited(btn, colorHex, e));
                // GridPane.add takes column before row, so array row r shows as grid row r.
                grid.add(btn, col, row);
            }
        }

        root.getChildren().addAll(noneBtn, grid);

        Scene scene = new Scene(root);
        picker.setScene(scene);
        picker.sizeToScene();
        // Placement relative to the owner is done once the picker is shown and sized.
        picker.setOnShown(e -> positionPicker(picker, owner, e));
        // The Escape handler is not given the result holder, so closing that way returns null.
        scene.setOnKeyPressed(e -> pickerEscape(picker, e));
        picker.showAndWait();
        // Null means the picker closed with nothing chosen; callers must check before using it.
        return result[0];
    }

    // ========== HELPER METHODS ==========
    private Button createColorButton(Color color) {
        Button btn = new Button();
        btn.setPrefSize(80, 22);
        btn.setStyle("-fx-background-color: " + toHex(color) +
            "; -fx-border-color: #666; -fx-border-width: 1; -fx-cursor: hand;");
        return btn;
    }

    /**
     * Repaints an existing swatch in the same style as createColorButton.
     */
    private void updateColorButton(Button btn, Color color) {
        btn.setStyle("-fx-background-color: " + toHex(color) +
            "; -fx-border-color: #666; -fx-border-width: 1; -fx-cursor: hand;");
    }

    private Label createStyledLabel(String text) {
        Label l = new Label(text);
        l.setStyle("-fx-font-size: 12px; -fx-text-fill: #333;");
        return l;
    }

    /**
     * Items keep the order given; the width of 120 is only a default that callers may override, as
     * the font combo does with 150.
     */
    private ComboBox<String> createStyledComboBox(String... items) {
        ComboBox<String> cb = new ComboBox<>();
        cb.getItems().addAll(items);
        cb.setStyle("-fx-font-size: 12px;");
        cb.setPrefWidth(120);
        return cb;
    }

    private void styleSpinner(Spinner<?> spinner) {
        spinner.setStyle("-fx-font-size: 12px;");
    }

    /**
     * Primary buttons get a blue gradient with white bold text, others a light gradient with a
     * border; each kind has its own pair of hover handlers.
     */
    private Button createStyledButton(String text, boolean primary) {
        Button btn = new Button(text);
        btn.setPrefWidth(90);
        btn.setPrefHeight(30);
        if (primary) {
            btn.setStyle("-fx-background-color: linear-gradient(to bottom, #5A8AC0, #3A6A9F); " +
                         "-fx-text-fill: white; -fx-font-weight: bold; -fx-font-size: 12px; " +
                         "-fx-background-radius: 3; -fx-cursor: hand;");
            btn.setOnMouseEntered(e -> styledPrimaryEntered(btn, e));
            btn.setOnMouseExited(e -> styledPrimaryExited(btn, e));
        } else {
            btn.setStyle("-fx-background-color: linear-gradient(to bottom, #FFFFFF, #E0E0E0); " +
                         "-fx-text-fill: #333; -fx-font-size: 12px; " +
                         "-fx-background-radius: 3; -fx-border-color: #999; " +
                         "-fx-border-radius: 3; -fx-cursor: hand;");
            btn.setOnMouseEntered(e -> styledSecondaryEntered(btn, e));
            btn.setOnMouseExited(e -> styledSecondaryExited(btn, e));
        }
        return btn;
    }

    /**
     * Matches only five named colours by component equality; any other colour falls through to
     * "White", so Color.web("#5599FF") also yields "White".
     */
    private String getColorName(Color color) {
        if (color.equals(Color.WHITE)) return "White";
        if (color.equals(Color.BLACK)) return "Black";
        if (color.equals(Color.GRAY)) return "Gray";
        if (color.equals(Color.YELLOW)) return "Yellow";
        if (color.equals(Color.LIGHTGRAY)) return "Light Gray";
        return "White";
    }

    /**
     * Like getColorName, but with a background list and "Black" as the fallback; the default grid
     * colour #333333 would come back as "Dark Gray".
     */
    private String getBackgroundColorName(Color color) {
        if (color.equals(Color.BLACK)) return "Black";
        if (color.equals(Color.WHITE)) return "White";
        if (color.equals(Color.web("#333333"))) return "Dark Gray";
        if (color.equals(Color.web("#000080"))) return "Navy";
        if (color.equals(Color.web("#1E1E1E"))) return "Charcoal";
        return "Black";
    }
}
