package coffee.machine.model;

import coffee.machine.model.answer.VersionDataAnswer;

/*
 * Stand-in for the coffee machine vendor library (the machine and its library are not here).
 * Versions and serial number of the machine.
 */
public class VersionData {

    private final String softwareVersion;
    private final String serialNumber;
    private final String firmware;

    public VersionData(VersionDataAnswer answer) {
        this.softwareVersion = answer.getSoftwareVersion();
        this.serialNumber = answer.getSerialNumber();
        this.firmware = answer.getFirmware();
    }

    public String getSoftwareVersion() {
        return softwareVersion;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getFirmwareCoffeMachinne() {
        return firmware;
    }

    @Override
    public String toString() {
        return softwareVersion + "/" + firmware + " #" + serialNumber;
    }
}
