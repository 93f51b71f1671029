/*
 * Holds the manufacturer and model parsed from a device ID reply; either of them may be null.
 */
package ru.torteza.hardware.pos.ttp2000;

public final class ZebraDeviceId {
    private final String manufacturer;
    private final String model;

    public ZebraDeviceId(String manufacturer, String model) {
        this.manufacturer = manufacturer;
        this.model = model;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getModel() {
        return model;
    }

    public boolean isTtp20x0() {
        // A model of "TTP 2030" passes; null or "DA-360" fails.
        return model != null && model.contains("TTP") && model.contains("20");
    }

    @Override
    public String toString() {
        return "ZebraDeviceId{" +
                "manufacturer='" + manufacturer + '\'' +
                ", model='" + model + '\'' +
                '}';
    }
}
