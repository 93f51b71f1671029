package ru.torteza.hdw.dev.cvd.machine;

import ru.torteza.hdw.dev.cvd.CardType;

/**
 * One dispenser of the machine's YAML file: its driver type (else the machine's), port, card type,
 * outside barcode scanner and, for the emulator, its script.
 */
public class DispenserConfig {

    private String type;
    private String port;
    private CardType cardType;
    private BarcodeConfig barcode;
    private EmulatorConfig emulator;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public CardType getCardType() {
        return cardType;
    }

    public void setCardType(CardType cardType) {
        this.cardType = cardType;
    }

    public BarcodeConfig getBarcode() {
        return barcode;
    }

    public void setBarcode(BarcodeConfig barcode) {
        this.barcode = barcode;
    }

    public EmulatorConfig getEmulator() {
        return emulator;
    }

    public void setEmulator(EmulatorConfig emulator) {
        this.emulator = emulator;
    }

    @Override
    public String toString() {
        return "DispenserConfig{type='" + type + "', port='" + port + "', cardType=" + cardType + ", barcode=" + barcode + '}';
    }
}
