package coffee.machine.model.code;

/*
 * Stand-in for the coffee machine vendor library (the machine and its library are not here).
 * Texts of statuses.
 */
public final class CMS {

    private CMS() {
    }

    public static String getString(int code) {
        switch (code) {
            case 0:
                return "idle";
            case 1:
                return "making a drink";
            case 1000:
                return "ready";
            case 1001:
                return "fault";
            default:
                return "code " + code;
        }
    }
}
