package coffee.machine.model.code;

/**
 * Stand-in for the coffee machine vendor API: text of the error codes of the status. The vendor's texts are not
 * available here, so a code is shown as its number.
 */
public final class CME {

    private CME() {
    }

    public static String getString(int code) {
        return "CME " + code;
    }
}
