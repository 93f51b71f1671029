/*
 * Immutable company details: tax id, name, address and phones. Each one must be non-null and
 * non-empty when the object is built, and toString renders all four for logs.
 */
package ru.torteza.hdw.dev.printer;

import java.util.List;

/**
 * Реквизиты компании
 */
public final class Company {
    private final String taxId;
    private final String name;
    private final String address;
    private final List<String> phones;

    /**
     * The checks follow field order, so the first missing value decides the exception message. An
     * empty string or an empty phone list fails the same way as null. The phone list is kept as
     * the reference that was passed in.
     */
    private Company(String taxId, String name, String address, List<String> phones) {
        if (taxId == null || taxId.isEmpty())
            throw new IllegalArgumentException("TaxId should be specify");
        if (name == null || name.isEmpty())
            throw new IllegalArgumentException("Name should be specify");
        if (address == null || address.isEmpty())
            throw new IllegalArgumentException("Address should be specify");
        if (phones == null || phones.isEmpty())
            throw new IllegalArgumentException("Phones should be specify");
        this.taxId = taxId;
        this.name = name;
        this.address = address;
        this.phones = phones;
    }

    private String getTaxId() {
        return taxId;
    }

    private String getName() {
        return name;
    }

    private String getAddress() {
        return address;
    }

    private List<String> getPhones() {
        return phones;
    }

    @Override
    public final String toString() {
        final StringBuilder sb = new StringBuilder("Company{");
        sb.append("taxId='").append(taxId).append('\'');
        sb.append(", name='").append(name).append('\'');
        sb.append(", address='").append(address).append('\'');
        sb.append(", phones=").append(phones);
        sb.append('}');
        return sb.toString();
    }
}
