/*
 * Parses a device model string into product, cassette size, bill path width and communication
 * interface. The constructor upper-cases the input and matches the pattern with find, so the model
 * may appear anywhere in the string. When nothing matches, product and comInterface stay null and
 * both ints stay 0. getVersion always returns the text as given, not upper-cased.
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

    public EbdsVersion(String version) {
        this.version = version;
        parse(version.toUpperCase());
    }

    private void parse(String version) {
        // Group 1 is the product prefix, group 2 a cassette code that may be empty, group 3 two
        // width digits, groups 4 and 5 optional single digits, and group 6 any trailing word
        // characters. "SCN" is listed before "SC", so it is tried first. Example: "SCXL8307" gives
        // SC, 2000, 83 and interface digit 7, RS_232.
        Pattern pattern = Pattern.compile("(SCN|SC)(|M|L|XL)(\\d{2})(\\d{1})?(\\d{1})?(\\w*)?");
        Matcher matcher = pattern.matcher(version);
        if (matcher.find()) {
            {
                String productCode = matcher.group(1);
                if ("SC".equals(productCode)) {
                    product = Product.SC;
                } else if ("SCN".equals(productCode)) {
                    product = Product.SC_ADVANCE;
                } else {
                    product = Product.UNKNOWN;
                }
            }
            {
                String cassetteCode = matcher.group(2);
                // No cassette letter after the prefix means the 600 size.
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

            }
            {
                String billPathWidthCode = matcher.group(3);
                if (!billPathWidthCode.isEmpty()) {
                    try {
                        billPathWidth = Integer.parseInt(billPathWidthCode);
                    } catch (NumberFormatException ex) {
                        billPathWidth = 0;
                    }
                }
            }
            {
                // The interface comes from the second optional digit, group 5. With one digit
                // after the width, as in "SC831", that digit lands in group 4, group 5 is null,
                // and the interface is UNKNOWN.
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
    }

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
        return "EdbsVersion{" + "version=" + version + ", product=" + product + ", cassetteSize=" + cassetteSize + ", billPathWidth=" + billPathWidth + ", comInterface=" + comInterface + '}';
    }
}
