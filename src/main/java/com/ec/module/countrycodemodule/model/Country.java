/*
 * Immutable value for one picker country, built by CountryCodeHelper from a table entry such as
 * cn86, which gives ISO code cn and calling code 86. All fields are final, and it is Serializable.
 */
package com.ec.module.countrycodemodule.model;

import java.io.Serializable;

/**
 * A country of the picker: display name, ISO 3166 code (lower case) and phone calling code
 * (digits, no "+").
 */
public class Country implements Serializable {
    private final String name;
    private final String isoCode;
    private final String phoneCode;

    public Country(String name, String isoCode, String phoneCode) {
        this.name = name;
        this.isoCode = isoCode;
        this.phoneCode = phoneCode;
    }

    public String getName() {
        return name;
    }

    public String getIsoCode() {
        return isoCode;
    }

    public String getPhoneCode() {
        return phoneCode;
    }

    /** The phone calling code, as getPhoneCode(). */
    public String getCode() {
        return phoneCode;
    }
}
