/*
 * Parses a device version string into product, cassette capacity, bill path width and
 * communication interface. The constructor keeps the raw string and runs parse once on an
 * upper-cased copy, so lower-case input is read the same way. If the pattern finds no match,
 * product and comInterface stay null and both sizes stay 0. Only product and the raw string have
 * public getters; toString prints every field.
 */
package ru.torteza.hardware.bvr.ebds;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class EbdsVersion {

    public enum Product {
        SC, SC_ADVANCE, UNKNOWN
    }

    public enum Interface {
        RS_485, OI_WHITH_NETPLEX_HARNESS, OI_WHITH_EBDS_HARNESS, RS_232, RS_USB, UNKNOWN
    }

    private final String version;
    private Product product;
    private int cassetteSize;
    private int billPathWidth;
    private Interface comInterface;

    public EbdsVersion(String version) {
        this.version = version;
        // Calling toUpperCase on a null version throws NullPointerException before any parsing.
        this.parse(version.toUpperCase());
    }

    /**
     * SC - SC EBDS
     * SCN - SC advance
     * SC(|M|L|XL) - cassette size
     * next two digits - width of bill path
     * second optional digit after them - communication interface
     */
    private void parse(String version) {
        // Because find is used, the code can sit anywhere in the string. Example: "SCN6617" gives
        // SCN, an empty cassette group, "66", then "1" and "7" in the two optional digit groups.
        Pattern pattern = Pattern.compile("(SCN|SC)(|M|L|XL)(\\d{2})(\\d{1})?(\\d{1})?(\\w*)?");
        Matcher matcher = pattern.matcher(version);
        if (matcher.find()) {
            /* product */
            String productName = matcher.group(1);
            // The SCN alternative is tried before SC, so "SCN" is never split into SC plus a
            // leftover N.
            if ("SC".equals(productName)) {
                product = Product.SC;
            } else if ("SCN".equals(productName)) {
                product = Product.SC_ADVANCE;
            } else {
                product = Product.UNKNOWN;
            }
            /* Cassette size */
            String cassetteDesignation = matcher.group(2);

            // The empty alternative is listed first and gets used only when no M, L or XL follows
            // the product code. A matched empty group returns "", which here means a capacity of
            // 600.
            if ("".equals(cassetteDesignation)) {
                cassetteSize = 600;
            } else if ("M".equals(cassetteDesignation)) {
                cassetteSize = 900;
            } else if ("L".equals(cassetteDesignation)) {
                cassetteSize = 1200;
            } else if ("XL".equals(cassetteDesignation)) {
                cassetteSize = 2000;
            } else { /* unknown */
                cassetteSize = 0;
            }

            /* Bill path width */
            String billPathWidthDesignation = matcher.group(3);
            // A failed parse keeps 0 as the width.
            if (!billPathWidthDesignation.isEmpty()) {
                try {
                    billPathWidth = Integer.parseInt(billPathWidthDesignation);
                } catch (NumberFormatException e) {
                    billPathWidth = 0;
                }
            }

            /* com interface */
            String com = matcher.group(5);
            // The interface comes from the second optional digit, group 5, not group 4. For
            // "SCN6617" it is "7", giving RS_232; when the digit is absent or unlisted, the result
            // is UNKNOWN.
            if ("1".equals(com)) {
                comInterface = Interface.RS_485;
            } else if ("2".equals(com)) {
                comInterface = Interface.OI_WHITH_NETPLEX_HARNESS;
            } else if ("4".equals(com)) {
                comInterface = Interface.OI_WHITH_EBDS_HARNESS;
            } else if ("7".equals(com)) {
                comInterface = Interface.RS_232;
            } else if ("8".equals(com)) {
                comInterface = Interface.RS_USB;
            } else {
                comInterface = Interface.UNKNOWN;
            }
        }
    }


    public final Product getProduct() {
        return product;
    }


    private Interface getComInterface() {
        return comInterface;
    }


    private int getCassetteSize() {
        return cassetteSize;
    }


    private int getBillPathWidth() {
        return billPathWidth;
    }


    public final String getVersion() {
        return version;
    }

    @Override
    public final String toString() {
        return "EdbsVersion{" +
                "version=" + version +
                ", product=" + product +
                ", cassetteSize=" + cassetteSize +
                ", billPathWidth=" + billPathWidth +
                ", comInterface=" + comInterface +
                '}';
    }
}
