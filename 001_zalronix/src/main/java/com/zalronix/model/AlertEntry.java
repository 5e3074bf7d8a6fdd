package com.zalronix.model;

public class AlertEntry {
}
