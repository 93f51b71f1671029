package coffee.machine.model.code;

/**
 * Stand-in for the coffee machine vendor API: text of the block codes of a request. The vendor's texts are not
 * available here, so a code is shown as its number.
 */
public final class CMB {

    private CMB() {
    }

    public static String getString(int code) {
        return "CMB " + code;
    }
}
