package com.zalronix.chart.indicator;

import com.zalronix.bsl.runtime.IndicatorEngine;
import com.zalronix.chart.data.OhlcData;
import com.zalronix.chart.drawing.HasLevels;
import com.zalronix.chart.drawing.Level;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.function.DoubleUnaryOperator;
import java.util.function.IntToDoubleFunction;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;

/**
 * A built-in indicator on a chart. Each subclass has a no-argument constructor (the registry makes
 * them by reflection) that declares its parameters, its output lines and its default levels; the
 * values come from the BSL indicator engine ({@link IndicatorEngine}).
 *
 * <p>The chart calls {@link #calculate(List)} with its candles (oldest first), then
 * {@link #draw} for the visible bars, over the candles or in a sub-window as {@link #getType()}
 * says; a sub-window scales with {@link #getMinValue}/{@link #getMaxValue}.</p>
 */
public abstract class Indicator implements HasLevels {

    /**
     * How one output line is drawn.
     */
    public enum Plot { LINE, HISTOGRAM, DOTS }

    private final String id = UUID.randomUUID().toString();
    private final String name;
    private final IndicatorType type;

    // Inputs and colours by key; a key holding "Color" is a line colour
    private final Map<String, Object> parameters = new LinkedHashMap<>();
    // Colour keys of the lines switched off in the properties dialog
    private final Set<String> hiddenLines = new HashSet<>();
    // Stroke style and width of the lines given one in the properties dialog, by colour key; the
    // others are drawn solid, 1.5 wide
    private final Map<String, LineStyle> lineStyles = new HashMap<>();
    private final Map<String, Integer> lineWidths = new HashMap<>();

    private final List<String> lineNames = new ArrayList<>();
    private final List<String> lineColorKeys = new ArrayList<>();
    private final List<Plot> linePlots = new ArrayList<>();
    private List<Level> levels = new ArrayList<>();

    // values[line][bar], bar 0 the oldest candle; NaN where there is no value
    private double[][] values = new double[0][0];
    private final IndicatorEngine engine = new IndicatorEngine();
    private boolean calculated;
    private int calculatedSize;
    private OhlcData calculatedFirst;
    private LocalDateTime calculatedFirstTime;

    protected Indicator(String name, IndicatorType type) {
        this.name = name;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public IndicatorType getType() {
        return type;
    }

    public IndicatorType getIndicatorType() {
        return type;
    }

    // ── Parameters ──

    protected void addParameter(String key, Object defaultValue) {
        parameters.put(key, defaultValue);
    }

    protected void addLine(String lineName, String colorKey, Color color, Plot plot) {
        parameters.put(colorKey, color);
        lineNames.add(lineName);
        lineColorKeys.add(colorKey);
        linePlots.add(plot);
    }

    protected void addLevel(double value) {
        levels.add(new Level(value, Color.GRAY, 0.5, String.valueOf(value), true,
                com.zalronix.chart.drawing.LineStyle.DOTTED));
    }

    protected int getInt(String key) {
        return ((Number) parameters.get(key)).intValue();
    }

    protected double getDouble(String key) {
        return ((Number) parameters.get(key)).doubleValue();
    }

    /**
     * A copy of the inputs and colours, in the order the indicator declares them.
     */
    public Map<String, Object> getParameters() {
        return new LinkedHashMap<>(parameters);
    }

    /**
     * Takes the values of known keys, each turned into the type of its current value; a value that
     * cannot be turned keeps the current one. "key_visible" shows or hides the line of a colour key,
     * "key_style" and "key_width" set its stroke.
     */
    public void setParameters(Map<String, Object> settings) {
        for (Map.Entry<String, Object> entry : settings.entrySet()) {
            applySetting(entry.getKey(), entry.getValue());
        }
        calculated = false;
    }

    private void applySetting(String key, Object value) {
        if (key.endsWith("_visible")) {
            String colorKey = key.substring(0, key.length() - "_visible".length());
            if (parameters.containsKey(colorKey)) {
                if (Boolean.parseBoolean(String.valueOf(value))) {
                    hiddenLines.remove(colorKey);
                } else {
                    hiddenLines.add(colorKey);
                }
            }
            return;
        }
        if (value != null && (key.endsWith("_style") || key.endsWith("_width"))
                && lineColorKeys.contains(key.substring(0, key.length() - "_style".length()))) {
            String colorKey = key.substring(0, key.length() - "_style".length());
            try {
                if (key.endsWith("_style")) {
                    lineStyles.put(colorKey, value instanceof LineStyle st ? st : LineStyle.valueOf(String.valueOf(value).trim()));
                } else {
                    lineWidths.put(colorKey, value instanceof Number n ? n.intValue() : Integer.parseInt(String.valueOf(value).trim()));
                }
            } catch (IllegalArgumentException e) {
                System.err.println("Indicator " + name + ": ignoring " + key + "=" + value);
            }
            return;
        }
        Object current = parameters.get(key);
        if (current == null || value == null) {
            return;
        }
        try {
            if (current instanceof Integer) {
                parameters.put(key, value instanceof Number n ? n.intValue() : Integer.parseInt(value.toString().trim()));
            } else if (current instanceof Double) {
                parameters.put(key, value instanceof Number n ? n.doubleValue() : Double.parseDouble(value.toString().trim()));
            } else if (current instanceof Color) {
                parameters.put(key, value instanceof Color c ? c : Color.web(value.toString().trim()));
            } else {
                parameters.put(key, value.toString());
            }
        } catch (IllegalArgumentException e) {
            System.err.println("Indicator " + name + ": ignoring " + key + "=" + value);
        }
    }

    public boolean isLineVisible(String colorKey) {
        return !hiddenLines.contains(colorKey);
    }

    public LineStyle getLineStyle(String colorKey) {
        return lineStyles.getOrDefault(colorKey, LineStyle.SOLID);
    }

    /**
     * Null until the properties dialog sets one; the line is then drawn 1.5 wide.
     */
    public Integer getLineWidth(String colorKey) {
        return lineWidths.get(colorKey);
    }

    // ── Levels ──

    @Override
    public List<Level> getLevels() {
        return levels;
    }

    @Override
    public void setLevels(List<Level> levels) {
        this.levels = new ArrayList<>(levels);
    }

    // ── Settings files ──

    /**
     * Parameters, hidden lines, line strokes and levels as properties (colours as web strings).
     */
    public Properties saveSettings() {
        Properties props = new Properties();
        props.setProperty("indicator", name);
        for (Map.Entry<String, Object> entry : parameters.entrySet()) {
            props.setProperty(entry.getKey(), String.valueOf(entry.getValue()));
        }
        for (String colorKey : hiddenLines) {
            props.setProperty(colorKey + "_visible", "false");
        }
        lineStyles.forEach((colorKey, style) -> props.setProperty(colorKey + "_style", style.name()));
        lineWidths.forEach((colorKey, width) -> props.setProperty(colorKey + "_width", String.valueOf(width)));
        props.setProperty("levels", String.valueOf(levels.size()));
        for (int i = 0; i < levels.size(); i++) {
            Level level = levels.get(i);
            props.setProperty("level." + i + ".value", String.valueOf(level.getValue()));
            props.setProperty("level." + i + ".color", String.valueOf(level.getColor()));
            props.setProperty("level." + i + ".style", String.valueOf(level.getLineStyle()));
            props.setProperty("level." + i + ".opacity", String.valueOf(level.getOpacity()));
            props.setProperty("level." + i + ".visible", String.valueOf(level.isVisible()));
        }
        return props;
    }

    /**
     * Reads what {@link #saveSettings()} wrote; keys it does not hold keep their values.
     */
    public void loadFromProperties(Properties props) {
        for (String key : new ArrayList<>(parameters.keySet())) {
            if (props.containsKey(key)) {
                applySetting(key, props.getProperty(key));
            }
            if (props.containsKey(key + "_visible")) {
                applySetting(key + "_visible", props.getProperty(key + "_visible"));
            }
            for (String stroke : new String[]{"_style", "_width"}) {
                if (props.containsKey(key + stroke)) {
                    applySetting(key + stroke, props.getProperty(key + stroke));
                }
            }
        }
        if (props.containsKey("levels")) {
            List<Level> loaded = new ArrayList<>();
            int count = Integer.parseInt(props.getProperty("levels").trim());
            for (int i = 0; i < count; i++) {
                double value = Double.parseDouble(props.getProperty("level." + i + ".value"));
                Color color = Color.web(props.getProperty("level." + i + ".color", "gray"));
                com.zalronix.chart.drawing.LineStyle style = com.zalronix.chart.drawing.LineStyle.valueOf(
                        props.getProperty("level." + i + ".style", "DOTTED"));
                double opacity = Double.parseDouble(props.getProperty("level." + i + ".opacity", "0.5"));
                boolean visible = Boolean.parseBoolean(props.getProperty("level." + i + ".visible", "true"));
                loaded.add(new Level(value, color, opacity, String.valueOf(value), visible, style));
            }
            levels = loaded;
        }
        calculated = false;
    }

    // ── Values ──

    /**
     * The value of each line on the bar barsAgo bars back from the newest (0 = newest).
     */
    protected abstract double[] valuesAt(IndicatorEngine engine, int barsAgo);

    /**
     * Bars before this index have no value.
     */
    protected int firstBar() {
        return 0;
    }

    /**
     * How many of the newest bars can change when the last candle changes or a new one comes.
     */
    protected int recalcTail() {
        return 5;
    }

    /**
     * Works out every line on the candles (oldest first). When the same series only grew or its
     * last bar changed, just the newest bars are worked out again.
     */
    public void calculate(List<OhlcData> candles) {
        int n = candles == null ? 0 : candles.size();
        if (n == 0) {
            values = new double[lineNames.size()][0];
            calculated = false;
            return;
        }
        int from = 0;
        if (calculated && n >= calculatedSize && values.length == lineNames.size()
                && calculatedFirst == candles.get(0) && Objects.equals(calculatedFirstTime, candles.get(0).getTime())) {
            from = Math.max(0, calculatedSize - recalcTail());
        }
        double[][] next = new double[lineNames.size()][];
        for (int line = 0; line < next.length; line++) {
            next[line] = from > 0 ? Arrays.copyOf(values[line], n) : new double[n];
        }
        engine.setCandles(candles);
        for (int i = from; i < n; i++) {
            double[] v = i < firstBar() ? null : valuesAt(engine, n - 1 - i);
            for (int line = 0; line < next.length; line++) {
                next[line][i] = v == null ? Double.NaN : v[line];
            }
        }
        values = next;
        calculated = true;
        calculatedSize = n;
        calculatedFirst = candles.get(0);
        calculatedFirstTime = candles.get(0).getTime();
    }

    public int getLineCount() {
        return lineNames.size();
    }

    public String getLineName(int line) {
        return lineNames.get(line);
    }

    /**
     * The line's values from the last {@link #calculate(List)}, one per candle, oldest first.
     */
    public double[] getValues(int line) {
        return values[line];
    }

    public double getMinValue(int from, int to) {
        return range(from, to)[0];
    }

    public double getMaxValue(int from, int to) {
        return range(from, to)[1];
    }

    private double[] range(int from, int to) {
        double min = Double.POSITIVE_INFINITY;
        double max = Double.NEGATIVE_INFINITY;
        for (int line = 0; line < values.length; line++) {
            if (linePlots.get(line) == Plot.HISTOGRAM) {
                min = Math.min(min, 0);
                max = Math.max(max, 0);
            }
            for (int i = Math.max(0, from); i <= Math.min(to, values[line].length - 1); i++) {
                double v = values[line][i];
                if (!Double.isNaN(v)) {
                    min = Math.min(min, v);
                    max = Math.max(max, v);
                }
            }
        }
        for (Level level : levels) {
            min = Math.min(min, level.getValue());
            max = Math.max(max, level.getValue());
        }
        if (min > max) {
            return new double[]{0, 1};
        }
        return new double[]{min, max};
    }

    // ── Drawing ──

    /**
     * Draws bars from..to (candle indices) and, in a sub-window, the levels. xOf gives a bar's
     * centre x, yOf a value's y.
     */
    public void draw(GraphicsContext gc, int from, int to, IntToDoubleFunction xOf, DoubleUnaryOperator yOf,
                     double barWidth) {
        gc.save();
        if (type == IndicatorType.SUB_WINDOW) {
            for (Level level : levels) {
                if (!level.isVisible()) {
                    continue;
                }
                gc.setGlobalAlpha(level.getOpacity() > 0 ? level.getOpacity() : 1.0);
                gc.setStroke(level.getColor());
                gc.setLineWidth(1);
                gc.setLineDashes(dashes(level.getLineStyle()));
                double y = yOf.applyAsDouble(level.getValue());
                gc.strokeLine(xOf.applyAsDouble(from) - barWidth, y, xOf.applyAsDouble(to) + barWidth, y);
            }
            gc.setGlobalAlpha(1.0);
            gc.setLineDashes((double[]) null);
        }
        for (int line = 0; line < values.length; line++) {
            String colorKey = lineColorKeys.get(line);
            if (hiddenLines.contains(colorKey)) {
                continue;
            }
            Color color = (Color) parameters.get(colorKey);
            double[] v = values[line];
            int last = Math.min(to, v.length - 1);
            switch (linePlots.get(line)) {
                case HISTOGRAM -> {
                    gc.setFill(color);
                    double zero = yOf.applyAsDouble(0);
                    double w = Math.max(1, barWidth * 0.6);
                    for (int i = Math.max(0, from); i <= last; i++) {
                        if (Double.isNaN(v[i])) continue;
                        double y = yOf.applyAsDouble(v[i]);
                        gc.fillRect(xOf.applyAsDouble(i) - w / 2, Math.min(y, zero), w, Math.max(1, Math.abs(zero - y)));
                    }
                }
                case DOTS -> {
                    gc.setFill(color);
                    double r = Math.max(1.5, Math.min(3, barWidth / 3));
                    for (int i = Math.max(0, from); i <= last; i++) {
                        if (Double.isNaN(v[i])) continue;
                        gc.fillOval(xOf.applyAsDouble(i) - r, yOf.applyAsDouble(v[i]) - r, 2 * r, 2 * r);
                    }
                }
                default -> {
                    gc.setStroke(color);
                    gc.setLineWidth(lineWidths.containsKey(colorKey) ? lineWidths.get(colorKey) : 1.5);
                    LineStyle style = lineStyles.get(colorKey);
                    gc.setLineDashes(style == LineStyle.DASH ? new double[]{6, 4} : style == LineStyle.DOT ? new double[]{2, 3} : null);
                    boolean drawing = false;
                    gc.beginPath();
                    for (int i = Math.max(0, from); i <= last; i++) {
                        if (Double.isNaN(v[i])) {
                            drawing = false;
                            continue;
                        }
                        double x = xOf.applyAsDouble(i);
                        double y = yOf.applyAsDouble(v[i]);
                        if (drawing) {
                            gc.lineTo(x, y);
                        } else {
                            gc.moveTo(x, y);
                            drawing = true;
                        }
                    }
                    gc.stroke();
                }
            }
        }
        gc.restore();
    }

    private static double[] dashes(com.zalronix.chart.drawing.LineStyle style) {
        if (style == com.zalronix.chart.drawing.LineStyle.DASHED) {
            return new double[]{6, 4};
        }
        if (style == com.zalronix.chart.drawing.LineStyle.DOTTED) {
            return new double[]{2, 3};
        }
        return null;
    }

    @Override
    public String toString() {
        return name;
    }
}
