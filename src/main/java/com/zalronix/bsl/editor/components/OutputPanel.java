/*
 * Keeps a read-only, monospace text log with a toolbar to clear it, copy all of it and switch
 * timestamps on or off. appendLine adds a whole line, prefixed with the current time when the
 * checkbox is ticked; append adds raw text. Both scroll to the end so the newest output stays
 * visible.
 */
package com.zalronix.bsl.editor.components;

import com.zalronix.ui.UiHelper;
import com.zalronix.ui.UiTranslator;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextArea;
import javafx.scene.control.ToolBar;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

public class OutputPanel extends VBox {

    private TextArea outputArea;
    private CheckBox timestampCheck;
    /**
     * 24-hour time with seconds, for example 14:05:09.
     */
    private DateTimeFormatter timeFormatter = DateTimeFormatter.ofPattern("HH:mm:ss");

    public OutputPanel() {
        initializeUI();
    }

    private void initializeUI() {
        ToolBar toolBar = new ToolBar();
        toolBar.setStyle("-fx-background-color: #fbfcfe; -fx-border-color: #e3e8ef; -fx-border-width: 0 0 1 0; -fx-padding: 5 8 5 8; -fx-spacing: 6;");

        Button clearBtn = UiHelper.createGhostButton("Clear");
        clearBtn.getStyleClass().add("bs-btn-xs");
        clearBtn.setOnAction(e -> clear());

        Button copyAllBtn = UiHelper.createGhostButton("Copy All");
        copyAllBtn.getStyleClass().add("bs-btn-xs");
        copyAllBtn.setOnAction(e -> copyAll());

        // Ticked by default, and read on every appendLine call, so toggling it affects only lines
        // added afterwards.
        timestampCheck = new CheckBox("Timestamps");
        timestampCheck.setSelected(true);

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        toolBar.getItems().addAll(clearBtn, copyAllBtn, spacer, timestampCheck);

        outputArea = new TextArea();
        UiTranslator.markSkip(outputArea);
        UiTranslator.setLeftToRight(outputArea);
        outputArea.setEditable(false);
        outputArea.setWrapText(true);
        outputArea.setStyle(
            "-fx-font-family: 'Consolas', 'Monaco', monospace;" +
            "-fx-font-size: 12px;" +
            "-fx-background-color: #ffffff;" +
            "-fx-control-inner-background: #ffffff;" +
            "-fx-text-fill: #16202c;" +
            "-fx-highlight-fill: #dce9fb;" +
            "-fx-highlight-text-fill: #16202c;" +
            "-fx-border-color: transparent;" +
            "-fx-focus-color: transparent;" +
            "-fx-faint-focus-color: transparent;"
        );
        VBox.setVgrow(outputArea, Priority.ALWAYS);

        getChildren().addAll(toolBar, outputArea);
        setPadding(new Insets(0));
    }

    public void appendLine(String text) {
        String timestamp = "";
        // A missing checkbox is treated as ticked, so timestamps are added.
        if (timestampCheck == null || timestampCheck.isSelected()) {
            // For text "Build started" at 14:05:09, the line written is "[14:05:09] Build started"
            // followed by a newline.
            timestamp = "[" + LocalDateTime.now().format(timeFormatter) + "] ";
        }
        outputArea.appendText(timestamp + text + "\n");
        // Double.MAX_VALUE is larger than any real scroll offset, so this moves the view to the
        // bottom.
        outputArea.setScrollTop(Double.MAX_VALUE);
    }

    /**
     * Adds no newline and no timestamp, so a following appendLine continues the same line:
     * append("Compiling...") then appendLine("done") gives "Compiling...[14:05:09] done".
     */
    public void append(String text) {
        outputArea.appendText(text);
        outputArea.setScrollTop(Double.MAX_VALUE);
    }

    /**
     * Clears only the text; the timestamp setting is kept.
     */
    public void clear() {
        outputArea.clear();
    }

    public String getText() {
        return outputArea.getText();
    }

    /**
     * Copies the whole log, whatever is selected in the text area.
     */
    private void copyAll() {
        ClipboardContent content = new ClipboardContent();
        content.putString(outputArea.getText());
        Clipboard.getSystemClipboard().setContent(content);
    }
}
