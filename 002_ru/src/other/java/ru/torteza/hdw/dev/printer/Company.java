/*
 * Company record whose constructor requires a non-null, non-empty tax id, name, address and phone
 * list. Checks run in that order, so the first missing value decides the exception message; the
 * phone list kept is the same instance that was passed in.
 */
package ru.torteza.hdw.dev.printer;

import java.util.List;

public class Company {
    private final String taxId;
    private final String name;
    private final String address;
    private final List<String> phones;

    public Company(String taxId, String name, String address, List<String> phones) {
        if (taxId==null || taxId.isEmpty()){
            throw new IllegalArgumentException("TaxId should be specify");
        }
        if (name==null || name.isEmpty()){
            throw new IllegalArgumentException("Name should be specify");
        }
        if (address==null || address.isEmpty()){
            throw new IllegalArgumentException("Address should be specify");
        }
        // An empty list fails the same as null; the phone strings themselves are not checked.
        if (phones==null || phones.isEmpty()){
            throw new IllegalArgumentException("Phones should be specify");
        }
        this.taxId = taxId;
        this.name = name;
        this.address = address;
        this.phones = phones;
    }

    public String getTaxId() {
        return taxId;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public List<String> getPhones() {
        return phones;
    }

    @Override
    public String toString() {
        return "Company{" +
                "taxId='" + taxId + '\'' +
                ", name='" + name + '\'' +
                ", address='" + address + '\'' +
                ", phones=" + phones +
                '}';
    }
}
