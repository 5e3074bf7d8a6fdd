package com.zalronix.model;

public class PersonalDetails {
}
