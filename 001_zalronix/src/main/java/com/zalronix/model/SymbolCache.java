package com.zalronix.model;

public class SymbolCache {
}
