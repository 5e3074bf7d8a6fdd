package com.zalronix.model;

public class ExposureEntry {
}
