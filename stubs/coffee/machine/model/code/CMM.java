package coffee.machine.model.code;

/*
 * Stand-in for the coffee machine vendor library (the machine and its library are not here).
 * Texts of modes.
 */
public final class CMM {

    private CMM() {
    }

    public static String getString(int code) {
        switch (code) {
            case -1:
                return "no answer";
            case 0:
                return "off";
            case 1:
                return "service";
            case 2:
                return "selling";
            case 4:
                return "master";
            default:
                return "code " + code;
        }
    }
}
