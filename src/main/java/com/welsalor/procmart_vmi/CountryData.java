/*
 * Holds two parallel arrays in which the country name at each index pairs with the area code at
 * the same index.
 */
package com.welsalor.procmart_vmi;

public class CountryData {
    public static final String[] countryNames = {
            "India",
            "Malaysia",
            "Thailand",
            "Vietnam",
    };

    public static final String[] countryAreaCodes = {
            "91",
            "60",
            "66",
            "84",
    };
}
