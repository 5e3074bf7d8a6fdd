/*
 * Keeps a chart's look as a serializable bean and writes it to, or reads it from, an XML
 * properties file. Colour setters turn each javafx Color into a web string with toWeb, and the
 * getters rebuild a Color with toColor, so a null colour stays null both ways. saveToFile flattens
 * every non-null setting, and each drawing's keys under a "drawing.<index>." prefix, into one
 * Properties. loadFromFile reverses that, padding the drawing list so that indices can arrive in
 * any order.
 */
package com.zalronix.model;

import com.zalronix.chart.drawing.LineStyle;
import com.zalronix.chart.indicator.Indicator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javafx.scene.paint.Color;

/**
 * A named chart template: chart type, colours, line widths and styles and the show/hide switches
 * of the chart properties. Colours are kept as web strings so that a template can be serialized
 * (javafx Color is not). The indicators a template carries live in memory only; its drawings are
 * kept as plain descriptions (see DrawingToolManager.describeDrawing) and saved with it.
 */
public class ChartTemplate implements Serializable {

    /**
     * The value is fixed at 1 so that streams written earlier still deserialize while the fields
     * stay compatible. Changing it makes Java reject old streams with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    private String templateName;
    /**
     * A new template gets CANDLE, and loadFromFile keeps it when the file has no chartType key.
     */
    private ChartType chartType = ChartType.CANDLE;

    /**
     * Each colour field holds the string toWeb produced; for example, Color.RED is kept as
     * "0xff0000ff". A null field means no colour has been set.
     */
    private String backgroundColor;
    private String foregroundColor;
    private String gridColor;
    private String barUpColor;
    private String barDownColor;
    private String bullCandleColor;
    private String bearCandleColor;
    private String lineGraphColor;
    private String volumesColor;
    private String askLineColor;
    private String bidLineColor;
    private String wickColor;
    private String badgeBackgroundColor;
    private String badgeTextColor;
    /**
     * These defaults are set by field initializers. They survive loadFromFile when the file lacks
     * the key. A value set to null is not written by saveToFile, so it reloads as the default; a
     * null bidLineWidth comes back as 1.0.
     */
    private Integer badgeFontSize = 13;
    private Double bidLineWidth = 1.0;
    private Double askLineWidth = 1.0;
    private LineStyle bidLineStyle = LineStyle.DASHED;
    private LineStyle askLineStyle = LineStyle.DASHED;
    /**
     * The flags default to false and are always written. A missing key loads as false, because
     * Boolean.parseBoolean(null) is false.
     */
    private boolean showGrid;
    private boolean showVolumes;
    private boolean chartShiftEnabled;
    private boolean chartAutoscrollEnabled;
    private boolean showOhlc;
    private boolean showAskLine;
    private boolean showPeriodSeparators;
    private boolean showObjectDescriptions;

    /**
     * Because the list is transient, Java deserialization leaves it null, and getIndicators
     * replaces it with an empty list.
     */
    private transient List<Indicator> indicators = new ArrayList<>();
    /**
     * Each Properties is one drawing's key/value description. Its position in this list is the
     * index used in the saved file's keys.
     */
    private List<Properties> drawingObjects = new ArrayList<>();

    public ChartTemplate(String templateName) {
        this.templateName = templateName;
    }

    /** A copy of another template's settings (indicators and drawings included). */
    public ChartTemplate(ChartTemplate other) {
        this.templateName = other.templateName;
        this.chartType = other.chartType;
        this.backgroundColor = other.backgroundColor;
        this.foregroundColor = other.foregroundColor;
        this.gridColor = other.gridColor;
        this.barUpColor = other.barUpColor;
        this.barDownColor = other.barDownColor;
        this.bullCandleColor = other.bullCandleColor;
        this.bearCandleColor = other.bearCandleColor;
        this.lineGraphColor = other.lineGraphColor;
        this.volumesColor = other.volumesColor;
        this.askLineColor = other.askLineColor;
        this.bidLineColor = other.bidLineColor;
        this.wickColor = other.wickColor;
        this.badgeBackgroundColor = other.badgeBackgroundColor;
        this.badgeTextColor = other.badgeTextColor;
        this.badgeFontSize = other.badgeFontSize;
        this.bidLineWidth = other.bidLineWidth;
        this.askLineWidth = other.askLineWidth;
        this.bidLineStyle = other.bidLineStyle;
        this.askLineStyle = other.askLineStyle;
        this.showGrid = other.showGrid;
        this.showVolumes = other.showVolumes;
        this.chartShiftEnabled = other.chartShiftEnabled;
        this.chartAutoscrollEnabled = other.chartAutoscrollEnabled;
        this.showOhlc = other.showOhlc;
        this.showAskLine = other.showAskLine;
        this.showPeriodSeparators = other.showPeriodSeparators;
        this.showObjectDescriptions = other.showObjectDescriptions;
        // The lists are new but their elements are shared. Adding to the copy's list leaves the
        // original's list alone, but editing one drawing's Properties changes it in both
        // templates. Going through the getters means a null list on the source copies as an empty
        // one.
        this.indicators = new ArrayList<>(other.getIndicators());
        this.drawingObjects = new ArrayList<>(other.getDrawingObjects());
    }

    /**
     * Color.web throws IllegalArgumentException on a string it cannot read. A bad colour in a
     * template file therefore fails when the getter runs, not when the file loads.
     */
    private static Color toColor(String web) {
        return web == null ? null : Color.web(web);
    }

    /**
     * Color.toString gives the "0x" plus eight hex digits form that Color.web reads back.
     * toColor(toWeb(c)) therefore returns c, up to rounding of each channel to 8 bits.
     */
    private static String toWeb(Color color) {
        return color == null ? null : color.toString();
    }

    public String getTemplateName() { return templateName; }
    public void setTemplateName(String templateName) { this.templateName = templateName; }

    public ChartType getChartType() { return chartType; }
    public void setChartType(ChartType chartType) { this.chartType = chartType; }

    /**
     * Every call builds a fresh Color from the stored string; nothing is cached.
     */
    public Color getBackgroundColor() { return toColor(backgroundColor); }
    public void setBackgroundColor(Color color) { this.backgroundColor = toWeb(color); }

    public Color getForegroundColor() { return toColor(foregroundColor); }
    public void setForegroundColor(Color color) { this.foregroundColor = toWeb(color); }

    public Color getGridColor() { return toColor(gridColor); }
    public void setGridColor(Color color) { this.gridColor = toWeb(color); }

    public Color getBarUpColor() { return toColor(barUpColor); }
    public void setBarUpColor(Color color) { this.barUpColor = toWeb(color); }

    public Color getBarDownColor() { return toColor(barDownColor); }
    public void setBarDownColor(Color color) { this.barDownColor = toWeb(color); }

    public Color getBullCandleColor() { return toColor(bullCandleColor); }
    public void setBullCandleColor(Color color) { this.bullCandleColor = toWeb(color); }

    public Color getBearCandleColor() { return toColor(bearCandleColor); }
    public void setBearCandleColor(Color color) { this.bearCandleColor = toWeb(color); }

    public Color getLineGraphColor() { return toColor(lineGraphColor); }
    public void setLineGraphColor(Color color) { this.lineGraphColor = toWeb(color); }

    public Color getVolumesColor() { return toColor(volumesColor); }
    public void setVolumesColor(Color color) { this.volumesColor = toWeb(color); }

    public Color getAskLineColor() { return toColor(askLineColor); }
    public void setAskLineColor(Color color) { this.askLineColor = toWeb(color); }

    public Color getBidLineColor() { return toColor(bidLineColor); }
    public void setBidLineColor(Color color) { this.bidLineColor = toWeb(color); }

    public Color getWickColor() { return toColor(wickColor); }
    public void setWickColor(Color color) { this.wickColor = toWeb(color); }

    public Color getBadgeBackgroundColor() { return toColor(badgeBackgroundColor); }
    public void setBadgeBackgroundColor(Color color) { this.badgeBackgroundColor = toWeb(color); }

    public Color getBadgeTextColor() { return toColor(badgeTextColor); }
    public void setBadgeTextColor(Color color) { this.badgeTextColor = toWeb(color); }

    /**
     * The wrapper types allow null, and the getter returns null if it was set that way.
     */
    public Integer getBadgeFontSize() { return badgeFontSize; }
    public void setBadgeFontSize(Integer badgeFontSize) { this.badgeFontSize = badgeFontSize; }

    public Double getBidLineWidth() { return bidLineWidth; }
    public void setBidLineWidth(Double bidLineWidth) { this.bidLineWidth = bidLineWidth; }

    public Double getAskLineWidth() { return askLineWidth; }
    public void setAskLineWidth(Double askLineWidth) { this.askLineWidth = askLineWidth; }

    public LineStyle getBidLineStyle() { return bidLineStyle; }
    public void setBidLineStyle(LineStyle bidLineStyle) { this.bidLineStyle = bidLineStyle; }

    public LineStyle getAskLineStyle() { return askLineStyle; }
    public void setAskLineStyle(LineStyle askLineStyle) { this.askLineStyle = askLineStyle; }

    public boolean isShowGrid() { return showGrid; }
    public void setShowGrid(boolean showGrid) { this.showGrid = showGrid; }

    public boolean isShowVolumes() { return showVolumes; }
    public void setShowVolumes(boolean showVolumes) { this.showVolumes = showVolumes; }

    public boolean isChartShiftEnabled() { return chartShiftEnabled; }
    public void setChartShiftEnabled(boolean chartShiftEnabled) { this.chartShiftEnabled = chartShiftEnabled; }

    public boolean isChartAutoscrollEnabled() { return chartAutoscrollEnabled; }
    public void setChartAutoscrollEnabled(boolean chartAutoscrollEnabled) { this.chartAutoscrollEnabled = chartAutoscrollEnabled; }

    public boolean isShowOhlc() { return showOhlc; }
    public void setShowOhlc(boolean showOhlc) { this.showOhlc = showOhlc; }

    public boolean isShowAskLine() { return showAskLine; }
    public void setShowAskLine(boolean showAskLine) { this.showAskLine = showAskLine; }

    public boolean isShowPeriodSeparators() { return showPeriodSeparators; }
    public void setShowPeriodSeparators(boolean showPeriodSeparators) { this.showPeriodSeparators = showPeriodSeparators; }

    public boolean isShowObjectDescriptions() { return showObjectDescriptions; }
    public void setShowObjectDescriptions(boolean showObjectDescriptions) { this.showObjectDescriptions = showObjectDescriptions; }

    /**
     * The returned list is the live one, so callers who add to it change the template, just as
     * addIndicator does.
     */
    public List<Indicator> getIndicators() {
        if (indicators == null) indicators = new ArrayList<>(); // after deserialization
        return indicators;
    }

    public void addIndicator(Indicator indicator) {
        getIndicators().add(indicator);
    }

    public List<Properties> getDrawingObjects() {
        if (drawingObjects == null) drawingObjects = new ArrayList<>(); // after deserialization
        return drawingObjects;
    }

    public void addDrawingObject(Properties drawing) {
        getDrawingObjects().add(drawing);
    }

    // ===== XML FILE =====

    /** Writes the template's settings to an XML properties file, replacing the file. */
    public void saveToFile(File file) throws IOException {
        // Values pass through put because Properties, being a Hashtable, throws
        // NullPointerException on a null value. Leaving the key out is what lets a null round-trip
        // as absent.
        Properties p = new Properties();
        put(p, "templateName", templateName);
        // Enums are saved by name() so that loadFromFile can read them with valueOf. Renaming a
        // ChartType or LineStyle constant makes older files fail to load.
        put(p, "chartType", chartType == null ? null : chartType.name());
        put(p, "backgroundColor", backgroundColor);
        put(p, "foregroundColor", foregroundColor);
        put(p, "gridColor", gridColor);
        put(p, "barUpColor", barUpColor);
        put(p, "barDownColor", barDownColor);
        put(p, "bullCandleColor", bullCandleColor);
        put(p, "bearCandleColor", bearCandleColor);
        put(p, "lineGraphColor", lineGraphColor);
        put(p, "volumesColor", volumesColor);
        put(p, "askLineColor", askLineColor);
        put(p, "bidLineColor", bidLineColor);
        put(p, "wickColor", wickColor);
        put(p, "badgeBackgroundColor", badgeBackgroundColor);
        put(p, "badgeTextColor", badgeTextColor);
        put(p, "badgeFontSize", badgeFontSize == null ? null : badgeFontSize.toString());
        put(p, "bidLineWidth", bidLineWidth == null ? null : bidLineWidth.toString());
        put(p, "askLineWidth", askLineWidth == null ? null : askLineWidth.toString());
        put(p, "bidLineStyle", bidLineStyle == null ? null : bidLineStyle.name());
        put(p, "askLineStyle", askLineStyle == null ? null : askLineStyle.name());
        p.setProperty("showGrid", String.valueOf(showGrid));
        p.setProperty("showVolumes", String.valueOf(showVolumes));
        p.setProperty("chartShiftEnabled", String.valueOf(chartShiftEnabled));
        p.setProperty("chartAutoscrollEnabled", String.valueOf(chartAutoscrollEnabled));
        p.setProperty("showOhlc", String.valueOf(showOhlc));
        p.setProperty("showAskLine", String.valueOf(showAskLine));
        p.setProperty("showPeriodSeparators", String.valueOf(showPeriodSeparators));
        p.setProperty("showObjectDescriptions", String.valueOf(showObjectDescriptions));
        // Drawing keys are flattened: key "type" of drawing 0 becomes "drawing.0.type". The getter
        // call in the loop condition makes drawingObjects non-null before the body reads the field
        // directly.
        for (int i = 0; i < getDrawingObjects().size(); i++) {
            for (String key : drawingObjects.get(i).stringPropertyNames()) {
                p.setProperty("drawing." + i + "." + key, drawingObjects.get(i).getProperty(key));
            }
        }
        // FileOutputStream truncates an existing file. Try-with-resources closes the stream even
        // when storeToXML throws.
        try (OutputStream out = new FileOutputStream(file)) {
            // storeToXML writes UTF-8, with "Chart template" as the comment element.
            p.storeToXML(out, "Chart template");
        }
    }

    /** Reads a template written by saveToFile; settings missing from the file keep their defaults. */
    public static ChartTemplate loadFromFile(File file) throws IOException {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            // loadFromXML throws InvalidPropertiesFormatException, which is an IOException, when
            // the file is not a properties XML document.
            p.loadFromXML(in);
        }
        // The name is null when the file has no templateName key.
        ChartTemplate t = new ChartTemplate(p.getProperty("templateName"));
        // valueOf throws IllegalArgumentException for an unknown name. This method does not catch
        // it, so the whole load fails.
        if (p.getProperty("chartType") != null) t.chartType = ChartType.valueOf(p.getProperty("chartType"));
        // Colours are copied as raw strings without parsing; an absent key leaves the field null.
        t.backgroundColor = p.getProperty("backgroundColor");
        t.foregroundColor = p.getProperty("foregroundColor");
        t.gridColor = p.getProperty("gridColor");
        t.barUpColor = p.getProperty("barUpColor");
        t.barDownColor = p.getProperty("barDownColor");
        t.bullCandleColor = p.getProperty("bullCandleColor");
        t.bearCandleColor = p.getProperty("bearCandleColor");
        t.lineGraphColor = p.getProperty("lineGraphColor");
        t.volumesColor = p.getProperty("volumesColor");
        t.askLineColor = p.getProperty("askLineColor");
        t.bidLineColor = p.getProperty("bidLineColor");
        t.wickColor = p.getProperty("wickColor");
        t.badgeBackgroundColor = p.getProperty("badgeBackgroundColor");
        t.badgeTextColor = p.getProperty("badgeTextColor");
        // These fields change only when their key is present, so the initializer defaults survive.
        // A malformed number throws NumberFormatException and aborts the load.
        if (p.getProperty("badgeFontSize") != null) t.badgeFontSize = Integer.valueOf(p.getProperty("badgeFontSize"));
        if (p.getProperty("bidLineWidth") != null) t.bidLineWidth = Double.valueOf(p.getProperty("bidLineWidth"));
        if (p.getProperty("askLineWidth") != null) t.askLineWidth = Double.valueOf(p.getProperty("askLineWidth"));
        if (p.getProperty("bidLineStyle") != null) t.bidLineStyle = LineStyle.valueOf(p.getProperty("bidLineStyle"));
        if (p.getProperty("askLineStyle") != null) t.askLineStyle = LineStyle.valueOf(p.getProperty("askLineStyle"));
        // parseBoolean returns true only for "true", ignoring case. Any other text, or a missing
        // key, gives false.
        t.showGrid = Boolean.parseBoolean(p.getProperty("showGrid"));
        t.showVolumes = Boolean.parseBoolean(p.getProperty("showVolumes"));
        t.chartShiftEnabled = Boolean.parseBoolean(p.getProperty("chartShiftEnabled"));
        t.chartAutoscrollEnabled = Boolean.parseBoolean(p.getProperty("chartAutoscrollEnabled"));
        t.showOhlc = Boolean.parseBoolean(p.getProperty("showOhlc"));
        t.showAskLine = Boolean.parseBoolean(p.getProperty("showAskLine"));
        t.showPeriodSeparators = Boolean.parseBoolean(p.getProperty("showPeriodSeparators"));
        t.showObjectDescriptions = Boolean.parseBoolean(p.getProperty("showObjectDescriptions"));
        // stringPropertyNames has no defined order, so drawing keys can arrive with any index
        // first.
        for (String key : p.stringPropertyNames()) {
            if (!key.startsWith("drawing.")) continue;
            // The limit of 3 keeps dots inside the drawing's own key: "drawing.1.anchor.price"
            // splits into "drawing", "1" and "anchor.price".
            String[] parts = key.split("\\.", 3); // drawing, its index, its key
            // A non-numeric index throws NumberFormatException. Indices may skip: if only drawings
            // 0 and 2 have keys, the padding loop leaves index 1 as an empty Properties.
            int i = Integer.parseInt(parts[1]);
            while (t.getDrawingObjects().size() <= i) t.addDrawingObject(new Properties());
            t.getDrawingObjects().get(i).setProperty(parts[2], p.getProperty(key));
        }
        return t;
    }

    /**
     * Writes the key only for a non-null value; the XML file has no way to mark a null.
     */
    private static void put(Properties p, String key, String value) {
        if (value != null) p.setProperty(key, value);
    }
}
