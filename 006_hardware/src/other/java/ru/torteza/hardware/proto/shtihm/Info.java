/*
 * Plain mutable holder of device identification values: type, subtype, protocol and subprotocol
 * numbers, model, language and name. The setters store any value without checks. The public
 * constants are named codes to compare with the type, subtype, language and model fields.
 */
package ru.torteza.hardware.proto.shtihm;

public class Info {

    /**
     * Codes for the type field; SUBTYPE_FR below is the only named subtype.
     */
    public static final int TYPE_KKM = 0;
    public static final int TYPE_SCALES = 1;
    public static final int TYPE_FMEMO = 2;
    public static final int TYPE_TRK = 3;
    public static final int TYPE_MEMOPLUS = 4;
    public static final int TYPE_PRINTER = 5;

    public static final int SUBTYPE_FR = 0;

    /**
     * Codes for the lang field.
     */
    public static final int LANG_RU = 0x00;
    public static final int LANG_EN = 0x01;

    /**
     * Codes for the model field. The numbering skips 13, and the high codes are not listed in
     * order: 249 comes before 248.
     */
    public static final int SHTRIH_FR_F = 0;
    public static final int SHTRIH_FR_F_KZ = 1;
    public static final int ELVES_MINI_FR_F = 2;
    public static final int FELIKS_R_F = 3;
    public static final int SHTRIH_FR_K = 4;
    public static final int SHTRIH_950K = 5;
    public static final int ELVES_FR_K = 6;
    public static final int SHTRIH_MINI_FR_K = 7;
    public static final int SHTRIH_FR_F_BEL = 8;
    public static final int SHTRIH_KOMBO_FR_K = 9;
    public static final int SHTRIH_POS_F = 10;
    public static final int SHTRIH_950K_2 = 11;
    public static final int SHTRIH_KOMBO_FR_K_2 = 12;
    public static final int SHTRIH_MINI_FR_K_2 = 14;
    public static final int SHTRIH_KIOSK_FR_K = 15;
    public static final int YARUS_01_K = 243;
    public static final int YARUS_01_K_2 = 249;
    public static final int YARUS_02_K = 248;
    public static final int SHTRIH_M_01F = 250;
    public static final int PAYONLINE_01_FA = 255;
    /**
     * Ints default to 0 and name to null, so an unfilled instance reads as TYPE_KKM, SUBTYPE_FR,
     * LANG_RU and SHTRIH_FR_F.
     */
    private int type;
    private int subtype;
    private int proto;
    private int subproto;
    private int model;
    private int lang;
    private String name;

    public int getLang() {
        return lang;
    }

    public void setLang(int lang) {
        this.lang = lang;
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

    public int getProto() {
        return proto;
    }

    public void setProto(int proto) {
        this.proto = proto;
    }

    public int getSubproto() {
        return subproto;
    }

    public void setSubproto(int subproto) {
        this.subproto = subproto;
    }

    public int getSubtype() {
        return subtype;
    }

    public void setSubtype(int subtype) {
        this.subtype = subtype;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Prints all seven fields under the ShtrihInfo prefix, numbers in decimal.
     */
    @Override
    public String toString() {
        return "ShtrihInfo[type=" + type + ",subtype=" + subtype + ",proto=" + proto + ",subproto=" + subproto
                + ",model=" + model + ",lang=" + lang + ",name=" + name + "]";
    }
}
