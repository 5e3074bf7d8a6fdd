/*
 * Holds one symbol entry of the broker's symbol list as a mutable bean: an instance is built empty
 * and filled field by field through the setters, and readers use the getters for the symbol name,
 * price digits, contract size, lot limits, spread and swaps. Unlike Symbol, the lot limits here
 * are plain doubles, and unlike SymbolCache.SymbolSettings no defaults are set, so a value that
 * was never set reads as zero, false or null.
 */
package com.zalronix.model;

/**
 * A tradable symbol as the broker's symbol list describes it (one entry of a folder's "symbols").
 */
public class SymbolInfo {

    /**
     * id and folderId are boxed Longs, so they stay null when no value is set, while the primitive
     * fields fall back to zero or false.
     */
    private Long id;
    private String symbol;
    private String name;
    private String description;
    private String category;
    private String subCategory;
    private int digits;
    /**
     * Contract size reads 0 when never set, not the 100000 that SymbolCache.SymbolSettings falls
     * back to.
     */
    private double contractSize;
    private double tickSize;
    private double tickValue;
    /**
     * The three lot values are stored as given, with no ordering between minLot and maxLot and no
     * positive lotStep enforced here; a step such as 0.01 is also not exact as a double.
     */
    private double minLot;
    private double maxLot;
    private double lotStep;
    private int maxLeverage;
    private double spread;
    private double commission;
    private double swapLong;
    private double swapShort;
    private String baseCurrency;
    private String quoteCurrency;
    private int displayOrder;
    private String iconUrl;
    private String color;
    /**
     * Both flags start false, so isVisible() returns true only after setVisible(true) has been
     * called.
     */
    private boolean active;
    private boolean visible;
    private Long folderId;
    private String folderName;

    public String getSymbol() { return symbol; }
    public String getName() { return name; }
    public String getDescription() { return description; }
    public int getDigits() { return digits; }
    public double getContractSize() { return contractSize; }
    public double getMinLot() { return minLot; }
    public double getMaxLot() { return maxLot; }
    public double getLotStep() { return lotStep; }
    public boolean isVisible() { return visible; }
    public double getSpread() { return spread; }
    public double getSwapLong() { return swapLong; }
    public double getSwapShort() { return swapShort; }
    public String getBaseCurrency() { return baseCurrency; }

    public void setId(Long id) { this.id = id; }
    public void setSymbol(String symbol) { this.symbol = symbol; }
    public void setName(String name) { this.name = name; }
    public void setDescription(String description) { this.description = description; }
    public void setCategory(String category) { this.category = category; }
    public void setSubCategory(String subCategory) { this.subCategory = subCategory; }
    public void setDigits(int digits) { this.digits = digits; }
    public void setContractSize(double contractSize) { this.contractSize = contractSize; }
    public void setTickSize(double tickSize) { this.tickSize = tickSize; }
    public void setTickValue(double tickValue) { this.tickValue = tickValue; }
    public void setMinLot(double minLot) { this.minLot = minLot; }
    public void setMaxLot(double maxLot) { this.maxLot = maxLot; }
    public void setLotStep(double lotStep) { this.lotStep = lotStep; }
    public void setMaxLeverage(int maxLeverage) { this.maxLeverage = maxLeverage; }
    public void setSpread(double spread) { this.spread = spread; }
    public void setCommission(double commission) { this.commission = commission; }
    public void setSwapLong(double swapLong) { this.swapLong = swapLong; }
    public void setSwapShort(double swapShort) { this.swapShort = swapShort; }
    public void setBaseCurrency(String baseCurrency) { this.baseCurrency = baseCurrency; }
    public void setQuoteCurrency(String quoteCurrency) { this.quoteCurrency = quoteCurrency; }
    public void setDisplayOrder(int displayOrder) { this.displayOrder = displayOrder; }
    public void setIconUrl(String iconUrl) { this.iconUrl = iconUrl; }
    public void setColor(String color) { this.color = color; }
    public void setActive(boolean active) { this.active = active; }
    public void setVisible(boolean visible) { this.visible = visible; }
    public void setFolderId(Long folderId) { this.folderId = folderId; }
    public void setFolderName(String folderName) { this.folderName = folderName; }
}
