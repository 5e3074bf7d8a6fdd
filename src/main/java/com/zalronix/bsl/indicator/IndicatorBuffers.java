package com.zalronix.bsl.indicator;

import com.zalronix.bsl.runtime.BslValue;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Хранилище буферов индикатора.
 */
public class IndicatorBuffers {
    
    /**
     * One SeriesData per instance, returned as is, so callers share and change the same object.
     */
    private final SeriesData series = new SeriesData();
    
    public SeriesData getSeries() { return series; }

    /**
     * Максимальное количество буферов
     */
    public static final int MAX_BUFFERS = 8;
    
    /**
     * Флаги включенных буферов
     */
    private final boolean[] enabled = new boolean[MAX_BUFFERS];
    
    /**
     * Стили буферов
     */
    private final int[] styles = new int[MAX_BUFFERS];
    
    /**
     * Ширины линий буферов
     */
    private final int[] widths = new int[MAX_BUFFERS];
    
    /**
     * Типы стрелок
     */
    private final int[] arrowTypes = new int[MAX_BUFFERS];
    
    /**
     * Цвета буферов
     */
    private final int[] colors = new int[MAX_BUFFERS];
    
    /**
     * Метки буферов
     */
    private final String[] bufferLabels = new String[MAX_BUFFERS];
    
    /** Значения буферов */
    private final double[] bufferValues = new double[MAX_BUFFERS];
    
    /** Ширина линии */
    private final int[] lineWidths = new int[MAX_BUFFERS];
    /** Стиль линии */
    private final int[] lineStyles = new int[MAX_BUFFERS];
    
    /**
     * Количество активных буферов
     */
    private int bufferCount = 1;
    
    /**
     * Конструктор - инициализация по умолчанию
     */
    public IndicatorBuffers() {
        // Инициализация значениями по умолчанию
        for (int i = 0; i < MAX_BUFFERS; i++) {
            enabled[i] = false;
            styles[i] = 0;
            widths[i] = 0;
            // These defaults match the out-of-range fallbacks in getArrowType and getColor, so an
            // unset index and an invalid one read the same.
            arrowTypes[i] = 1;
            colors[i] = 0xFF0000;
            bufferLabels[i] = "Buffer " + i;
            bufferValues[i] = 0.0;   // Значение буфера
            lineWidths[i] = 0;       // Ширина линии
            lineStyles[i] = 0;       // Стиль линии
        }
    }
    
    /**
     * Включить/выключить буфер
     */
    public void setEnabled(int index, boolean enabled) {
        // Indices outside 0 to MAX_BUFFERS-1 are ignored without error here and in every setter;
        // getters then return the constructor defaults, except labels, which read "" rather than
        // "Buffer i".
        if (index >= 0 && index < MAX_BUFFERS) {
            this.enabled[index] = enabled;
        }
    }
    
    /**
     * Установить стиль буфера
     */
    public void setStyle(int index, int style, int width, int arrowType, int color) {
        if (index >= 0 && index < MAX_BUFFERS) {
            this.styles[index] = style;
            this.widths[index] = width;
            this.arrowTypes[index] = arrowType;
            // A color of 0 leaves the previous color in place, so 0 cannot be stored through this
            // method.
            if (color != 0) {
                this.colors[index] = color;
            }
        }
    }
    
    /**
     * Установить метку буфера
     */
    public void setBufferLabel(int index, String label) {
        if (index >= 0 && index < MAX_BUFFERS) {
            // null becomes an empty string, so getBufferLabel never returns null.
            this.bufferLabels[index] = label != null ? label : "";
        }
    }
    
    /**
     * Установить значение буфера
     */
    public void setBufferValue(int index, double value) {
        if (index >= 0 && index < MAX_BUFFERS) {
            this.bufferValues[index] = value;
        }
    }
    
    /**
     * Установить ширину линии
     */
    public void setLineWidth(int index, int width) {
        if (index >= 0 && index < MAX_BUFFERS) {
            this.lineWidths[index] = width;
        }
    }
    
    /**
     * Установить стиль линии
     */
    public void setLineStyle(int index, int style) {
        if (index >= 0 && index < MAX_BUFFERS) {
            this.lineStyles[index] = style;
        }
    }
    
    /**
     * Установить количество активных буферов
     */
    public void setBufferCount(int count) {
        // Counts outside 1 to MAX_BUFFERS are ignored and the previous value, 1 by default, stays.
        if (count > 0 && count <= MAX_BUFFERS) {
            this.bufferCount = count;
        }
    }
    
    // === Getters ===
    
    public boolean isEnabled(int index) {
        return index >= 0 && index < MAX_BUFFERS && enabled[index];
    }
    
    public int getStyle(int index) {
        return index >= 0 && index < MAX_BUFFERS ? styles[index] : 0;
    }
    
    public int getWidth(int index) {
        return index >= 0 && index < MAX_BUFFERS ? widths[index] : 0;
    }
    
    public int getArrowType(int index) {
        return index >= 0 && index < MAX_BUFFERS ? arrowTypes[index] : 1;
    }
    
    public int getColor(int index) {
        return index >= 0 && index < MAX_BUFFERS ? colors[index] : 0xFF0000;
    }
    
    public String getBufferLabel(int index) {
        return index >= 0 && index < MAX_BUFFERS ? bufferLabels[index] : "";
    }
    
    public double getBufferValue(int index) {
        return index >= 0 && index < MAX_BUFFERS ? bufferValues[index] : 0.0;
    }
    
    public int getLineWidth(int index) {
        return index >= 0 && index < MAX_BUFFERS ? lineWidths[index] : 0;
    }
    
    public int getLineStyle(int index) {
        return index >= 0 && index < MAX_BUFFERS ? lineStyles[index] : 0;
    }
    
    public int getBufferCount() {
        return bufferCount;
    }
    
    /**
     * Короткое имя индикатора для отображения.
     */
    private String shortName = "";
    
    /**
     * Количество цифр для отображения значений.
     */
    private int indicatorDigits = 4;
    
    private static final int defaultBufferSize = 8;
    
    /**
     * Устанавливает короткое имя индикатора.
     */
    public void setShortName(String name) {
        this.shortName = name != null ? name : "";
    }
    
    /**
     * Возвращает короткое имя индикатора.
     */
    public String getShortName() {
        return shortName;
    }
    
    /**
     * Устанавливает количество цифр для отображения.
     */
    public void setIndicatorDigits(int digits) {
        // Stored with no range check.
        this.indicatorDigits = digits;
    }
    
    /**
     * Возвращает количество цифр для отображения.
     */
    public int getIndicatorDigits() {
        return indicatorDigits;
    }
    
    // ==================== Levels ====================
    
    /**
     * Значения горизонтальных уровней.
     */
    private final double[] levelValues = new double[MAX_BUFFERS];
    
    /**
     * Цвета горизонтальных уровней.
     */
    private final int[] levelColors = new int[MAX_BUFFERS];
    
    /**
     * Количество активных уровней.
     */
    private int levelCount = 0;
    
    /**
     * Идентификаторы свойств индикатора.
     */
    public static final int PROP_INDICATOR_DIGITS = 0;
    public static final int PROP_UNUSED_1 = 1;
    public static final int PROP_LEVEL_COUNT = 2;
    public static final int PROP_UNUSED_3 = 3;
    public static final int PROP_UNUSED_4 = 4;
    public static final int PROP_UNUSED_5 = 5;
    public static final int PROP_UNUSED_6 = 6;
    public static final int PROP_UNUSED_7 = 7;
    public static final int PROP_SHORT_NAME = 8;
    
    /**
     * Устанавливает значение горизонтального уровня.
     *
     * @param index   Индекс уровня (0-based).
     * @param value   Значение уровня.
     */
    public void setLevelValue(int index, double value) {
        if (index >= 0 && index < MAX_BUFFERS) {
            levelValues[index] = value;
            // The count only grows here: setting index 3 on an empty set makes it 4, with levels 0
            // to 2 left at 0.0. Only setProperty with id 2 can lower it.
            if (index >= levelCount) {
                levelCount = index + 1;
            }
        }
    }
    
    /**
     * Устанавливает цвет горизонтального уровня.
     *
     * @param index   Индекс уровня (0-based).
     * @param color   Цвет уровня.
     */
    public void setLevelColor(int index, int color) {
        // Does not change levelCount, so a color set past the current count is not counted as a
        // level.
        if (index >= 0 && index < MAX_BUFFERS) {
            levelColors[index] = color;
        }
    }
    
    /**
     * Возвращает количество активных уровней.
     */
    public int getLevelCount() {
        return levelCount;
    }
    
    /**
     * Возвращает значение уровня.
     *
     * @param index   Индекс уровня (0-based).
     * @return Значение уровня.
     */
    public double getLevelValue(int index) {
        return index >= 0 && index < MAX_BUFFERS ? levelValues[index] : 0.0;
    }
    
    /**
     * Возвращает цвет уровня.
     *
     * @param index   Индекс уровня (0-based).
     * @return Цвет уровня.
     */
    public int getLevelColor(int index) {
        return index >= 0 && index < MAX_BUFFERS ? levelColors[index] : 0;
    }
    
    /**
     * Хранилище свойств индикатора.
     */
    private final Map<Integer, Object> properties = new ConcurrentHashMap<>();
    
    /**
     * Устанавливает свойство индикатора.
     *
     * @param propertyId   ID свойства
     * @param value       Значение свойства
     */
    public void setProperty(int propertyId, BslValue value) {
        // Stored before the switch, so the raw value is kept even for handled ids;
        // ConcurrentHashMap rejects null, so a null value throws NullPointerException and nothing
        // below runs.
        properties.put(propertyId, value);
        
        // Специальная обработка для некоторых свойств
        switch (propertyId) {
            // The int cast keeps only the low 32 bits: 4294967300 becomes 4.
            case PROP_INDICATOR_DIGITS: // INDICATOR_DIGITS
                setIndicatorDigits((int) value.toLong());
                break;
            case PROP_LEVEL_COUNT: // INDICATOR_LEVELCOUNT
                // Assigned with no range check, unlike setLevelValue, so it can exceed MAX_BUFFERS
                // or go negative; level getters past index 7 still return 0.0 and 0.
                this.levelCount = (int) value.toLong();
                break;
            case PROP_SHORT_NAME: // INDICATOR_SHORTNAME
                setShortName(value.toStr());
                break;
            default:
                break;
        }
    }
    
    /**
     * Возвращает свойство индикатора.
     *
     * @param propertyId   ID свойства
     * @return Значение свойства или 0
     */
    public BslValue getProperty(int propertyId) {
        Object val = properties.get(propertyId);
        if (val instanceof BslValue) {
            return (BslValue) val;
        }
        // Only setProperty fills the map, so after a direct setShortName or setIndicatorDigits
        // call getProperty still returns 0 for that id; unknown ids also give integer 0, never
        // null.
        return BslValue.ofInt(0);
    }
}
