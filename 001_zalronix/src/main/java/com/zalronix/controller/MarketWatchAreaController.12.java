/*
 * Backs a JavaFX market-watch table and a navigator tree of indicators, expert advisors, scripts
 * and accounts. Mouse handlers drive the tree. A drag encodes the chosen file as a typed string. A
 * double-click picks an attach, run or edit action from the node's parent, grandparent and file
 * extension. A right-click builds a context menu whose entries call small action wrappers that
 * route to folder, delete, edit and refresh helpers. A symbol rename is applied to the table row
 * and to four per-symbol caches together, and the two navigator click handlers share a one-element
 * array that holds the open context menu.
 */
package com.zalronix.controller;

import com.zalronix.account.FileStore;
import com.zalronix.model.SymbolInfo;
import java.text.DecimalFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TableView;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;

public class MarketWatchAreaController implements Initializable {

    // ✅ Track which symbols have received their first price update
    private final Set<String> symbolsReceivedFirstPrice = ConcurrentHashMap.newKeySet();

    /**
     * Null-checked before refresh in handleSymbolRenamed, so a rename can arrive before the table
     * is injected.
     */
    @FXML private TableView<MarketWatchItem> marketWatchTable;

    /**
     * Source of the selected node for every navigator handler here; nodes are plain strings, so
     * their type is read only from the text of the node and its ancestors.
     */
    @FXML private TreeView<String> navigatorTreeView;

    /**
     * Row data behind the table; it may still be null when a rename arrives, and then the row step
     * is skipped.
     */
    private ObservableList<MarketWatchItem> marketData;

    // ✅ Symbol precision cache
    private final Map<String, Integer> symbolPrecision = new ConcurrentHashMap<>();
    /**
     * Keyed by symbol name like symbolPrecision and symbolInfoCache; all of them are re-keyed
     * together on rename so a renamed symbol keeps its digits, formatter and info.
     */
    private final Map<String, DecimalFormat> symbolFormatters = new ConcurrentHashMap<>();
    /**
     * Concurrent map, like the others, so lookups and the remove-then-put moves during a rename
     * need no extra lock.
     */
    private final Map<String, SymbolInfo> symbolInfoCache = new ConcurrentHashMap<>();

    // ✅ Built-in indicator keys for navigator display and attachment
    private static final LinkedHashMap<String, String> BUILTIN_INDICATOR_KEYS =
            new LinkedHashMap<>();

    // ═════════════════════════════════════════════════════════════════
    // 🔹 HELPER METHOD FOR BSL EXECUTION
    // ═════════════════════════════════════════════════════════════════

    private void runScriptFromBSL(String scriptName) {
        // Asks for confirmation before running a BSL script on the symbol chosen for attachment,
        // and falls back to EURUSD when that lookup returns null. Only an explicit OK goes on.
        // Cancel or closing the dialog leaves the Optional empty or not OK, and nothing further
        // happens. Any exception, including one thrown by the symbol lookup, becomes an error
        // alert carrying the exception's message.
        try {
            String symbol = getCurrentSymbolForAttachment();
            if (symbol == null) symbol = "EURUSD"; // Fallback

            // Ask the user to confirm the run
            Alert dryRunConfirm = new Alert(Alert.AlertType.CONFIRMATION);
            dryRunConfirm.setTitle("Run Script");
            dryRunConfirm.setHeaderText("Run " + scriptName + "?");
            dryRunConfirm.setContentText("Script will run once on " + symbol);

            // showAndWait blocks this handler until the dialog closes, so the check below sees the
            // user's final choice.
            Optional<ButtonType> result = dryRunConfirm.showAndWait();
            if (result.isPresent() && result.get() == ButtonType.OK) {
                // The success text strips every ".bsl" occurrence from the name, so Grid.bsl is
                // shown as Grid.
                System.out.println("📜 Running Script: " + scriptName);

                // Show success message
                showInfoAlert("Script Executed", "Script '" + scriptName.replace(".bsl", "") +
                        "' executed.");
            }

        } catch (Exception e) {
            showErrorAlert("Error", e.getMessage());
        }
    }

    /**
     * ✅ Convert timeframe string to minutes
     */
    private int convertTimeframeToMinutes(String timeframe) {
        // Maps a timeframe code to its length in minutes, ignoring letter case: h4 and H4 both
        // give 4 × 60 = 240. Null and any unknown code fall back to 60, the same as H1, so callers
        // never get an error for a bad code.
        if (timeframe == null) return 60; // Default to 1H

        switch (timeframe.toUpperCase()) {
            case "M1": return 1;
            case "M5": return 5;
            case "M15": return 15;
            case "M30": return 30;
            case "H1": return 60;
            case "H4": return 240;
            case "D1": return 1440;
            // W1 is 7 × 1440 = 10080. MN1 counts a month as 30 days, 30 × 1440 = 43200.
            case "W1": return 10080;
            case "MN1": return 43200;
            default: return 60;
        }
    }

    /**
     * Re-keys every per-symbol structure from oldSymbol to newSymbol, refreshes the table, then
     * saves the watch state. Each cache moves an entry only if one existed under the old name; if
     * newSymbol already had an entry, the moved value replaces it. The save runs even when no row
     * matched. Any exception, such as a row whose symbol is null, is caught and logged. A failure
     * midway therefore leaves the earlier steps applied, and the caller is not told.
     */
    public void handleSymbolRenamed(String oldSymbol, String newSymbol) {
        System.out.println("🔄 MarketWatch: Renaming " + oldSymbol + " → " + newSymbol);

        try {
            boolean found = false;

            // 1. Update MarketWatchItem in the table data
            if (marketData != null) {
                // Stops at the first matching row, so if the list held the same symbol twice, only
                // one row is renamed.
                for (MarketWatchItem item : marketData) {
                    if (item.getSymbol().equals(oldSymbol)) {
                        item.setSymbol(newSymbol);
                        found = true;
                        System.out.println("   ✅ MarketWatchItem updated: " + oldSymbol + " → " +
                                newSymbol);
                        break;
                    }
                }
            }

            if (!found) {
                System.out.println("   ⚠️ Symbol not found in Market Watch: " + oldSymbol);
            }

            // 2. Update symbol precision mappings
            Integer precision = symbolPrecision.remove(oldSymbol);
            // remove hands back the old value, so each move needs no separate lookup; a null
            // result means the old name had no entry and nothing is added.
            if (precision != null) {
                symbolPrecision.put(newSymbol, precision);
            }

            DecimalFormat formatter = symbolFormatters.remove(oldSymbol);
            if (formatter != null) {
                symbolFormatters.put(newSymbol, formatter);
            }

            // 3. Update symbol info cache
            SymbolInfo info = symbolInfoCache.remove(oldSymbol);
            if (info != null) {
                symbolInfoCache.put(newSymbol, info);
            }

            // 4. Update the first-price tracker set
            if (symbolsReceivedFirstPrice.remove(oldSymbol)) {
                // Set.remove returns true only when the old name was tracked, so a symbol still
                // waiting for its first price stays untracked under its new name.
                symbolsReceivedFirstPrice.add(newSymbol);
            }

            // 5. Refresh the table to show new name
            if (marketWatchTable != null) {
                // Forces the visible cells to redraw so the new name appears at once; the save
                // that follows runs only after every in-memory move is done.
                marketWatchTable.refresh();
            }

            // 6. Save Market Watch state
            saveMarketWatchState();

            System.out.println("✅ MarketWatch: Rename complete " + oldSymbol + " → " + newSymbol);

        } catch (Exception e) {
            System.err.println("❌ MarketWatch: Error during symbol rename: " + e.getMessage());
            e.printStackTrace();
        }
    }


    /**
     * Starts a copy drag only for expert and custom indicator files. Other nodes, and drags with
     * nothing selected, are ignored and the event is left unconsumed. A node with no parent gets
     * an empty category, which matches none of the rules.
     */
    private void onNavigatorDragDetected(MouseEvent event) {
        TreeItem<String> selectedItem = navigatorTreeView.getSelectionModel().getSelectedItem();
        if (selectedItem == null) return;

        String itemName = selectedItem.getValue();
        TreeItem<String> parent = selectedItem.getParent();
        String category = (parent != null) ? parent.getValue() : "";

        // ✅ Only allow dragging compiled experts (.bse), .bsl experts, and custom indicators
        boolean isExpert = (category.equals("Expert Advisors") && itemName.endsWith(".bse")) ||
                (category.equals("Expert Advisors") && itemName.endsWith(".bsl")) ||
                (category.equalsIgnoreCase("Experts") && itemName.endsWith(".bsl"));
        // Under Expert Advisors both .bse and .bsl can be dragged. A folder named Experts in any
        // letter case allows only .bsl. Custom allows .bsi or .bsl.
        boolean isIndicator = category.equals("Custom") && (itemName.endsWith(".bsi") || itemName.endsWith(".bsl"));

        if (isExpert || isIndicator) {
            Dragboard db = navigatorTreeView.startDragAndDrop(TransferMode.COPY);
            ClipboardContent content = new ClipboardContent();

            // The payload is kind, name and category joined by colons; a node MyBot.bse under
            // Expert Advisors gives EXPERT:MyBot.bse:Expert Advisors, and the drop side has to
            // split it the same way.
            String encodedItem = (isExpert ? "EXPERT:" : "INDICATOR:") + itemName + ":" + category;
            content.putString(encodedItem);
            db.setContent(content);

            System.out.println("🎯 Drag started: " + encodedItem);
            // The event is consumed only after a drag has actually begun.
            event.consume();
        }
    }

    /**
     * Hides and forgets the tracked menu on any primary click. The menu lives in a one-element
     * array so both this static method and the other handler can replace it. This closes the menu
     * that onNavigatorMouseClicked opened only if both are given the same array.
     */
    private static void onNavigatorPrimaryClickHide(ContextMenu[] contextMenuRef, MouseEvent event) {
        if (event.getButton() == MouseButton.PRIMARY) {
            if (contextMenuRef[0] != null) {
                contextMenuRef[0].hide();
                contextMenuRef[0] = null;
            }
        }
    }

    /**
     * First closes any open menu, then classifies the selected node from its own text and its
     * parent's and grandparent's. A primary double-click runs the node's default action, and a
     * secondary click builds and shows a context menu. Other clicks, such as a single primary
     * click, only close the menu.
     */
    private void onNavigatorMouseClicked(ContextMenu[] contextMenuRef, MouseEvent event) {
        // Close any existing menu first
        if (contextMenuRef[0] != null) {
            contextMenuRef[0].hide();
            contextMenuRef[0] = null;
        }

        TreeItem<String> selectedItem = navigatorTreeView.getSelectionModel().getSelectedItem();
        if (selectedItem == null) return;

        String itemName = selectedItem.getValue();
        TreeItem<String> parent = selectedItem.getParent();
        // Missing ancestors become empty strings, so the equals checks below never see null.
        String parentName = (parent != null) ? parent.getValue() : "";
        TreeItem<String> grandParent = (parent != null) ? parent.getParent() : null;
        String grandParentName = (grandParent != null) ? grandParent.getValue() : "";

        // Determine item type
        boolean isBuiltInIndicator = BUILTIN_INDICATOR_KEYS.containsKey(itemName)
                && "Indicators".equals(grandParentName);
        // Built-in indicators are nodes whose text is a key of BUILTIN_INDICATOR_KEYS and which
        // sit two levels under Indicators; only the keys of that map are read. Custom indicators
        // must be in the Custom folder directly under Indicators and end in .bsi or .bsl.
        boolean isCustomIndicator = parentName.equals("Custom")
                && "Indicators".equals(grandParentName)
                && (itemName.endsWith(".bsi") || itemName.endsWith(".bsl"));

        // Double-click = Attach, run, or open in the BSL editor
        if (event.getClickCount() == 2 && event.getButton() == MouseButton.PRIMARY) {
            // Branch order matters. The indicator rules are tested before the Expert Advisors and
            // Scripts rules. The last branch opens any other .bsl or .bsh file in the editor and
            // passes its parent's name as the folder.
            if (isBuiltInIndicator) {
                attachBuiltInIndicatorToChart(itemName);
            } else if (isCustomIndicator && itemName.endsWith(".bsi")) {
                attachIndicatorToChart(itemName);
            } else if (isCustomIndicator && itemName.endsWith(".bsl")) {
                attachIndicatorToChartFromBSL(itemName);
            } else if (parentName.equals("Expert Advisors") && itemName.endsWith(".bse")) {
                attachRobotToChart(itemName);
            } else if (parentName.equals("Expert Advisors") && itemName.endsWith(".bsl")) {
                attachRobotToChartFromBSL(itemName);
            } else if (parentName.equals("Scripts") && itemName.endsWith(".bss")) {
                runScript(itemName);
            } else if (parentName.equals("Scripts") && itemName.endsWith(".bsl")) {
                runScriptFromBSL(itemName);
            } else if (itemName.endsWith(".bsl") || itemName.endsWith(".bsh")) {
                openBSLEditorWithFile(itemName, parentName);
            }
            // Returning here keeps a double-click from also reaching the right-click branch.
            return;
        }

        // Right-click = Context menu
        if (event.getButton() == MouseButton.SECONDARY) {
            ContextMenu contextMenu = new ContextMenu();
            // Each section below is a separate if, so a node that matches several rules gets all
            // their entries, appended in this order.
            contextMenu.setAutoHide(true);

            // ✅ Built-in indicator context menu — attach only
            if (isBuiltInIndicator) {
                MenuItem attachItem = new MenuItem("Attach to Chart");
                // Bold marks the entry that repeats the double-click action for this node type.
                attachItem.setStyle("-fx-font-weight: bold;");
                attachItem.setOnAction(e -> attachBuiltInIndicatorAction(itemName, e));
                contextMenu.getItems().addAll(attachItem, new SeparatorMenuItem());
            }

            // Custom indicator context menu
            if (isCustomIndicator) {
                // Only .bsl indicators get an editor entry; .bsi files get attach only.
                if (itemName.endsWith(".bsi")) {
                    MenuItem attachItem = new MenuItem("Attach to Chart");
                    attachItem.setStyle("-fx-font-weight: bold;");
                    attachItem.setOnAction(e -> attachIndicatorAction(itemName, e));
                    contextMenu.getItems().addAll(attachItem, new SeparatorMenuItem());
                } else if (itemName.endsWith(".bsl")) {
                    MenuItem attachItem = new MenuItem("Attach to Chart");
                    attachItem.setStyle("-fx-font-weight: bold;");
                    attachItem.setOnAction(e -> attachIndicatorFromBSLAction(itemName, e));
                    contextMenu.getItems().add(attachItem);

                    MenuItem editItem = new MenuItem("Edit in BSL Editor");
                    editItem.setOnAction(e -> editIndicatorAction(itemName, e));
                    contextMenu.getItems().addAll(new SeparatorMenuItem(), editItem, new SeparatorMenuItem());
                }
                // Both indicator file types share the folder, delete and refresh entries. The
                // wrappers choose the source or compiled folder from the extension.
                MenuItem openFolderItem = new MenuItem("Open Containing Folder");
                openFolderItem.setOnAction(e -> openIndicatorFolderAction(itemName, e));

                MenuItem deleteItem = new MenuItem("Delete");
                deleteItem.setOnAction(e -> deleteIndicatorAction(itemName, e));

                MenuItem refreshItem = new MenuItem("Refresh");
                refreshItem.setOnAction(e -> refreshIndicatorsAction(e));

                contextMenu.getItems().addAll(openFolderItem, new SeparatorMenuItem(), deleteItem, new SeparatorMenuItem(), refreshItem);
            }

            // Expert context menu
            if (parentName.equals("Expert Advisors") && (itemName.endsWith(".bse") || itemName.endsWith(".bsl"))) {

                if (itemName.endsWith(".bse")) {
                    MenuItem attachItem = new MenuItem("Attach to Chart");
                    attachItem.setStyle("-fx-font-weight: bold;");
                    attachItem.setOnAction(e -> attachRobotAction(itemName, e));
                    contextMenu.getItems().addAll(attachItem, new SeparatorMenuItem());
                } else {
                    MenuItem attachBSLItem = new MenuItem("Attach to Chart");
                    attachBSLItem.setStyle("-fx-font-weight: bold;");
                    attachBSLItem.setOnAction(e -> attachRobotFromBSLAction(itemName, e));
                    contextMenu.getItems().add(attachBSLItem);

                    MenuItem editItem = new MenuItem("Edit in BSL Editor");
                    editItem.setOnAction(e -> editExpertAction(itemName, e));
                    contextMenu.getItems().addAll(new SeparatorMenuItem(), editItem, new SeparatorMenuItem());
                }

                MenuItem openFolderItem = new MenuItem("Open Containing Folder");
                openFolderItem.setOnAction(e -> openExpertFolderAction(itemName, e));

                MenuItem deleteItem = new MenuItem("Delete");
                deleteItem.setOnAction(e -> deleteExpertAction(itemName, e));

                MenuItem refreshItem = new MenuItem("Refresh");
                refreshItem.setOnAction(e -> refreshExpertsAction(e));

                contextMenu.getItems().addAll(
                        openFolderItem, new SeparatorMenuItem(),
                        deleteItem, new SeparatorMenuItem(),
                        refreshItem
                );
            }

            // Script context menu
            if (parentName.equals("Scripts") && (itemName.endsWith(".bss") || itemName.endsWith(".bsl"))) {
                if (itemName.endsWith(".bss")) {
                    MenuItem runItem = new MenuItem("Run Script");
                    runItem.setStyle("-fx-font-weight: bold;");
                    runItem.setOnAction(e -> runScriptAction(itemName, e));
                    contextMenu.getItems().addAll(runItem, new SeparatorMenuItem());
                } else {
                    MenuItem runBSLItem = new MenuItem("Run Script");
                    runBSLItem.setStyle("-fx-font-weight: bold;");
                    runBSLItem.setOnAction(e -> runScriptFromBSLAction(itemName, e));
                    contextMenu.getItems().add(runBSLItem);

                    MenuItem editItem = new MenuItem("Edit in BSL Editor");
                    editItem.setOnAction(e -> editScriptAction(itemName, e));
                    contextMenu.getItems().addAll(new SeparatorMenuItem(), editItem, new SeparatorMenuItem());
                }

                MenuItem openFolderItem = new MenuItem("Open Containing Folder");
                openFolderItem.setOnAction(e -> openScriptFolderAction(itemName, e));

                MenuItem deleteItem = new MenuItem("Delete");
                deleteItem.setOnAction(e -> deleteScriptAction(itemName, e));

                MenuItem refreshItem = new MenuItem("Refresh");
                refreshItem.setOnAction(e -> refreshScriptsAction(e));

                contextMenu.getItems().addAll(
                        openFolderItem, new SeparatorMenuItem(),
                        deleteItem, new SeparatorMenuItem(),
                        refreshItem
                );
            }

            // Folder context menu (Expert Advisors and Scripts folders)
            if (itemName.equals("Expert Advisors") || itemName.equals("Scripts")) {
                // Matches the Expert Advisors and Scripts folder nodes by name at any depth, and
                // passes that display name on as the category.
                MenuItem importItem = new MenuItem("Import File...");
                importItem.setOnAction(e -> importFileAction(itemName, e));

                MenuItem newBSLItem = new MenuItem("New BSL File...");
                newBSLItem.setOnAction(e -> newBSLFileAction(itemName, e));

                MenuItem openFolderItem = new MenuItem("Open Folder");
                openFolderItem.setOnAction(e -> openFolderAction(itemName, e));

                MenuItem openBSLFolderItem = new MenuItem("Open BSL Folder");
                openBSLFolderItem.setOnAction(e -> openBSLFolderAction(itemName, e));

                MenuItem refreshItem = new MenuItem("Refresh");
                refreshItem.setOnAction(e -> refreshFolderAction(e));

                contextMenu.getItems().addAll(
                        importItem, newBSLItem, new SeparatorMenuItem(),
                        openFolderItem, openBSLFolderItem, new SeparatorMenuItem(),
                        refreshItem
                );
            }

            // Folder context menu for Custom indicator folder
            if (itemName.equals("Custom") && "Indicators".equals(parentName)) {
                // Only the Custom folder directly under Indicators gets these entries, so its
                // import and new-file actions pass the fixed Indicators category.
                MenuItem importItem = new MenuItem("Import File...");
                importItem.setOnAction(e -> importIndicatorFileAction(e));

                MenuItem newBSLItem = new MenuItem("New BSL Indicator...");
                newBSLItem.setOnAction(e -> newBSLIndicatorAction(e));

                MenuItem openFolderItem = new MenuItem("Open Indicators Folder");
                openFolderItem.setOnAction(e -> openIndicatorsFolderAction(e));

                MenuItem openBSLFolderItem = new MenuItem("Open BSL Folder");
                openBSLFolderItem.setOnAction(e -> openIndicatorsBSLFolderAction(e));

                MenuItem refreshItem = new MenuItem("Refresh");
                refreshItem.setOnAction(e -> refreshIndicatorsTreeAction(e));

                contextMenu.getItems().addAll(importItem, newBSLItem, new SeparatorMenuItem(), openFolderItem, openBSLFolderItem, new SeparatorMenuItem(), refreshItem);
            }

            // Accounts context menu
            if (itemName.equals("Accounts") || parentName.equals("Accounts")) {
                // Matches the Accounts node itself and each of its direct children.
                MenuItem refreshItem = new MenuItem("Refresh Accounts");
                refreshItem.setOnAction(e -> refreshAccountsAction(e));

                MenuItem openDataFolderItem = new MenuItem("Open Data Folder");
                openDataFolderItem.setOnAction(e -> openDataFolderAction(e));

                contextMenu.getItems().addAll(refreshItem, new SeparatorMenuItem(), openDataFolderItem);
            }

            // Show the context menu (only if it has items)
            if (!contextMenu.getItems().isEmpty()) {
                // An empty menu is neither shown nor tracked, so contextMenuRef stays null after
                // the reset at the top. A non-empty one is tracked before it is shown so that a
                // later primary click can hide it.
                contextMenuRef[0] = contextMenu;  // Track this menu
                contextMenu.show(navigatorTreeView, event.getScreenX(), event.getScreenY());
            }
        }
    }

    // ═════════════════════════════════════════════════════════════════
    // ✅ ACCOUNTS ACTION METHODS
    // ═════════════════════════════════════════════════════════════════

    private static void openDataFolderAction(ActionEvent e) {
        // Goes through the shared FileStore instance, as every folder-opening action here does.
        FileStore.getInstance().openDataFolder();
    }

    private void refreshAccountsAction(ActionEvent e) {
        // Rebuilding the whole tree is how each navigator refresh entry here works.
        buildNavigatorTree();
    }

    // ═════════════════════════════════════════════════════════════════
    // ✅ INDICATOR ACTION METHODS (Navigator folder)
    // ═════════════════════════════════════════════════════════════════

    private void refreshIndicatorsTreeAction(ActionEvent e) {
        buildNavigatorTree();
    }

    private static void openIndicatorsBSLFolderAction(ActionEvent e) {
        FileStore.getInstance().openFolder("bsl/indicators");
    }

    private static void openIndicatorsFolderAction(ActionEvent e) {
        FileStore.getInstance().openFolder("indicators");
    }

    private void newBSLIndicatorAction(ActionEvent e) {
        openBSLEditorWithNewFile("Indicators");
    }

    private void importIndicatorFileAction(ActionEvent e) {
        importFileToFolder("Indicators");
    }

    // ═════════════════════════════════════════════════════════════════
    // ✅ FOLDER ACTION METHODS (Expert Advisors / Scripts)
    // ═════════════════════════════════════════════════════════════════

    private void refreshFolderAction(ActionEvent e) {
        buildNavigatorTree();
    }

    /**
     * Any category other than Expert Advisors maps to scripts, so Scripts opens bsl/scripts.
     */
    private static void openBSLFolderAction(String category, ActionEvent e) {
        String subfolder = category.equals("Expert Advisors") ? "experts" : "scripts";
        FileStore.getInstance().openFolder("bsl/" + subfolder);
    }

    /**
     * Same mapping without the bsl/ prefix; compiled files and BSL sources are opened from
     * different folders.
     */
    private static void openFolderAction(String category, ActionEvent e) {
        String folder = category.equals("Expert Advisors") ? "experts" : "scripts";
        FileStore.getInstance().openFolder(folder);
    }

    private void newBSLFileAction(String category, ActionEvent e) {
        // Convert display name to folder name
        String folderName = category.equals("Expert Advisors") ? "Experts" : category;
        // The tree shows Expert Advisors but the editor is given Experts; Scripts passes through
        // unchanged.
        openBSLEditorWithNewFile(folderName);
    }

    private void importFileAction(String category, ActionEvent e) {
        importFileToFolder(category);
    }

    // ✅ Script Action Methods
    private void refreshScriptsAction(ActionEvent e) {
        // The ActionEvent parameters of these wrappers are never read; they let each menu lambda
        // pass its event straight through.
        buildNavigatorTree();
    }

    /**
     * The extension picks the source or compiled delete helper; both get Scripts as the category.
     */
    private void deleteScriptAction(String scriptName, ActionEvent e) {
        if (scriptName.endsWith(".bsl")) {
            deleteBSLFile(scriptName, "Scripts");
        } else {
            deleteCompiledFile(scriptName, "Scripts");
        }
    }

    /**
     * .bsl sources open bsl/scripts; anything else opens the compiled scripts folder.
     */
    private static void openScriptFolderAction(String scriptName, ActionEvent e) {
        if (scriptName.endsWith(".bsl")) {
            FileStore.getInstance().openFolder("bsl/scripts");
        } else {
            FileStore.getInstance().openFolder("scripts");
        }
    }

    private void editScriptAction(String scriptName, ActionEvent e) {
        openBSLEditorWithFile(scriptName, "Scripts");
    }

    private void runScriptFromBSLAction(String scriptName, ActionEvent e) {
        runScriptFromBSL(scriptName);
    }

    private void runScriptAction(String scriptName, ActionEvent e) {
        runScript(scriptName);
    }

    // ✅ Expert Action Methods
    private void refreshExpertsAction(ActionEvent e) {
        buildNavigatorTree();
    }

    /**
     * Source files are deleted under the Experts category, compiled ones under the tree label
     * Expert Advisors.
     */
    private void deleteExpertAction(String expertName, ActionEvent e) {
        if (expertName.endsWith(".bsl")) {
            deleteBSLFile(expertName, "Experts");
        } else {
            deleteCompiledFile(expertName, "Expert Advisors");
        }
    }

    private static void openExpertFolderAction(String expertName, ActionEvent e) {
        if (expertName.endsWith(".bsl")) {
            FileStore.getInstance().openFolder("bsl/experts");
        } else {
            FileStore.getInstance().openFolder("experts");
        }
    }

    private void editExpertAction(String expertName, ActionEvent e) {
        // Passes the tree label Expert Advisors as the folder name.
        openBSLEditorWithFile(expertName, "Expert Advisors");
    }

    private void attachRobotFromBSLAction(String expertName, ActionEvent e) {
        attachRobotToChartFromBSL(expertName);
    }

    private void attachRobotAction(String expertName, ActionEvent e) {
        attachRobotToChart(expertName);
    }

    // ✅ Indicator Action Methods
    private void refreshIndicatorsAction(ActionEvent e) {
        buildNavigatorTree();
    }

    private void deleteIndicatorAction(String indicatorName, ActionEvent e) {
        if (indicatorName.endsWith(".bsl")) {
            deleteBSLFile(indicatorName, "Indicators");
        } else {
            deleteCompiledFile(indicatorName, "Indicators");
        }
    }

    /**
     * .bsl sources open bsl/indicators; any other name opens the compiled indicators folder.
     */
    private static void openIndicatorFolderAction(String indicatorName, ActionEvent e) {
        if (indicatorName.endsWith(".bsl")) {
            FileStore.getInstance().openFolder("bsl/indicators");
        } else {
            FileStore.getInstance().openFolder("indicators");
        }
    }

    private void editIndicatorAction(String indicatorName, ActionEvent e) {
        openBSLEditorWithFile(indicatorName, "Indicators");
    }

    private void attachIndicatorFromBSLAction(String indicatorName, ActionEvent e) {
        attachIndicatorToChartFromBSL(indicatorName);
    }

    private void attachIndicatorAction(String indicatorName, ActionEvent e) {
        attachIndicatorToChart(indicatorName);
    }

    // ✅ Built-in Indicator Action Method
    private void attachBuiltInIndicatorAction(String indicatorName, ActionEvent e) {
        // Makes the same call as a double-click on a built-in indicator node.
        attachBuiltInIndicatorToChart(indicatorName);
    }
}
