/*
 * Loads params.properties from the resources folder under the application home once, into a single
 * shared instance, and turns its hardware.allowed and hardware.notallowed entries into device type
 * lists that isAllowed checks for every query.
 */
package ru.torteza.hardware.scan;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import ru.torteza.hardware.device.DeviceType;
import ru.torteza.system.util.PathUtils;

public final class ConfigDeviceFilter implements DeviceFilter {
	private static final ConfigDeviceFilter INSTANCE = new ConfigDeviceFilter();

	public static ConfigDeviceFilter getInstance() {
		return INSTANCE;
	}

	private final List<DeviceType> allowedTypes;
	private final List<DeviceType> notAllowedTypes;
	private Properties properties;

	private ConfigDeviceFilter() {
		this.properties = new Properties();
		try (InputStreamReader isr = new InputStreamReader(new FileInputStream(PathUtils.getAppHome() + File.separator + "resources"
				+ File.separator + "params.properties"), "utf-8")) {
			this.properties.load(isr);
		} catch (Throwable t) {
			// a missing or unreadable file leaves the filter without restrictions
		}
		// Runs after the load above, because both lists are read from the properties; a failed
		// load leaves both lists null.
		allowedTypes = parseDeviceList("hardware.allowed");
		notAllowedTypes = parseDeviceList("hardware.notallowed");
	}

	@Override
	public final boolean isAllowed(DeviceType type) {
		if (type == null) {
			return false;
		}
		// The deny list is checked first, so a type named in both lists is rejected.
		if ((notAllowedTypes != null) && notAllowedTypes.contains(type)) {
			return false;
		}
		// A null or empty allow list means every type not denied is accepted.
		if ((allowedTypes != null) && (!allowedTypes.isEmpty())) {
			if (allowedTypes.contains(type)) {
				return true;
			} else {
				return false;
			}
		}
		return true;
	}

	private List<DeviceType> parseDeviceList(String key) {
		List<DeviceType> result = null;
		String value;
		if (((value = properties.getProperty(key)) != null) && (!value.isEmpty())) {
			result = new LinkedList<DeviceType>();
			// Splits on a comma, a semicolon or a single space, so a value like "A, B" gives an
			// empty piece that valueOf rejects and the loop skips; names must match enum constants
			// exactly, including case.
			for (String name : value.split(",|;| ")) {
				try {
					result.add(DeviceType.valueOf(name));
				} catch (Exception ex) {
					// unknown type names are skipped
				}
			}
		}
		return result;
	}
}
