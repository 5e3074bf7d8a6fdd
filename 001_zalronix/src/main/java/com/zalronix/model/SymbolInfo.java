package com.zalronix.model;

public class SymbolInfo {
}
