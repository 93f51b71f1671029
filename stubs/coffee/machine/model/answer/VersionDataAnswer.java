package coffee.machine.model.answer;

/*
 * Stand-in for the coffee machine vendor library (the machine and its library are not here).
 * Versions and serial number of the machine.
 */
public class VersionDataAnswer extends Answer {

    private final String softwareVersion;
    private final String serialNumber;
    private final String firmware;

    public VersionDataAnswer(String softwareVersion, String serialNumber, String firmware) {
        super(0);
        this.softwareVersion = softwareVersion;
        this.serialNumber = serialNumber;
        this.firmware = firmware;
    }

    public String getSoftwareVersion() {
        return softwareVersion;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getFirmware() {
        return firmware;
    }
}
