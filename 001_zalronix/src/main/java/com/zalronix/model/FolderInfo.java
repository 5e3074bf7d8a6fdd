package com.zalronix.model;

public class FolderInfo {
}
