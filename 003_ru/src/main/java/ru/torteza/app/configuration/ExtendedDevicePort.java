/*
 * A DevicePort that also carries a model code and contact and contactless flags, each of which may
 * be null. These values are mirrored into a Properties set that is built once, in the constructor.
 */
package ru.torteza.app.configuration;

import java.util.Properties;

import ru.torteza.hardware.device.DeviceType;
import ru.torteza.io.Port;

public final class ExtendedDevicePort<T extends Port>
        extends DevicePort<T> {
    private final String modelCode;
    private final Boolean contact;
    private final Boolean contactless;
    private final Properties properties;

    public ExtendedDevicePort(DeviceType deviceType, T port, String modelCode, Boolean contact, Boolean contactless) {
        super(deviceType, port);
        this.modelCode = modelCode;
        this.contact = contact;
        this.contactless = contactless;
        this.properties = new Properties();
        // super has already rejected a null type. The other keys are added only when non-null, so
        // contact=true with the rest null gives just type and contact="true".
        this.properties.setProperty("type", getDeviceType().getName());
        if (modelCode != null) {
            this.properties.setProperty("model", modelCode);
        }
        if (contact != null) {
            this.properties.setProperty("contact", contact.toString());
        }
        if (contactless != null) {
            this.properties.setProperty("contactless", contactless.toString());
        }
    }

    private String getModelCode() {
        return this.modelCode;
    }

    private Boolean getContact() {
        return this.contact;
    }

    private Boolean getContactless() {
        return this.contactless;
    }

    private Properties getProperties() {
        return this.properties;
    }
}
