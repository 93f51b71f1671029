/*
 * Drives Windows dial-up connections through methods implemented in the native library ppp, which
 * is loaded when the class is initialised. Connection names cross the native boundary as cp1251
 * byte arrays in both directions, falling back to the platform default charset if cp1251 is
 * unavailable. Every public method is synchronized, so on one instance the native calls and the
 * last-error fields are used by one thread at a time. Non-zero native return codes are reported as
 * errors in OperationResult.
 */
package ru.torteza.ppp;

import java.io.UnsupportedEncodingException;

class WindowsConnectionManager implements ConnectionManager {

    /**
     * Read by getLastError; only getConnectionState sets it (on a null name), and init clears it.
     */
    private int lastError;
    private String lastErrorMessage;
    private boolean error;

    private native byte[][] getConnectionsListNative();
    private native byte[][] getActiveConnectionsListNative();
    private native int connectNative(byte[] connName);
    private native int disconnectNative(byte[] connName);
    private native int disconnectAllNative();
    private native int getConnectionStateNative(byte[] name);

    static {
        // Throws UnsatisfiedLinkError during class initialisation if the library cannot be found,
        // which surfaces when ManagerFactory creates this manager.
        System.loadLibrary("ppp");
    }

    @Override
    public synchronized String[] getConnectionsList() {
        byte[][] result;
        init();
        // A null array from native code is passed on as null rather than as an empty array.
        if ((result = getConnectionsListNative()) == null){
            return null;
        }
        String[] res = new String[result.length];
        for (int i=0; i < result.length; i++){
            try {
                // Each name is decoded on its own from cp1251, the Windows Cyrillic code page,
                // matching the encoding used when names are sent back.
                res[i] = (new String(result[i], "cp1251"));
            } catch (UnsupportedEncodingException e) {
                res[i] = new String(result[i]);
            }
        }
        return res;
    }

    @Override
    public synchronized String[] getActiveConnectionsList() {
        byte[][] result;
        init();
        if ((result = getActiveConnectionsListNative()) == null){
            return null;
        }
        String[] res = new String[result.length];
        for (int i=0; i < result.length; i++){
            try {
                res[i] = (new String(result[i], "cp1251"));
            } catch (UnsupportedEncodingException e) {
                res[i] = new String(result[i]);
            }
        }
        return res;
    }

    @Override
    public synchronized OperationResult connect(String name) {
        // A null name is rejected before native code is reached, returning -1 with the error flag;
        // no last error is recorded.
        if (name == null){
            return new OperationResult(-1, true, "Specify connection name");
        }

        byte[] bytes;
        try {
            // Encoding with cp1251 mirrors the decoding in the list methods, so a listed name
            // round-trips unchanged to the native call.
            bytes =  name.getBytes("cp1251");
        } catch (Exception e) {
            bytes = name.getBytes();
        }
        int res = connectNative(bytes);
        return new OperationResult(res, (res != 0), "");
    }

    @Override
    public synchronized OperationResult disconnect(String name) {
        if (name == null){
            return new OperationResult(-1, true, "Specify connection name");
        }
        byte[] bytes;
        try {
            bytes =  name.getBytes("cp1251");
        } catch (Exception e) {
            bytes = name.getBytes();
        }
        int res = disconnectNative(bytes);
        return new OperationResult(res, (res != 0), null);
    }

    @Override
    public synchronized OperationResult disconnectAll() {
        // Like connect and disconnect, this does not call init, so an earlier null-name error from
        // getConnectionState stays visible to getLastError.
        int res = disconnectAllNative();
        return new OperationResult(res, (res != 0), null);
    }

    @Override
    public synchronized int getConnectionState(String name) {
        // Clears earlier error state first, so after this call getLastError reflects only this
        // call.
        init();
        if (name == null){
            lastError = -1;
            lastErrorMessage = "Specify connection name";
            return -1;
        }
        byte[] bytes;
        try {
            bytes =  name.getBytes("cp1251");
        } catch (Exception e) {
            bytes = name.getBytes();
        }
        return getConnectionStateNative(bytes);
    }

    @Override
    public synchronized OperationResult getLastError() {
        return new OperationResult(lastError, error, lastErrorMessage);
    }

    /**
     * Resets only the code and message; the list methods and getConnectionState call it at their
     * start.
     */
    private void init(){
        lastError = 0;
        lastErrorMessage = null;
    }
}
