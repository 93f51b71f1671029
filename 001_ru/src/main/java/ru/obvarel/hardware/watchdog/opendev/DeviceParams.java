package ru.obvarel.hardware.watchdog.opendev;

/**
 * The ten parameters of the watchdog board, as it reads and writes them: nine values of one hex
 * digit, then one of two. The first is the watchdog timeout, the eighth the extra parameter.
 */
public class DeviceParams {

    private final int timeout;
    private final int param2;
    private final int param3;
    private final int param4;
    private final int param5;
    private final int param6;
    private final int param7;
    private final int extraParam;
    private final int param9;
    private final int param10;

    public DeviceParams(int timeout, int param2, int param3, int param4, int param5, int param6, int param7,
                        int extraParam, int param9, int param10) {
        this.timeout = check(timeout, 0xF);
        this.param2 = check(param2, 0xF);
        this.param3 = check(param3, 0xF);
        this.param4 = check(param4, 0xF);
        this.param5 = check(param5, 0xF);
        this.param6 = check(param6, 0xF);
        this.param7 = check(param7, 0xF);
        this.extraParam = check(extraParam, 0xF);
        this.param9 = check(param9, 0xF);
        this.param10 = check(param10, 0xFF);
    }

    private static int check(int value, int max) {
        if (value < 0 || value > max) throw new IllegalArgumentException("Parameter out of range 0.." + max + ": " + value);
        return value;
    }

    public int getTimeout() {
        return timeout;
    }

    public int getParam2() {
        return param2;
    }

    public int getParam3() {
        return param3;
    }

    public int getParam4() {
        return param4;
    }

    public int getParam5() {
        return param5;
    }

    public int getParam6() {
        return param6;
    }

    public int getParam7() {
        return param7;
    }

    public int getExtraParam() {
        return extraParam;
    }

    public int getParam9() {
        return param9;
    }

    public int getParam10() {
        return param10;
    }

    /**
     * The text the board reads back: upper-case hex, e.g. 12,1,2,3,4,5,6,2,9,26 gives "C123456291A".
     */
    public String encode() {
        return String.format("%X%X%X%X%X%X%X%X%X%02X", timeout, param2, param3, param4, param5, param6, param7,
                extraParam, param9, param10);
    }

    @Override
    public String toString() {
        return "DeviceParams{" + encode() + '}';
    }
}
