package com.zalronix.controller;

import com.zalronix.platform.DataFolders;
import java.util.LinkedHashMap;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;

public class MarketWatchAreaController implements Initializable {

    @FXML private TextField     symbolSearchField;
    @FXML private TreeView<String> navigatorTreeView;

    /**
     * Insertion-ordered and static, so it is shared by all instances. Only its keys are read here,
     * to recognise built-in indicator names.
     */
    private static final LinkedHashMap<String, String> BUILTIN_INDICATOR_KEYS = new LinkedHashMap<>();

    private ContextMenu symbolSearchPopup;

    private void handleSearchKeyPressed(KeyEvent e) {
        switch (e.getCode()) {
            // Consumed so that ENTER does not reach other handlers after the symbol is added.
            case ENTER  -> { addSymbolFromSearch(symbolSearchField.getText()); e.consume(); }
            // Escape clears the text and closes the suggestions together.
            case ESCAPE -> { symbolSearchField.clear(); symbolSearchPopup.hide(); e.consume(); }
            case DOWN   -> {
                // Focus moves into the popup only when it has entries. The DOWN event is not
                // consumed, so the field still receives it.
                if (symbolSearchPopup.isShowing() && !symbolSearchPopup.getItems().isEmpty()) {
                    symbolSearchPopup.requestFocus();
                }
            }
            default -> {}
        }
    }

    private void handleSearchFocusChanged(ObservableValue<?> obs, Boolean was, Boolean isFocused) {
        // The suggestions popup closes whenever the search field loses focus.
        if (!isFocused) symbolSearchPopup.hide();
    }

    private void handleSearchTextChanged(ObservableValue<?> obs, String old, String newVal) {
        showSymbolSuggestions(newVal);
    }

    private void handleNavigatorDragStart(MouseEvent event) {
        TreeItem<String> selectedItem =
                navigatorTreeView.getSelectionModel().getSelectedItem();
        // With nothing selected, no drag starts and the event is not consumed.
        if (selectedItem == null) return;

        String itemName   = selectedItem.getValue();
        TreeItem<String> parentItem = selectedItem.getParent();
        // The root has no parent, so its parent name is empty and it never matches any type below.
        String parentName = parentItem != null ? parentItem.getValue() : "";

        // ── Compiled experts (.bse under Robots) ──────────────────────
        boolean isBseExpert =
                (parentName.equals("Robots") && itemName.endsWith(".bse"));

        // ── BSL experts (.bsl under Robots or Experts) ────────────────
        boolean isBslExpert =
                (parentName.equals("Robots")   && itemName.endsWith(".bsl")) ||
                        (parentName.equalsIgnoreCase("Experts") && itemName.endsWith(".bsl"));

        // ── Custom indicators (.bsi/.bsl under Custom) ────────────────
        boolean isCustomIndicator =
                (parentName.equals("Custom") && (itemName.endsWith(".bsi") || itemName.endsWith(".bsl")));

        // Other items start no drag, and the event is left unconsumed.
        if (isBseExpert || isBslExpert || isCustomIndicator) {
            // Only a copy is offered, so the navigator entry stays in place after a drop.
            Dragboard dragboard = navigatorTreeView.startDragAndDrop(TransferMode.COPY);
            ClipboardContent content = new ClipboardContent();

            String dragValue;
            if (isBseExpert || isBslExpert) {
                // The payload is "KIND:name:folder". For example, "MyBot.bsl" under "Experts"
                // gives "EXPERT:MyBot.bsl:Experts". Both .bse and .bsl experts share the EXPERT
                // tag, so the drop side must tell them apart by the name's extension.
                dragValue = "EXPERT:" + itemName + ":" + parentName;
            } else {
                dragValue = "INDICATOR:" + itemName + ":" + parentName;
            }

            content.putString(dragValue);
            dragboard.setContent(content);

            System.out.println("🎯 Drag started: " + dragValue);
            event.consume();
        }
    }

    /**
     * The one-element array is a mutable holder, so the open menu can be replaced or cleared
     * across handler calls and lambdas. Slot 0 is null whenever no navigator menu is open.
     */
    private static void handleNavigatorPrimaryClick(ContextMenu[] activeNavCtx, MouseEvent event) {
        if (event.getButton() == MouseButton.PRIMARY && activeNavCtx[0] != null) {
            activeNavCtx[0].hide();
            activeNavCtx[0] = null;
        }
    }

    private void handleNavigatorContextMouse(ContextMenu[] activeNavCtx, MouseEvent event) {
        // Hide any previously open context menu first
        if (activeNavCtx[0] != null) { activeNavCtx[0].hide(); activeNavCtx[0] = null; }

        TreeItem<String> selectedItem =
                navigatorTreeView.getSelectionModel().getSelectedItem();
        // Actions follow the tree's selected item, not the cell under the pointer. With nothing
        // selected, the open menu is still closed but nothing else happens.
        if (selectedItem == null) return;

        String itemName     = selectedItem.getValue();
        TreeItem<String> parentItem  = selectedItem.getParent();
        String parentName   = parentItem != null ? parentItem.getValue() : "";
        TreeItem<String> grandParent = parentItem != null ? parentItem.getParent() : null;
        // This is empty when the item is the root or a direct child of the root.
        String grandName    = grandParent != null ? grandParent.getValue() : "";

        // ── Determine item type ──────────────────────────────────────────────

        boolean isBuiltinIndicator =
                BUILTIN_INDICATOR_KEYS.containsKey(itemName) && "Indicators".equals(grandName);

        boolean isCustomIndicator =
                "Custom".equals(parentName) && "Indicators".equals(grandName)
                        && (itemName.endsWith(".bsi") || itemName.endsWith(".bsl"));

        // ── Double-click ─────────────────────────────────────────────────────

        if (event.getClickCount() == 2 && event.getButton() == MouseButton.PRIMARY) {
            // Order matters here. A name that is a built-in key is attached as built-in, even if
            // it also ends in a script extension.
            if (isBuiltinIndicator) { attachBuiltInIndicatorToChart(itemName); return; }

            if (isCustomIndicator   && itemName.endsWith(".bsi")) { attachIndicatorToChart(itemName); return; }
            if (isCustomIndicator   && itemName.endsWith(".bsl")) { attachIndicatorToChartFromBSL(itemName); return; }

            if (parentName.equals("Robots") && itemName.endsWith(".bse")) { attachRobotToChart(itemName); return; }
            if (parentName.equals("Robots") && itemName.endsWith(".bsl")) { attachRobotToChartFromBSL(itemName); return; }

            if (parentName.equals("Scripts") && itemName.endsWith(".bss")) { runScript(itemName); return; }
            if (parentName.equals("Scripts") && itemName.endsWith(".bsl")) { runScriptFromBSL(itemName); return; }

            // Any other .bsl or .bsh opens in the editor, with its immediate folder name as the
            // context. For example, a .bsl under "Experts" gets "Experts".
            if (itemName.endsWith(".bsl") || itemName.endsWith(".bsh")) {
                openBSLEditorWithFile(itemName, parentName); return;
            }
            // A primary double-click always stops here, so it never falls through to the
            // context-menu code.
            return;
        }

        // ── Right-click context menu ─────────────────────────────────────────

        if (event.getButton() == MouseButton.SECONDARY) {
            ContextMenu contextMenu = new ContextMenu();
            // Clicks outside the menu close it, in addition to the explicit hide on primary
            // clicks.
            contextMenu.setAutoHide(true);

            if (isBuiltinIndicator) {
                MenuItem attach = new MenuItem("Attach to Chart");
                attach.setStyle("-fx-font-weight: bold;");
                attach.setOnAction(e -> attachBuiltInIndicatorToChart(itemName));
                contextMenu.getItems().addAll(attach, new SeparatorMenuItem());
            }

            if (isCustomIndicator) {
                // Compiled (.bsi) and BSL indicators share the folder, delete and refresh entries
                // below. Only the attach and edit entries differ.
                if (itemName.endsWith(".bsi")) {
                    MenuItem attach = new MenuItem("Attach to Chart");
                    attach.setStyle("-fx-font-weight: bold;");
                    attach.setOnAction(e -> attachIndicatorToChart(itemName));
                    contextMenu.getItems().addAll(attach, new SeparatorMenuItem());

                } else if (itemName.endsWith(".bsl")) {
                    MenuItem attachBSL = new MenuItem("Attach to Chart");
                    attachBSL.setStyle("-fx-font-weight: bold;");
                    attachBSL.setOnAction(e -> attachIndicatorToChartFromBSL(itemName));
                    contextMenu.getItems().add(attachBSL);

                    MenuItem editBSL = new MenuItem("Edit in BSL Editor");
                    editBSL.setOnAction(e -> openBSLEditorWithFile(itemName, "Indicators"));
                    contextMenu.getItems().addAll(new SeparatorMenuItem(), editBSL, new SeparatorMenuItem());
                }

                MenuItem open = new MenuItem("Open Containing Folder");
                // The extension picks the folder. BSL sources live under "bsl/indicators",
                // compiled files under "indicators".
                open.setOnAction(e -> {
                    if (itemName.endsWith(".bsl"))
                        DataFolders.getInstance().openFolder("bsl/indicators");
                    else
                        DataFolders.getInstance().openFolder("indicators");
                });
                MenuItem delete = new MenuItem("Delete");
                delete.setOnAction(e -> {
                    if (itemName.endsWith(".bsl"))
                        deleteBSLFile(itemName, "Indicators");
                    else
                        deleteCompiledFile(itemName, "Indicators");
                });
                MenuItem refresh = new MenuItem("Refresh");
                refresh.setOnAction(e -> buildNavigatorTree());
                contextMenu.getItems().addAll(open, new SeparatorMenuItem(), delete, new SeparatorMenuItem(), refresh);
            }

            if (parentName.equals("Robots") && (itemName.endsWith(".bse") || itemName.endsWith(".bsl"))) {
                // Only .bse gets Attach plus a separator. .bsl also gets an Edit entry between
                // separators.
                if (itemName.endsWith(".bse")) {
                    MenuItem attach = new MenuItem("Attach to Chart");
                    attach.setStyle("-fx-font-weight: bold;");
                    attach.setOnAction(e -> attachRobotToChart(itemName));
                    contextMenu.getItems().addAll(attach, new SeparatorMenuItem());
                } else {
                    MenuItem attach = new MenuItem("Attach to Chart");
                    attach.setStyle("-fx-font-weight: bold;");
                    attach.setOnAction(e -> attachRobotToChartFromBSL(itemName));
                    contextMenu.getItems().add(attach);

                    MenuItem edit = new MenuItem("Edit in BSL Editor");
                    edit.setOnAction(e -> openBSLEditorWithFile(itemName, "Experts"));
                    contextMenu.getItems().addAll(new SeparatorMenuItem(), edit, new SeparatorMenuItem());
                }

                MenuItem open = new MenuItem("Open Containing Folder");
                open.setOnAction(e -> {
                    if (itemName.endsWith(".bsl"))
                        DataFolders.getInstance().openFolder("bsl/experts");
                    else
                        DataFolders.getInstance().openFolder("experts");
                });
                MenuItem delete = new MenuItem("Delete");
                delete.setOnAction(e -> {
                    if (itemName.endsWith(".bsl"))
                        deleteBSLFile(itemName, "Experts");
                    else
                        deleteCompiledFile(itemName, "Robots");
                });
                MenuItem refresh = new MenuItem("Refresh");
                refresh.setOnAction(e -> buildNavigatorTree());
                contextMenu.getItems().addAll(open, new SeparatorMenuItem(), delete, new SeparatorMenuItem(), refresh);
            }

            if (parentName.equals("Scripts") && (itemName.endsWith(".bss") || itemName.endsWith(".bsl"))) {
                if (itemName.endsWith(".bss")) {
                    MenuItem run = new MenuItem("Run Script");
                    run.setStyle("-fx-font-weight: bold;");
                    run.setOnAction(e -> runScript(itemName));
                    contextMenu.getItems().addAll(run, new SeparatorMenuItem());
                } else {
                    MenuItem run = new MenuItem("Run Script");
                    run.setStyle("-fx-font-weight: bold;");
                    run.setOnAction(e -> runScriptFromBSL(itemName));
                    contextMenu.getItems().add(run);

                    MenuItem edit = new MenuItem("Edit in BSL Editor");
                    edit.setOnAction(e -> openBSLEditorWithFile(itemName, "Scripts"));
                    contextMenu.getItems().addAll(new SeparatorMenuItem(), edit, new SeparatorMenuItem());
                }

                MenuItem open = new MenuItem("Open Containing Folder");
                open.setOnAction(e -> {
                    if (itemName.endsWith(".bsl"))
                        DataFolders.getInstance().openFolder("bsl/scripts");
                    else
                        DataFolders.getInstance().openFolder("scripts");
                });
                MenuItem delete = new MenuItem("Delete");
                delete.setOnAction(e -> {
                    if (itemName.endsWith(".bsl"))
                        deleteBSLFile(itemName, "Scripts");
                    else
                        deleteCompiledFile(itemName, "Scripts");
                });
                MenuItem refresh = new MenuItem("Refresh");
                refresh.setOnAction(e -> buildNavigatorTree());
                contextMenu.getItems().addAll(open, new SeparatorMenuItem(), delete, new SeparatorMenuItem(), refresh);
            }

            // ── Folder level ─────────────────────────────────────────────────

            if (itemName.equals("Robots") || itemName.equals("Scripts")) {
                MenuItem importFile = new MenuItem("Import File...");
                importFile.setOnAction(e -> importFileToFolder(itemName));
                MenuItem newBSL = new MenuItem("New BSL File...");
                // The "Robots" node maps to "Experts" for BSL files. "Scripts" is passed through
                // unchanged.
                newBSL.setOnAction(e -> openBSLEditorWithNewFile(itemName.equals("Robots") ? "Experts" : itemName));
                MenuItem openFolder = new MenuItem("Open Folder");
                openFolder.setOnAction(e -> DataFolders.getInstance().openFolder(itemName.equals("Robots") ? "experts" : "scripts"));
                MenuItem openBslFolder = new MenuItem("Open BSL Folder");
                openBslFolder.setOnAction(e -> DataFolders.getInstance().openFolder("bsl/" + (itemName.equals("Robots") ? "experts" : "scripts")));
                MenuItem refresh = new MenuItem("Refresh");
                refresh.setOnAction(e -> buildNavigatorTree());
                contextMenu.getItems().addAll(importFile, newBSL, new SeparatorMenuItem(),
                        openFolder, openBslFolder, new SeparatorMenuItem(), refresh);
            }

            if (itemName.equals("Custom") && "Indicators".equals(parentName)) {
                MenuItem importFile = new MenuItem("Import File...");
                importFile.setOnAction(e -> importFileToFolder("Indicators"));
                MenuItem newBSL = new MenuItem("New BSL Indicator...");
                newBSL.setOnAction(e -> openBSLEditorWithNewFile("Indicators"));
                MenuItem openFolder = new MenuItem("Open Indicators Folder");
                openFolder.setOnAction(e -> DataFolders.getInstance().openFolder("indicators"));
                MenuItem openBslFolder = new MenuItem("Open BSL Indicators Folder");
                openBslFolder.setOnAction(e -> DataFolders.getInstance().openFolder("bsl/indicators"));
                MenuItem refresh = new MenuItem("Refresh");
                refresh.setOnAction(e -> buildNavigatorTree());
                contextMenu.getItems().addAll(importFile, newBSL, new SeparatorMenuItem(),
                        openFolder, openBslFolder, new SeparatorMenuItem(), refresh);
            }

            // ── Accounts ─────────────────────────────────────────────────────

            if (itemName.equals("Accounts") || parentName.equals("Accounts")) {
                MenuItem refresh = new MenuItem("Refresh Accounts");
                refresh.setOnAction(e -> buildNavigatorTree());
                MenuItem openData = new MenuItem("Open Data Folder");
                openData.setOnAction(e -> DataFolders.getInstance().openDataFolder());
                contextMenu.getItems().addAll(refresh, new SeparatorMenuItem(), openData);
            }

            // An item that matched no section gets no menu, and slot 0 stays null from the clear
            // above.
            if (!contextMenu.getItems().isEmpty()) {
                // Stored before showing, so the next mouse event can find and hide it.
                activeNavCtx[0] = contextMenu;
                contextMenu.show(navigatorTreeView, event.getScreenX(), event.getScreenY());
            }
        }
    }

}
