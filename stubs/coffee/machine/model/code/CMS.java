package coffee.machine.model.code;

/**
 * Stand-in for the coffee machine vendor API: text of the status codes. The vendor's texts are not
 * available here, so a code is shown as its number.
 */
public final class CMS {

    private CMS() {
    }

    public static String getString(int code) {
        return "CMS " + code;
    }
}
