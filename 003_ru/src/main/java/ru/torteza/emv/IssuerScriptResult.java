package ru.torteza.emv;

/**
 * The result of one issuer script (EMV Book 4, tag 9F5B entry): byte 1 holds the result in its
 * high nibble (0 not performed, 1 failed, 2 successful) and, on failure, the sequence number of
 * the failed command (1 to 14, 15 for any later) in its low nibble; bytes 2-5 the script id.
 */
public class IssuerScriptResult {

    private byte[] id = new byte[4];
    private int commands;
    private Boolean result;

    public void setId(byte[] id) {
        this.id = id.clone();
    }

    /**
     * Counts one more command sent.
     */
    public void increment() {
        commands++;
    }

    public void setResult(boolean result) {
        this.result = result;
    }

    public byte[] getBytes() {
        byte[] res = new byte[5];
        if (result != null) {
            if (result) {
                res[0] = 0x20;
            } else {
                res[0] = (byte) (0x10 | Math.min(commands, 15));
            }
        }
        System.arraycopy(id, 0, res, 1, Math.min(4, id.length));
        return res;
    }
}
