/*
 * Holds a three-part version and prints it as major.minor.build. setMajor stores into field minor
 * and setMinor into subVersion, so setMajor(1), setMinor(2) and setBuild(3) print "1.2.3".
 */
package ru.torteza.hardware.device.print.kkm.treasurer;

public final class TreasurerVersion {
    private int build;
    private int subVersion;
    private int minor;

    private int getBuild() {
        return build;
    }

    public void setBuild(int build) {
        this.build = build;
    }

    private int getMinor() {
        return subVersion;
    }

    public void setMinor(int subVersion) {
        this.subVersion = subVersion;
    }

    private int getMajor() {
        return minor;
    }

    public void setMajor(int version) {
        this.minor = version;
    }

    @Override
    public String toString() {
        return minor + "." + subVersion + "." + build;
    }
}
