/*
 * Mutable holder for device identification that the driver's readKkmType returns inside a
 * TreasurerResult. It carries protocol, type, model, mode, version and name, each set and read
 * through plain accessors.
 */
package ru.torteza.hardware.device.print.kkm.treasurer;

public final class TreasurerType {

    private static int CODE_0 = 0;
    private static int CODE_1 = 1;
    private static int CODE_2 = 2;
    private static int CODE_3 = 3;
    private static int CODE_4 = 4;
    private static int CODE_5 = 5;
    private static int CODE_6 = 6;
    private static int CODE_7 = 7;
    private static int CODE_37 = 37;
    private static int CODE_38 = 38;
    private static int CODE_39 = 39;
    private static int CODE_41 = 41;
    private static int CODE_45 = 45;
    private static int CODE_46 = 46;
    private static int CODE_76 = 76;

    /**
     * Values are stored exactly as given; no setter checks a range.
     */
    private int protocol;
    private int type;
    private int model;
    private int mode;
    private String version;
    private String name;

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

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

    public int getProtocol() {
        return protocol;
    }

    public void setProtocol(int ptoto) {
        this.protocol = ptoto;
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
     * Leaves out version, so two objects that differ only in version print the same. There is no
     * equals override, so instances compare by identity.
     */
    @Override
    public String toString() {
        return "TreasurerType[" +
                "proto=" + protocol +
                ",type=" + type +
                ",model=" + model +
                ",mode=" + mode +
                ",name=" + name +
                "]";
    }

}
