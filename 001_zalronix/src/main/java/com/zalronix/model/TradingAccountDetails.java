package com.zalronix.model;

public class TradingAccountDetails {
}
