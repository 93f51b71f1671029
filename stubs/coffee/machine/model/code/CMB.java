package coffee.machine.model.code;

/*
 * Stand-in for the coffee machine vendor library (the machine and its library are not here).
 * Texts of block codes.
 */
public final class CMB {

    private CMB() {
    }

    public static String getString(int code) {
        switch (code) {
            case 0:
                return "ready";
            case 100:
                return "no more recipes";
            case 101:
                return "unknown drink";
            case 103:
                return "no cup";
            case 104:
                return "ingredient short";
            case 105:
                return "not selling";
            default:
                return "code " + code;
        }
    }
}
