/*
 * Mutable holder for seven values describing a device: type, subtype, proto, subproto, model, lang
 * and name, each with a public setter. Every value except lang also has a public getter; the
 * getter for lang is private, so outside the class lang shows only through toString.
 */
package ru.torteza.hardware.proto.shtihm;

public final class ShtrihInfo {
    /**
     * Each constant holds the hexadecimal value beside it, and several names share a value:
     * CODE_0B, CODE_0C and CODE_0D are all 0, CODE_1B and CODE_1C are 1, and CODE_2B to CODE_5B
     * equal 2 to 5. They are static but not final, so code in the class could reassign them.
     */
    private static int CODE_0 = 0x00;
    private static int CODE_1 = 0x01;
    private static int CODE_2 = 0x02;
    private static int CODE_3 = 0x03;
    private static int CODE_4 = 0x04;
    private static int CODE_5 = 0x05;
    private static int CODE_0B = 0x00;
    private static int CODE_0C = 0x00;
    private static int CODE_1B = 0x01;
    private static int CODE_0D = 0x00;
    private static int CODE_1C = 0x01;
    private static int CODE_2B = 0x02;
    private static int CODE_3B = 0x03;
    private static int CODE_4B = 0x04;
    private static int CODE_5B = 0x05;
    private static int CODE_6 = 0x06;
    private static int CODE_7 = 0x07;
    private static int CODE_8 = 0x08;
    private static int CODE_9 = 0x09;
    private static int CODE_10 = 0x0a;
    private static int CODE_11 = 0x0b;
    private static int CODE_12 = 0x0c;
    private static int CODE_14 = 0x0e;
    private static int CODE_15 = 0x0f;
    private static int CODE_243 = 0xf3;
    private static int CODE_249 = 0xf9;
    private static int CODE_248 = 0xf8;
    private static int CODE_250 = 0xfa;
    private static int CODE_255 = 0xff;

    /**
     * The ints start at 0 and name starts at null until set, and no setter checks its value.
     */
    private int type;
    private int subtype;
    private int proto;
    private int subproto;
    private int model;
    private int lang;
    private String name;

    private int getLang() {
        return lang;
    }

    public final void setLang(int lang) {
        this.lang = lang;
    }

    public final int getModel() {
        return model;
    }

    public final void setModel(int model) {
        this.model = model;
    }

    public final String getName() {
        return name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final int getProto() {
        return proto;
    }

    public final void setProto(int proto) {
        this.proto = proto;
    }

    public final int getSubproto() {
        return subproto;
    }

    public final void setSubproto(int subproto) {
        this.subproto = subproto;
    }

    public final int getSubtype() {
        return subtype;
    }

    public final void setSubtype(int subtype) {
        this.subtype = subtype;
    }

    public final int getType() {
        return type;
    }

    public final void setType(int type) {
        this.type = type;
    }

    @Override
    public final String toString() {
        // Prints all seven fields in declaration order, with a null name shown as "null".
        return "ShtrihInfo[type=" + type +
                ",subtype=" + subtype +
                ",proto=" + proto +
                ",subproto=" + subproto +
                ",model=" + model +
                ",lang=" + lang +
                ",name=" + name +
                "]";
    }
}
