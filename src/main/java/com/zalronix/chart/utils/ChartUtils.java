package com.zalronix.chart.utils;

/**
 * 图表工具类
 */
public class ChartUtils {

}
