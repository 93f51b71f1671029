/*
 * Holds the three numeric parts of the device software version, filled through setters and read
 * only through toString, since the getters are private.
 */
package ru.torteza.hardware.device.print.kkm.atol;

/**
 * Версия ПО ККМ.
 */
public final class AtolVersion {
    /** Версия. */
    private int version;
    /** Подверсия. */
    private int subVersion;
    /** Билд. */
    private int build;

    private int getBuild() {
        return build;
    }

    public void setBuild(int build) {
        this.build = build;
    }

    private int getSubVersion() {
        return subVersion;
    }

    public void setSubVersion(int subVersion) {
        this.subVersion = subVersion;
    }

    private int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    /**
     * Joins the parts with dots; for example, version 3, subVersion 1 and build 20 give 3.1.20.
     */
    @Override
    public String toString() {
        return version + "." + subVersion + "." + build;
    }
}
