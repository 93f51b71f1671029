/*
 * Holds the device name and the software and hardware version strings as plain values with no
 * checks; toString prints all three and shows null for any that are unset.
 */
package ru.torteza.hardware.device.print.kkm.comepay;

public final class ComepayType {
	private String deviceName;
	private String softwareVersion;
	private String hardwareVersion;

	public final String getDeviceName() {
		return deviceName;
	}

	public final void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public final String getHardwareVersion() {
		return hardwareVersion;
	}

	public final void setHardwareVersion(String hardwareVersion) {
		this.hardwareVersion = hardwareVersion;
	}

	public final String getSoftwareVersion() {
		return softwareVersion;
	}

	public final void setSoftwareVersion(String softwareVersion) {
		this.softwareVersion = softwareVersion;
	}

	@Override
	public final String toString() {
		return "ComepayType{" +
				"deviceName=" + deviceName +
				", softwareVersion=" + softwareVersion +
				", hardwareVersion=" + hardwareVersion +
				'}';
	}
}
