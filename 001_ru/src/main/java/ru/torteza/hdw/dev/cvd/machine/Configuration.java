package ru.torteza.hdw.dev.cvd.machine;

import java.util.List;

import ru.torteza.hdw.CreatingException;
import ru.torteza.hdw.dev.cvd.Capacity;
import ru.torteza.hdw.dev.cvd.Dispensing;

/**
 * The card dispenser machine's YAML file: the default driver type, the box capacities and the
 * dispensing timings of all dispensers, and the dispensers.
 */
public class Configuration {

    private String type;
    private Capacity capacity;
    private Dispensing dispensing;
    private List<DispenserConfig> devices;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Capacity getCapacity() {
        return capacity;
    }

    public void setCapacity(Capacity capacity) {
        this.capacity = capacity;
    }

    public Dispensing getDispensing() {
        return dispensing;
    }

    public void setDispensing(Dispensing dispensing) {
        this.dispensing = dispensing;
    }

    public List<DispenserConfig> getDevices() {
        return devices;
    }

    public void setDevices(List<DispenserConfig> devices) {
        this.devices = devices;
    }

    /**
     * Every dispenser needs a driver type (its own or the machine's), a card type, and capacity and
     * dispensing must be given.
     */
    public void validate() throws CreatingException {
        if (devices == null || devices.isEmpty()) throw new CreatingException("No devices");
        if (capacity == null) throw new CreatingException("No capacity");
        if (dispensing == null) throw new CreatingException("No dispensing");
        for (DispenserConfig device : devices) {
            if ((device.getType() == null || device.getType().isBlank()) && (type == null || type.isBlank())) {
                throw new CreatingException("No type for " + device);
            }
            if (device.getCardType() == null) throw new CreatingException("No card type for " + device);
        }
    }

    @Override
    public String toString() {
        return "Configuration{type='" + type + "', capacity=" + capacity + ", dispensing=" + dispensing + ", devices=" + devices + '}';
    }
}
