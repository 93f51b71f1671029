package coffee.machine.model.answer;

/**
 * Stand-in for the coffee machine vendor API: the machine's serial number and versions.
 */
public class VersionDataAnswer extends Answer {
    private final String serialNumber;
    private final String firmwareCoffeMachinne;
    private final String softwareVersion;

    public VersionDataAnswer(int blockCode, String serialNumber, String firmwareCoffeMachinne, String softwareVersion) {
        super(blockCode);
        this.serialNumber = serialNumber;
        this.firmwareCoffeMachinne = firmwareCoffeMachinne;
        this.softwareVersion = softwareVersion;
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
}
