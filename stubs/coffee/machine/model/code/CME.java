package coffee.machine.model.code;

/*
 * Stand-in for the coffee machine vendor library (the machine and its library are not here).
 * Texts of error statuses.
 */
public final class CME {

    private CME() {
    }

    public static String getString(int code) {
        switch (code) {
            case 0:
                return "no error";
            case 1:
                return "no water";
            case 2:
                return "heater fault";
            case 3:
                return "door open";
            default:
                return "code " + code;
        }
    }
}
