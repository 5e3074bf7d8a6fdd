/*
 * Declares an empty class with no fields, methods or behaviour.
 */
package com.zalronix.chart.placeholder;

public class EmptyPlaceholder {
}
