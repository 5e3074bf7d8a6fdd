/*
 * Carries the wizard's personal details as one immutable value: every field is final and set once
 * by the constructor, and only getters follow, so changing any detail means building a new object.
 */
package com.zalronix.model;

import java.time.LocalDate;

/**
 * Personal details entered in the open-account wizard.
 */
public class PersonalDetails {

    private final String firstName;
    private final String lastName;
    private final String email;
    private final String phone;
    private final String country;
    private final String city;
    private final String address;
    private final String zipCode;
    private final LocalDate dateOfBirth;
    private final boolean newsletter;

    /**
     * Arguments are stored as given, with no null or format checks; eight Strings come in a row,
     * so swapping two of them, such as city and address, still compiles and only shows up as wrong
     * data.
     */
    public PersonalDetails(String firstName, String lastName, String email, String phone, String country,
                           String city, String address, String zipCode, LocalDate dateOfBirth, boolean newsletter) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.phone = phone;
        this.country = country;
        this.city = city;
        this.address = address;
        this.zipCode = zipCode;
        this.dateOfBirth = dateOfBirth;
        this.newsletter = newsletter;
    }

    public String getFirstName() { return firstName; }
    public String getLastName() { return lastName; }
    public String getEmail() { return email; }
    public String getPhone() { return phone; }
    public String getCountry() { return country; }
    public String getCity() { return city; }
    public String getAddress() { return address; }
    public String getZipCode() { return zipCode; }
    public LocalDate getDateOfBirth() { return dateOfBirth; }
    public boolean isNewsletter() { return newsletter; }
}
