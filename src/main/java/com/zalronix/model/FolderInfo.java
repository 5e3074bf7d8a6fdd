/*
 * Holds one Market Watch folder's settings and its symbol list as a plain bean. getVisibleSymbols
 * filters that list into a new one on every call. getSymbols and setSymbols hand over the list
 * itself, so changes made through either reach the folder.
 */
package com.zalronix.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A Market Watch folder of the broker's symbol list and the symbols it holds.
 */
public class FolderInfo {

    /**
     * The id is a Long, so it can be null until set, unlike the primitive order and flags, which
     * default to 0 and false.
     */
    private Long id;
    private String folderName;
    private String folderCode;
    private String description;
    private String icon;
    private String color;
    private int displayOrder;
    private boolean visible;
    private boolean systemFolder;
    /**
     * The list starts empty. setSymbols replaces it with the caller's list by reference, and
     * getSymbolCount and getVisibleSymbols read that list, so they need it non-null.
     */
    private List<SymbolInfo> symbols = new ArrayList<>();

    public Long getId() { return id; }
    public String getFolderName() { return folderName; }
    public String getFolderCode() { return folderCode; }
    public String getColor() { return color; }
    public int getDisplayOrder() { return displayOrder; }
    public boolean isVisible() { return visible; }
    public List<SymbolInfo> getSymbols() { return symbols; }

    public int getSymbolCount() { return symbols.size(); }

    /** The folder's symbols whose own data marks them visible, in folder order. */
    public List<SymbolInfo> getVisibleSymbols() {
        List<SymbolInfo> result = new ArrayList<>();
        for (SymbolInfo s : symbols) {
            if (s.isVisible()) result.add(s);
        }
        return result;
    }

    public void setId(Long id) { this.id = id; }
    public void setFolderName(String folderName) { this.folderName = folderName; }
    public void setFolderCode(String folderCode) { this.folderCode = folderCode; }
    public void setDescription(String description) { this.description = description; }
    public void setIcon(String icon) { this.icon = icon; }
    public void setColor(String color) { this.color = color; }
    public void setDisplayOrder(int displayOrder) { this.displayOrder = displayOrder; }
    public void setVisible(boolean visible) { this.visible = visible; }
    public void setSystemFolder(boolean systemFolder) { this.systemFolder = systemFolder; }
    public void setSymbols(List<SymbolInfo> symbols) { this.symbols = symbols; }
}
