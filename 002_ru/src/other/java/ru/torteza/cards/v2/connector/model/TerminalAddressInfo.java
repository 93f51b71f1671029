/*
 * Immutable address details of a terminal location: point name, postal index, region, city and
 * street address, all plain strings stored without validation.
 */
package ru.torteza.cards.v2.connector.model;

public class TerminalAddressInfo {
    private final String pointName;
    private final String postIndex;
    private final String region;
    private final String city;
    private final String address;

    /**
     * Argument order differs from field order, with pointName taken last. Because all five
     * arguments are strings, the compiler cannot catch a swapped argument.
     */
    public TerminalAddressInfo(String postIndex, String region,
                               String city, String address, String pointName) {
        this.postIndex = postIndex;
        this.region = region;
        this.city = city;
        this.address = address;
        this.pointName = pointName;
    }

    public String getPostIndex() {
        return postIndex;
    }

    public String getRegion() {
        return region;
    }

    public String getCity() {
        return city;
    }

    public String getAddress() {
        return address;
    }

    public String getPointName() {
        return pointName;
    }

    /**
     * pointName is not printed.
     */
    @Override
    public String toString() {
        return "TerminalAddressInfo{" +
                " postIndex=" + postIndex +
                ", region=" + region +
                ", city=" + city +
                ", address=" + address +
                '}';
    }
}
