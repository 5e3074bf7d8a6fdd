package com.zalronix.model;

public class Symbol {
}
