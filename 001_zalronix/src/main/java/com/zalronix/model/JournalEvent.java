package com.zalronix.model;

public class JournalEvent {
}
