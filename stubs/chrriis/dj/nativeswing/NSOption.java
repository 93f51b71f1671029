package chrriis.dj.nativeswing;

/**
 * Stand-in for DJ Native Swing's component option (the embedded native browser/Flash library, not
 * served here): a named flag handed to a native component.
 */
public class NSOption {
    private final String name;

    public NSOption(String name) {
        this.name = name;
    }
}
