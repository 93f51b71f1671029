/*
 * Mutable bean holding four long values: a checksum, a version, and a minimum and maximum version.
 * All start at zero, and the setters store what they are given without checking them against each
 * other. toString prints all four for logging.
 */
package ru.torteza.module.input.mobile;

public final class DefectorsVersion {

    private long crc;
    private long version;
    private long minVersion;
    private long maxVersion;

    public final long getCrc() {
        return crc;
    }

    public final void setCrc(long crc) {
        this.crc = crc;
    }

    public final long getVersion() {
        return version;
    }

    public final void setVersion(long version) {
        this.version = version;
    }

    public final long getMinVersion() {
        return minVersion;
    }

    public final void setMinVersion(long val) {
        minVersion = val;
    }

    public final long getMaxVersion() {
        return maxVersion;
    }

    public final void setMaxVersion(long val) {
        maxVersion = val;
    }

    @Override
    public final String toString() {
        return "DefectorsVersion{" + "crc=" + crc + ", version=" + version + ", minVersion=" + minVersion + ", maxVersion=" + maxVersion + '}';
    }
}
