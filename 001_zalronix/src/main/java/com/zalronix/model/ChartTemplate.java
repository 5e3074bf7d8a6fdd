package com.zalronix.model;

public class ChartTemplate {
}
