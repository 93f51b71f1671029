package coffee.machine.model;

import coffee.machine.model.answer.VersionDataAnswer;

/**
 * Stand-in for the coffee machine vendor API: the machine's serial number and versions.
 */
public class VersionData {
    private final String serialNumber;
    private final String firmwareCoffeMachinne;
    private final String softwareVersion;

    public VersionData(VersionDataAnswer answer) {
        this.serialNumber = answer.getSerialNumber();
        this.firmwareCoffeMachinne = answer.getFirmwareCoffeMachinne();
        this.softwareVersion = answer.getSoftwareVersion();
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getFirmwareCoffeMachinne() {
        return firmwareCoffeMachinne;
    }

    public String getSoftwareVersion() {
        return softwareVersion;
    }

    @Override
    public String toString() {
        return "VersionData{serialNumber=" + serialNumber + ", firmware=" + firmwareCoffeMachinne
                + ", software=" + softwareVersion + '}';
    }
}
