/*
 * Holds the identity the device reports: protocol version, device type, model number, mode,
 * version string and name. AtolPrinter reads the model to choose a line width, and AtolZReports
 * reads it to choose between buffered and paper Z-reports.
 */
package ru.torteza.hardware.device.print.kkm.atol;

public final class AtolType {
    private static int MODE_0 = 0x00;
    private static int MODE_1 = 0x01;
    private static int MODE_2 = 0x02;
    private static int MODE_3 = 0x03;
    private static int MODE_4 = 0x04;
    private static int MODE_5 = 0x05;
    private static int MODE_6 = 0x06;
    private static int MODE_7 = 0x07;
    /**
     * Each hexadecimal id equals the decimal number in its name; for example, 0x25 is 37 and 0x2d
     * is 45. The other classes compare getModel against these values, written in decimal or in
     * hex.
     */
    private static int MODEL_37 = 0x25;
    private static int MODEL_38 = 0x26;
    private static int MODEL_39 = 0x27;
    private static int MODEL_41 = 0x29;
    private static int MODEL_45 = 0x2d;
    private static int MODEL_46 = 0x2e;
    private static int MODEL_76 = 0x4c;
    /** Версия протокола. */
    private int proto;
    /** Тип устройства. */
    private int type;
    /** Модель. */
    private int model;
    /** Режим. */
    private int mode;
    /** Версия. */
    private String version;
    /** Название. */
    private String name;

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * A plain int, so 0x26 and 38 denote the same model wherever it is compared.
     */
    public int getModel() {
        return model;
    }

    public void setModel(int model) {
        this.model = model;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getProto() {
        return proto;
    }

    public void setProto(int proto) {
        this.proto = proto;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Leaves out the version string.
     */
    @Override
    public String toString() {
        return "AtolType["
                + "proto=" + proto
                + ",type=" + type
                + ",model=" + model
                + ",mode=" + mode
                + ",name=" + name
                + "]";
    }
}
