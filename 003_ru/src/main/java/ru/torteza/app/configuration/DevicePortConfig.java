/*
 * Describes a port assigned to a named device, with vendor, product and serial number filled in
 * later by setters. The constructor requires the name and the port; vendor and product read 0 and
 * the serial number reads null until they are set.
 */
package ru.torteza.app.configuration;

import ru.torteza.io.Port;

public final class DevicePortConfig<T extends Port> {
	private String name;
	private T port;
	private int vendor, product;
	private String serialNo;

	public DevicePortConfig(String name, T port) {
		if (name == null) {
			throw new IllegalArgumentException("Не указан код устройства");
		}
		if (port == null) {
			throw new IllegalArgumentException("Не указан порт");
		}
		this.name = name;
		this.port = port;
	}

	public final String getName() {
		return this.name;
	}

	public final T getPort() {
		return this.port;
	}

	public final int getVendor() {
		return this.vendor;
	}

	public final void setVendor(int vendor) {
		this.vendor = vendor;
	}

	public final int getProduct() {
		return this.product;
	}

	public final void setProduct(int product) {
		this.product = product;
	}

	public final String getSerialNo() {
		return this.serialNo;
	}

	public final void setSerialNo(String serialNo) {
		this.serialNo = serialNo;
	}
}
