/*
 * A read-only set of address and contact strings for one visitor, exposed only through getters.
 */
package com.misalia.messefrankfurt.model;

/**
 * The visitor data the server returns for a scanned ticket, read by Gson.
 */
public class TicketContact {
    /**
     * There are no setters or constructor arguments, so these fields are filled only by Gson
     * matching JSON names to field names; a field missing from the response stays null, and
     * callers must allow for that.
     */
    private String salutation;
    private String firstName;
    private String lastName;
    private String company;
    private String street;
    private String zip;
    private String city;
    private String country;
    private String email;
    private String phone;

    public String getSalutation() {
        return salutation;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getCompany() {
        return company;
    }

    public String getStreet() {
        return street;
    }

    public String getZip() {
        return zip;
    }

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }
}
