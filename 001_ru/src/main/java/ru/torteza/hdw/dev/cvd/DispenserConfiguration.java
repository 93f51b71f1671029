/*
 * Holds what is needed to build a dispenser driver: the type that CardDispenserRegistry matches to
 * a factory, the port, the dispenser number, card type, box capacities, dispensing rules, an
 * optional barcode scanner, a validation pattern and emulator settings. fromOptions builds one
 * from kiosk options and fills the rest with defaults. toDeviceId turns the type and number into a
 * device id of class 15, the same class DispenserMachine uses in its box ids.
 */
package ru.torteza.hdw.dev.cvd;

import ru.torteza.hdw.DeviceId;
import ru.torteza.hdw.dev.barcode.BarcodeEventSource;
import ru.torteza.hdw.dev.cvd.machine.EmulatorConfig;

public class DispenserConfiguration {

    private final String type;
    private final String port;
    private final int number;
    private final CardType cardType;

    private final Capacity capacity;
    private final Dispensing dispensing;
    private final BarcodeEventSource barcodeScanner;
    private final String validateRegex;
    private final EmulatorConfig emulatorConfig;

    public DispenserConfiguration(String type, String port, int number, CardType cardType, Capacity capacity, Dispensing dispensing, BarcodeEventSource barcodeScanner, String validateRegex, EmulatorConfig emulatorConfig) {
        this.type = type;
        this.port = port;
        this.number = number;
        this.cardType = cardType;
        this.capacity = capacity;
        this.dispensing = dispensing;
        this.barcodeScanner = barcodeScanner;
        this.validateRegex = validateRegex;
        this.emulatorConfig = emulatorConfig;
    }

    public String getType() {
        return type;
    }

    public String getPort() {
        return port;
    }

    public int getNumber() {
        return number;
    }

    public Capacity getCapacity() {
        return capacity;
    }

    public CardType getCardType() {
        return cardType;
    }

    public Dispensing getDispensing() {
        return dispensing;
    }

    public BarcodeEventSource getBarcodeScanner() {
        return barcodeScanner;
    }

    public String getValidateRegex() {
        return validateRegex;
    }

    public DeviceId toDeviceId() {
        // The number is cast to short, so numbers above 32767 wrap around: 40000 becomes -25536.
        return new DeviceId((short) 15, type, (short) number);
    }

    /**
     * The configuration of a dispenser that the kiosk's hardware lookup creates from a port and
     * its options: no card type name, no scanner; a card not taken within the reject timeout is
     * captured into the reject box.
     */
    public static DispenserConfiguration fromOptions(String type, String port, CvdOptions options) {
        // Both box capacities come straight from the options, and the reject timeout becomes the
        // time the user has to take the card before the capture action applies.
        Capacity capacity = new Capacity();
        capacity.setMain(options.getMainBoxCapacity());
        capacity.setReject(options.getRejectBoxCapacity());
        Dispensing dispensing = new Dispensing();
        dispensing.setUserExtractDurationSec(options.getRejectTimeout());
        dispensing.setTimeoutAction(Dispensing.TimeoutAction.Capture);
        // Number 0, a default CardType, and null scanner, validation pattern and emulator config;
        // toString also leaves the emulator config out.
        return new DispenserConfiguration(type, port, 0, new CardType(), capacity, dispensing, null, null, null);
    }

    public EmulatorConfig getEmulatorConfig() {
        return emulatorConfig;
    }

    @Override
    public String toString() {
        return "DispenserConfiguration{" +
                "type='" + type + '\'' +
                ", port='" + port + '\'' +
                ", number=" + number +
                ", cardType=" + cardType +
                ", capacity=" + capacity +
                ", dispensing=" + dispensing +
                ", barcodeScanner=" + barcodeScanner +
                ", validateRegex='" + validateRegex + '\'' +
                '}';
    }
}
