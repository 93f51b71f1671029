package chrriis.dj.nativeswing.swtimpl;

/**
 * Stand-in for DJ Native Swing's NativeInterface (the embedded native browser/Flash library, not
 * served here). No native peer exists, so opening only records the state and the event pump has
 * nothing to pump.
 */
public final class NativeInterface {
    private static volatile boolean open;

    private NativeInterface() {}

    public static void open() {
        open = true;
    }

    public static boolean isOpen() {
        return open;
    }

    public static void runEventPump() {
    }
}
