/*
 * SeriesData holds references to parallel arrays: row data, four integer columns, labels, a double
 * column, and per-bar offsets and steps. It fills them through two independent setters, setData
 * and setOffsetsAndSteps. Each getter checks the index against the length of its own array and
 * returns a default when the array is null or the index is out of range. The defaults are null for
 * rows and labels, 0 for the integers and offset, NaN for the double column, and 1 for step.
 */
package com.zalronix.bsl.indicator;

/**
 * Данные серии.
 */
public class SeriesData {

    /**
     * Данные строк: double[row][field]
     */
    private double[][] rows;
    
    /**
     * rowCount is stored exactly as passed and is never checked against rows.length. getRow uses
     * rows.length, not this count, for its bounds.
     */
    private int rowCount;
    
    /**
     * Целочисленные данные
     */
    private int[] firstInts;
    private int[] secondInts;
    
    /**
     * Строковые данные
     */
    private String[] labels;
    
    /**
     * Дополнительные целочисленные данные
     */
    private int[] thirdInts;
    private int[] fourthInts;
    
    /**
     * Хранилище для double значений.
     */
    private double[] doubleValues;
    
    /**
     * Offset и Step для каждого bar.
     */
    private int[] offsets;
    private int[] steps;
    
    /**
     * Устанавливает данные.
     */
    public void setData(double[][] rows, int rowCount, int[] firstInts, int[] secondInts, String[] labels,
                       int[] thirdInts, int[] fourthInts, double[] doubleValues) {
        // Each array is stored by reference without a copy, so later changes the caller makes to
        // these arrays are seen by the getters.
        this.rows = rows;
        this.rowCount = rowCount;
        this.firstInts = firstInts;
        this.secondInts = secondInts;
        this.labels = labels;
        this.thirdInts = thirdInts;
        this.fourthInts = fourthInts;
        this.doubleValues = doubleValues;
    }
    
    /**
     * Устанавливает offset и step для каждого bar.
     */
    public void setOffsetsAndSteps(int[] offsets, int[] steps) {
        // offsets and steps are bounds-checked separately, so they may have different lengths.
        this.offsets = offsets;
        this.steps = steps;
    }
    
    public int getRowCount() {
        return rowCount;
    }
    
    /**
     * Возвращает строку данных.
     */
    public double[] getRow(int index) {
        // For example, with three rows, index 3 or -1 returns null, so callers must check for null
        // before reading a field.
        if (rows == null || index < 0 || index >= rows.length) {
            return null;
        }
        return rows[index];
    }
    
    public int getFirstInt(int index) {
        if (firstInts == null || index < 0 || index >= firstInts.length) {
            return 0;
        }
        return firstInts[index];
    }
    
    public int getSecondInt(int index) {
        if (secondInts == null || index < 0 || index >= secondInts.length) {
            return 0;
        }
        return secondInts[index];
    }
    
    public String getLabel(int index) {
        if (labels == null || index < 0 || index >= labels.length) {
            return null;
        }
        return labels[index];
    }
    
    public int getThirdInt(int index) {
        if (thirdInts == null || index < 0 || index >= thirdInts.length) {
            return 0;
        }
        return thirdInts[index];
    }
    
    public int getFourthInt(int index) {
        if (fourthInts == null || index < 0 || index >= fourthInts.length) {
            return 0;
        }
        return fourthInts[index];
    }
    
    public double getDoubleValue(int index) {
        if (doubleValues == null || index < 0 || index >= doubleValues.length) {
            // NaN differs from every stored value, including 0.0, so callers can tell a missing
            // entry apart with Double.isNaN.
            return Double.NaN;
        }
        return doubleValues[index];
    }
    
    /**
     * Получить offset для bar.
     */
    public int getOffset(int index) {
        if (offsets == null || index < 0 || index >= offsets.length) {
            return 0;
        }
        return offsets[index];
    }
    
    /**
     * Получить step для bar.
     */
    public int getStep(int index) {
        if (steps == null || index < 0 || index >= steps.length) {
            // A missing step defaults to 1, not 0, while a missing offset defaults to 0.
            return 1;
        }
        return steps[index];
    }
}
