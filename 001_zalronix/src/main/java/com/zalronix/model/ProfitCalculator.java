package com.zalronix.model;

public class ProfitCalculator {
}
