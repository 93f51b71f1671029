/*
 * Parses an upper-cased model string with a regular expression and derives a product type, a
 * cassette capacity, a two-digit width and an interface from the matched groups. Parsing happens
 * once in the constructor, and the getters only return its results. When nothing matches, product
 * and interface stay null and both numbers stay 0. The driver treats a cassette size of 0 as
 * unknown.
 */
package ru.torteza.hardware.bvr.ebds;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EbdsVersion {
    private final String version;
    private Product product;
    private int cassetteSize;
    private int billPathWidth;
    private Interface comInterface;

    public enum Product {
        SC,
        SC_ADVANCE,
        UNKNOWN;
    }

    public enum Interface {
        RS_485,
        OI_WHITH_NETPLEX_HARNESS,
        OI_WHITH_EBDS_HARNESS,
        RS_232,
        RS_USB,
        UNKNOWN
    }

    /**
     * The string is stored as given, but parsing works on an upper-case copy so lower-case input
     * still matches; a null argument throws from toUpperCase.
     */
    public EbdsVersion(String version) {
        this.version = version;
        parse(version.toUpperCase());
    }

    private void parse(String version) {
        // The groups are a prefix, an optional size letter, two digits, one digit, one digit and a
        // trailing word; find lets the match start anywhere. Example SCNL6627R: groups SCN, L, 66,
        // 2, 7, R give SC_ADVANCE, 1200, 66 and RS_232.
        Pattern pattern = Pattern.compile("(SCN|SC)(|M|L|XL)(\\d{2})(\\d{1})(\\d{1})(\\w*)");
        Matcher matcher = pattern.matcher(version);
        if (matcher.find()) {
            String productCode = matcher.group(1);
            if ("SC".equals(productCode)) {
                product = Product.SC;
            } else if ("SCN".equals(productCode)) {
                product = Product.SC_ADVANCE;
            } else {
                product = Product.UNKNOWN;
            }
            // An empty size group maps to 600, and M, L and XL map to 900, 1200 and 2000.
            String cassetteCode = matcher.group(2);
            if ("".equals(cassetteCode)) {
                cassetteSize = 600;
            } else if ("M".equals(cassetteCode)) {
                cassetteSize = 900;
            } else if ("L".equals(cassetteCode)) {
                cassetteSize = 1200;
            } else if ("XL".equals(cassetteCode)) {
                cassetteSize = 2000;
            } else {
                cassetteSize = 0;
            }
            // The group always holds exactly two digits, so the width lies between 0 and 99.
            String billPathWidthCode = matcher.group(3);
            if (!billPathWidthCode.isEmpty()) {
                try {
                    billPathWidth = Integer.parseInt(billPathWidthCode);
                } catch (NumberFormatException ex) {
                    billPathWidth = 0;
                }
            }
            // The fifth group selects the interface; digits other than 1, 2, 4, 7 and 8 give
            // UNKNOWN.
            String comInterfaceCode = matcher.group(5);
            if ("1".equals(comInterfaceCode)) {
                comInterface = Interface.RS_485;
            } else if ("2".equals(comInterfaceCode)) {
                comInterface = Interface.OI_WHITH_NETPLEX_HARNESS;
            } else if ("4".equals(comInterfaceCode)) {
                comInterface = Interface.OI_WHITH_EBDS_HARNESS;
            } else if ("7".equals(comInterfaceCode)) {
                comInterface = Interface.RS_232;
            } else if ("8".equals(comInterfaceCode)) {
                comInterface = Interface.RS_USB;
            } else {
                comInterface = Interface.UNKNOWN;
            }
        }
    }

    public Product getProduct() {
        return product;
    }

    public Interface getComInterface() {
        return comInterface;
    }

    public int getCassetteSize() {
        return cassetteSize;
    }

    public int getBillPathWidth() {
        return billPathWidth;
    }

    public String getVersion() {
        return version;
    }

    @Override
    public String toString() {
        return "EdbsVersion{" +
                "version=" + version +
                ", product=" + product +
                ", cassetteSize=" + cassetteSize +
                ", billPathWidth=" + billPathWidth +
                ", comInterface=" + comInterface +
                '}';
    }
}
