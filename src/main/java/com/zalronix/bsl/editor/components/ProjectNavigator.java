/*
 * A JavaFX panel that shows a project directory as a tree of folders and script files, and lets
 * the user open, create, rename and delete them. refresh rebuilds the whole tree from disk,
 * clearing and refilling an identity map from each tree item to its File, which every action uses
 * to resolve the selection. Top-level Robots and Experts folders are folded into one "Robots"
 * node. Disk operations call refresh only when they succeed, and double-click or Open passes
 * regular files to the consumer given at construction.
 */
package com.zalronix.bsl.editor.components;

import com.zalronix.ui.UiHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * Project navigator panel - file tree view.
 * Displays project files in a hierarchical tree.
 */
public class ProjectNavigator extends VBox {

    private TreeView<String> treeView;
    private String rootPath;
    /**
     * Receives each regular file the user opens; it is invoked without a null check, so the
     * constructor argument must be non-null.
     */
    private Consumer<File> onFileOpen;

    /**
     * Folder name preferred as the backing folder of the merged node; the legacy name below backs
     * it only when this folder is absent.
     */
    private static final String ROBOTS_DISK_FOLDER = "Robots";
    private static final String ROBOTS_LEGACY_FOLDER = "Experts";
    private static final String ROBOTS_LABEL = "Robots";

    /** Maps each TreeItem directly to its File. */
    private final Map<TreeItem<String>, File> itemFiles = new IdentityHashMap<>();
    /** The single "Robots" item that aggregates both Robots/ and Experts/, if both exist. */
    private TreeItem<String> mergedRobotsItem;

    /**
     * initializeUI must run before refresh, because refresh installs its root on the TreeView
     * created there.
     */
    public ProjectNavigator(String rootPath, Consumer<File> onFileOpen) {
        this.rootPath = rootPath;
        this.onFileOpen = onFileOpen;
        initializeUI();
        refresh();
    }

    private void initializeUI() {
        // Header — title + refresh / collapse actions
        Label title = UiHelper.createSectionTitle("Navigator");
        Button refreshBtn = UiHelper.createGhostButton("↻");
        refreshBtn.getStyleClass().add("bs-btn-xs");
        refreshBtn.setTooltip(new Tooltip("Refresh"));
        refreshBtn.setOnAction(e -> refresh());
        Button collapseBtn = UiHelper.createGhostButton("▴");
        collapseBtn.getStyleClass().add("bs-btn-xs");
        collapseBtn.setTooltip(new Tooltip("Collapse All"));
        collapseBtn.setOnAction(e -> collapseAll());
        Region hSpacer = new Region();
        HBox.setHgrow(hSpacer, Priority.ALWAYS);
        HBox navHeader = new HBox(6, title, hSpacer, refreshBtn, collapseBtn);
        navHeader.setAlignment(Pos.CENTER_LEFT);
        navHeader.setPadding(new Insets(8, 10, 8, 12));

        // Tree view
        treeView = new TreeView<>();
        treeView.setShowRoot(true);
        VBox.setVgrow(treeView, Priority.ALWAYS);

        // Only leaves are opened; an empty folder is also a leaf, so the isFile check keeps
        // folders from reaching the consumer.
        treeView.setOnMouseClicked(e -> {
            if (e.getClickCount() == 2) {
                TreeItem<String> item = treeView.getSelectionModel().getSelectedItem();
                if (item != null && item.isLeaf()) {
                    File file = getFileForItem(item);
                    if (file != null && file.isFile()) {
                        onFileOpen.accept(file);
                    }
                }
            }
        });

        // Context menu
        ContextMenu contextMenu = createContextMenu();
        treeView.setContextMenu(contextMenu);

        getChildren().addAll(navHeader, treeView);
        setPadding(new Insets(0));
        setStyle("-fx-background-color: #fafcfe;");
    }

    /**
     * Every action here works on the tree's current selection at the moment the item is clicked.
     */
    private ContextMenu createContextMenu() {
        ContextMenu menu = new ContextMenu();

        MenuItem openItem = new MenuItem("Open");
        openItem.setOnAction(e -> {
            TreeItem<String> item = treeView.getSelectionModel().getSelectedItem();
            if (item != null) {
                File file = getFileForItem(item);
                if (file != null && file.isFile()) {
                    onFileOpen.accept(file);
                }
            }
        });

        MenuItem newFileItem = new MenuItem("New File...");
        newFileItem.setOnAction(e -> createNewFile());

        MenuItem newFolderItem = new MenuItem("New Folder...");
        newFolderItem.setOnAction(e -> createNewFolder());

        MenuItem deleteItem = new MenuItem("Delete");
        deleteItem.setOnAction(e -> deleteSelected());

        MenuItem renameItem = new MenuItem("Rename...");
        renameItem.setOnAction(e -> renameSelected());

        SeparatorMenuItem sep1 = new SeparatorMenuItem();
        SeparatorMenuItem sep2 = new SeparatorMenuItem();

        MenuItem refreshItem = new MenuItem("Refresh");
        refreshItem.setOnAction(e -> refresh());

        menu.getItems().addAll(openItem, sep1, newFileItem, newFolderItem, sep2,
                renameItem, deleteItem, new SeparatorMenuItem(), refreshItem);

        return menu;
    }

    public void setRootFolder(String rootPath) {
        this.rootPath = rootPath;
        refresh();
    }

    public void refresh() {
        // Clearing the map and the merged node first drops items from the previous tree, so the
        // delete and rename guards never compare against a stale node.
        itemFiles.clear();
        mergedRobotsItem = null;
        File rootDir = new File(rootPath);
        TreeItem<String> rootItem = new TreeItem<>("BSL");
        // The root is mapped to the root folder so that creating a file with the root selected
        // places it directly in that folder.
        itemFiles.put(rootItem, rootDir);
        addTopLevel(rootItem, rootDir);
        rootItem.setExpanded(true);
        treeView.setRoot(rootItem);
    }

    /** Builds top-level children, merging Robots/ (preferred) and Experts/ into one node. */
    private void addTopLevel(TreeItem<String> parent, File dir) {
        File robots = new File(dir, ROBOTS_DISK_FOLDER);
        File experts = new File(dir, ROBOTS_LEGACY_FOLDER);
        boolean hasRobots = robots.isDirectory();
        boolean hasExperts = experts.isDirectory();

        List<TreeItem<String>> children = new ArrayList<>();
        for (File f : listVisible(dir)) {
            String name = f.getName();
            // Any folder matching either name case-insensitively is skipped whenever one of the
            // exact-name folders exists, since its contents appear under the merged node instead.
            if (f.isDirectory() && (hasRobots || hasExperts)
                    && (name.equalsIgnoreCase(ROBOTS_DISK_FOLDER) || name.equalsIgnoreCase(ROBOTS_LEGACY_FOLDER))) {
                continue; // consumed by the merged Robots node below
            }
            children.add(createTreeItem(f, null));
        }
        if (hasRobots || hasExperts) {
            // Mapping the node to the primary folder means New File or New Folder with "Robots"
            // selected writes into Robots/ when it exists, otherwise into Experts/.
            File primary = hasRobots ? robots : experts;
            TreeItem<String> robotsNode = new TreeItem<>(ROBOTS_LABEL);
            itemFiles.put(robotsNode, primary);
            addChildren(robotsNode, primary);
            // The node is marked merged only when both folders exist; with just one it maps
            // cleanly to that folder and can still be renamed or deleted.
            if (hasRobots && hasExperts) {
                addChildren(robotsNode, experts); // order-preserving: Robots content first, then Experts
                mergedRobotsItem = robotsNode;
            }
            children.add(robotsNode);
        }
        // A second sort is needed because the Robots node was appended last; folders come first,
        // then labels case-insensitively, and every child has a map entry so get never returns
        // null here.
        children.sort((a, b) -> {
            boolean da = itemFiles.get(a).isDirectory();
            boolean db = itemFiles.get(b).isDirectory();
            if (da && !db) return -1;
            if (!da && db) return 1;
            return a.getValue().compareToIgnoreCase(b.getValue());
        });
        parent.getChildren().addAll(children);
    }

    /** Creates a TreeItem whose label defaults to the file name unless overridden. */
    private TreeItem<String> createTreeItem(File file, String displayOverride) {
        TreeItem<String> item = new TreeItem<>(displayOverride != null ? displayOverride : file.getName());
        itemFiles.put(item, file);
        if (file.isDirectory()) {
            addChildren(item, file);
        }
        return item;
    }

    private void addChildren(TreeItem<String> parentItem, File dir) {
        for (File file : listVisible(dir)) {
            parentItem.getChildren().add(createTreeItem(file, null));
        }
    }

    /** Files/folders to show for a directory: folders first, then hide dotfiles and unknown file types. */
    private List<File> listVisible(File dir) {
        List<File> out = new ArrayList<>();
        File[] files = dir.listFiles();
        // listFiles yields null for a non-directory or an I/O error; an empty list is returned so
        // callers add nothing.
        if (files == null) return out;
        // Folders sort before files, then names ignore case: a folder "zeta" with files "b.bsl"
        // and "A.mq4" lists as zeta, A.mq4, b.bsl.
        Arrays.sort(files, (a, b) -> {
            if (a.isDirectory() && !b.isDirectory()) return -1;
            if (!a.isDirectory() && b.isDirectory()) return 1;
            return a.getName().compareToIgnoreCase(b.getName());
        });
        for (File f : files) {
            // Names starting with a dot are hidden for folders as well as files.
            if (f.getName().startsWith(".")) continue;
            // The extension filter applies only to files and is case-insensitive, so "X.BSL"
            // shows; folders are kept even if nothing inside them is visible.
            if (f.isFile()) {
                String n = f.getName().toLowerCase();
                if (!(n.endsWith(".bsl") || n.endsWith(".bsh") || n.endsWith(".bsx")
                        || n.endsWith(".mq4") || n.endsWith(".mq5"))) {
                    continue;
                }
            }
            out.add(f);
        }
        return out;
    }

    private File getFileForItem(TreeItem<String> item) {
        // Identity lookup: only the exact TreeItem instances built by the latest refresh resolve;
        // any other item gives null.
        if (item == null) return null;
        return itemFiles.get(item);
    }

    private void collapseAll() {
        collapseTreeItem(treeView.getRoot());
    }

    private void collapseTreeItem(TreeItem<String> item) {
        // Leaves are skipped; the root itself is collapsed too, hiding every top-level entry.
        if (item == null || item.isLeaf()) return;
        item.setExpanded(false);
        for (TreeItem<String> child : item.getChildren()) {
            collapseTreeItem(child);
        }
    }

    private void createNewFile() {
        TextInputDialog dialog = new TextInputDialog("NewFile.bsl");
        dialog.setTitle("New File");
        dialog.setHeaderText("Create new file");
        dialog.setContentText("File name:");

        dialog.showAndWait().ifPresent(name -> {
            TreeItem<String> selected = treeView.getSelectionModel().getSelectedItem();
            // With no selection the file goes in the root folder; with a folder selected it goes
            // inside that folder.
            File parentDir = selected != null ? getFileForItem(selected) : new File(rootPath);
            // A selected file redirects creation to its parent, so the new file lands beside it.
            if (parentDir.isFile()) {
                parentDir = parentDir.getParentFile();
            }
            File newFile = new File(parentDir, name);
            try {
                // createNewFile returns false when the name already exists, which leaves the tree
                // unchanged and shows no message; only thrown exceptions reach showError.
                if (newFile.createNewFile()) {
                    refresh();
                }
            } catch (Exception ex) {
                showError("Failed to create file: " + ex.getMessage());
            }
        });
    }

    private void createNewFolder() {
        TextInputDialog dialog = new TextInputDialog("NewFolder");
        dialog.setTitle("New Folder");
        dialog.setHeaderText("Create new folder");
        dialog.setContentText("Folder name:");

        dialog.showAndWait().ifPresent(name -> {
            TreeItem<String> selected = treeView.getSelectionModel().getSelectedItem();
            File parentDir = selected != null ? getFileForItem(selected) : new File(rootPath);
            if (parentDir.isFile()) {
                parentDir = parentDir.getParentFile();
            }
            File newFolder = new File(parentDir, name);
            // mkdir returns false if the folder exists or its parent is missing, and that case is
            // silent.
            if (newFolder.mkdir()) {
                refresh();
            }
        });
    }

    private void deleteSelected() {
        TreeItem<String> selected = treeView.getSelectionModel().getSelectedItem();
        // The root and the merged node are refused because neither stands for a single folder that
        // can be removed.
        if (selected == null || selected == treeView.getRoot() || selected == mergedRobotsItem) return;

        File file = getFileForItem(selected);
        if (file == null) return;

        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle("Delete");
        alert.setHeaderText("Delete " + file.getName() + "?");
        alert.setContentText("This action cannot be undone.");

        alert.showAndWait().ifPresent(response -> {
            // Only an explicit OK deletes; cancel or closing the dialog does nothing.
            if (response == ButtonType.OK && deleteRecursive(file)) {
                refresh();
            }
        });
    }

    /**
     * Contents go first because a non-empty directory cannot be deleted; child results are
     * ignored, so the return value is false whenever anything below could not be removed.
     */
    private boolean deleteRecursive(File file) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursive(child);
                }
            }
        }
        return file.delete();
    }

    private void renameSelected() {
        TreeItem<String> selected = treeView.getSelectionModel().getSelectedItem();
        // Same refusal as delete: the root and the merged node have no single backing folder to
        // rename.
        if (selected == null || selected == treeView.getRoot() || selected == mergedRobotsItem) return;

        File file = getFileForItem(selected);
        if (file == null) return;

        TextInputDialog dialog = new TextInputDialog(file.getName());
        dialog.setTitle("Rename");
        dialog.setHeaderText("Rename " + file.getName());
        dialog.setContentText("New name:");

        dialog.showAndWait().ifPresent(newName -> {
            // The new name is resolved in the same parent folder, so this renames in place; a
            // failed renameTo leaves the tree as it was without a message.
            File newFile = new File(file.getParent(), newName);
            if (file.renameTo(newFile)) {
                refresh();
            }
        });
    }

    /**
     * showAndWait blocks the caller until the user dismisses the dialog.
     */
    private void showError(String message) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle("Error");
        alert.setContentText(message);
        alert.showAndWait();
    }
}
