/*
 * Lets the user pick an arrow style from a grid of buttons, one per style. The dialog's result is
 * the picked style on OK, or null on Cancel or close. Clicking a button records its style,
 * highlights that button alone and enables OK. OK starts disabled, so it cannot be pressed before
 * a style is chosen.
 */
package com.zalronix.chart.drawing;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

/**
 * Dialog for selecting an arrow type
 */
public class ArrowSelectorDialog extends Dialog<ArrowTool.ArrowStyle> {
    /**
     * Stays null until a style button is clicked; the last click wins, and the result converter
     * returns it.
     */
    private ArrowTool.ArrowStyle selectedStyle = null;
    
    public ArrowSelectorDialog() {
        setTitle("Select Arrow Type");
        setHeaderText("Choose an arrow type:");
        
        // Create UI
        VBox content = new VBox(10);
        content.setPadding(new Insets(20));
        content.setPrefWidth(400);
        
        // Create arrow buttons in a tile pane
        TilePane arrowButtons = new TilePane();
        arrowButtons.setHgap(10);
        arrowButtons.setVgap(10);
        // Four columns are preferred; the grid wraps the remaining styles into further rows.
        arrowButtons.setPrefColumns(4);
        
        // Add arrow options
        for (ArrowTool.ArrowStyle style : ArrowTool.ArrowStyle.values()) {
            Button arrowButton = createArrowButton(style);
            arrowButtons.getChildren().add(arrowButton);
        }
        
        content.getChildren().add(arrowButtons);
        
        // Set dialog content
        getDialogPane().setContent(content);
        
        // Add buttons
        getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        
        // Disable OK button initially
        Button okButton = (Button) getDialogPane().lookupButton(ButtonType.OK);
        // Disabled until a style button is clicked, so an OK result is never null.
        okButton.setDisable(true);
        
        // Set result converter
        setResultConverter(dialogButton -> {
            if (dialogButton == ButtonType.OK) {
                return selectedStyle;
            }
            // Cancel and closing the window both give null, which callers must treat as no choice.
            return null;
        });
    }
    
    private Button createArrowButton(ArrowTool.ArrowStyle style) {
        Button button = new Button();
        button.setPrefSize(80, 80);
        button.setStyle("-fx-background-color: white; -fx-border-color: #ccc;");
        
        VBox content = new VBox(5);
        content.setAlignment(Pos.CENTER);
        
        // Arrow symbol
        Label symbol = new Label(style.getSymbol());
        symbol.setFont(Font.font("Arial", FontWeight.BOLD, 30));
        // The symbol is tinted with the style's default colour, so it previews the colour a new
        // arrow of that style starts with.
        symbol.setTextFill(style.getDefaultColor());
        
        // Label
        Label label = new Label(style.toString());
        label.setFont(Font.font("Arial", 10));
        label.setWrapText(true);
        label.setMaxWidth(70);
        
        content.getChildren().addAll(symbol, label);
        button.setGraphic(content);
        
        // Handle selection
        button.setOnAction(e -> {
            selectedStyle = style;
            
            // Update button styles
            button.getParent().getChildrenUnmodifiable().forEach(node -> {
                if (node instanceof Button b) {
                    b.setStyle("-fx-background-color: white; -fx-border-color: #ccc;");
                }
            });
            button.setStyle("-fx-background-color: #e3f2fd; -fx-border-color: #2196F3; -fx-border-width: 2;");
            
            // Enable OK button
            ((Button) getDialogPane().lookupButton(ButtonType.OK)).setDisable(false);
        });
        
        return button;
    }
}
