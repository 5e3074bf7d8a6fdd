package com.zalronix.model;

public class ChartType {
}
