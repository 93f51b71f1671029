package coffee.machine.model.code;

/**
 * Stand-in for the coffee machine vendor API: text of the modes of the machine. The vendor's texts are not
 * available here, so a code is shown as its number.
 */
public final class CMM {

    private CMM() {
    }

    public static String getString(int code) {
        return "CMM " + code;
    }
}
