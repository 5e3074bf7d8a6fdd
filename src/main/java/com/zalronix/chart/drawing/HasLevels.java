package com.zalronix.chart.drawing;

import java.util.List;

/**
 * Something drawn with a list of levels (Fibonacci ratios, indicator levels).
 */
public interface HasLevels {

    List<Level> getLevels();

    void setLevels(List<Level> levels);
}
