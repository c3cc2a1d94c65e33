/*
 * Splits a multi-line postal address into street, post code, city and country. The constructor and
 * setAddress both run splitAddress. The street, postCode and city setters override single parts
 * without touching address. Fields are not cleared before splitting, so parts that a new address
 * lacks keep their earlier values.
 */
package com.misalia.messefrankfurt.model;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Represents an address
 */
public class PostalAddress {
    private String address;
    private String street;
    private String postCode;
    private String city;
    private String country;

    public PostalAddress(String address) {
        setAddress(address);
    }

    public String getAddress() {
        return address;
    }


    public String getCity() {
        return city;
    }

    public String getPostCode() {
        return postCode;
    }

    public String getStreet() {
        return street;
    }

    public String getCountry() {
        return country;
    }

    public void setAddress(String address) {
        this.address = address;
        splitAddress();
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setPostCode(String postCode) {
        this.postCode = postCode;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    /**
     * Finds the first run of five digits; group 2 holds the non-digit text after it, used as the
     * city. For example, "60327 Frankfurt" gives "60327" and "Frankfurt".
     */
    static final Pattern plzPattern = Pattern.compile("\\D*(\\d{5})(\\D*)");

    public void splitAddress() {
        if (address != null && address.length() > 0) {
            String[] lines = TextUtils.split(address, "\n");
            int count = lines.length;
            int line = 0;
            // With more than two lines, a first line that does not look like letters followed by a
            // house number, such as a company name, is skipped before the street is taken.
            if (count > 2 && !lines[0].matches("\\D+\\d+\\D*")) {
                line++;
            }
            if (lines.length > line) {
                street = lines[line++].trim();
            }
            // Lines before the post code line are taken as city, each replacing the last, so when
            // the post code line has no text after the number, the line above it remains the city.
            for (; line < lines.length; ++line) {
                Matcher matcher = plzPattern.matcher(lines[line]);
                if (matcher.find()) {
                    postCode = matcher.group(1);
                    String cityPart = matcher.group(2).trim();
                    city = TextUtils.isEmpty(cityPart) ? city : cityPart;
                    line++;
                    break;
                }
                city = lines[line];
            }
            for (; line < lines.length; ++line) {
                // Every remaining line is read in turn, and the last one read wins.
                country = lines[line].trim();
            }
        }
    }
}
