package com.zalronix.model;

public class AccountDetails {
}
