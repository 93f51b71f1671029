/*
 * Manages PPP through native methods in the ppp library, which is loaded when the class is first
 * initialized. Names are passed to native code as cp1251 bytes, and list entries come back as
 * cp1251 bytes that are decoded to strings. Every public method is synchronized, so native calls
 * and the last-error fields are serialized per instance.
 */
package ru.torteza.ppp;

import java.io.UnsupportedEncodingException;

class WindowsConnectionManager implements ConnectionManager {

    static {
        System.loadLibrary("ppp");
    }
    
    /**
     * Reset to 0 by init and set to -1 only by getConnectionState when the name is null;
     * getLastError reports it together with lastErrorMessage.
     */
    private int lastError;
    private String lastErrorMessage;
    private boolean error;

    public synchronized String[] getConnectionsList() {
        init();
        byte[][] result = getConnectionsListNative();
        // A null array from native code signals failure and is passed on as null, while an empty
        // array gives an empty result.
        if(result == null) {
            return null;
        }
        String res[] = new String[result.length];
        for(int i = 0; i < result.length; i++) {
            try {
                res[i] = new String(result[i], "cp1251");
            } catch (UnsupportedEncodingException ex) {
                // Falls back to the platform default charset if cp1251 is unsupported.
                res[i] = new String(result[i]);
            }
        }
        return res;
    }

    public synchronized String[] getActiveConnectionsList() {
        init();
        byte[][] result = getActiveConnectionsListNative();
        if(result == null) {
            return null;
        }
        String res[] = new String[result.length];
        for(int i = 0; i < result.length; i++) {
            try {
                res[i] = new String(result[i], "cp1251");
            } catch (UnsupportedEncodingException ex) {
                res[i] = new String(result[i]);
            }
        }
        return res;
    }

    public synchronized OperationResult connect(String name) {
        if(name == null) {
            // A null name fails with code -1 without calling native code or updating lastError.
            return new OperationResult(-1, true, "Specify connection name");
        }
        byte[] bytes = null;
        try {
            bytes = name.getBytes("cp1251");
        } catch (Exception ex) {
            bytes = name.getBytes();
        }
        int res = connectNative(bytes);
        // The native return value becomes the code, and any nonzero value marks an error.
        return new OperationResult(res, res != 0, "");
    }

    public synchronized OperationResult disconnect( String name) {
        if(name == null) {
            return new OperationResult(-1, true, "Specify connection name");
        }
        byte[] bytes = null;
        try {
            bytes = name.getBytes("cp1251");
        } catch (Exception ex) {
            bytes = name.getBytes();
        }
        int res = disconnectNative(bytes);
        return new OperationResult(res, res != 0, null);
    }

    public synchronized OperationResult disconnectAll() {
        int res = disconnectAllNative();
        return new OperationResult(res, res != 0, null);
    }

    public synchronized int getConnectionState( String name) {
        init();
        if(name == null) {
            lastError = -1;
            // After this, getLastError returns code -1 with this message.
            lastErrorMessage = "Specify connection name";
            return -1;
        }
        byte[] bytes = null;
        try {
            bytes = name.getBytes("cp1251");
        } catch (Exception ex) {
            bytes = name.getBytes();
        }
        // The native code is returned unchanged, and a negative value means an error.
        return getConnectionStateNative(bytes);
    }

    public synchronized OperationResult getLastError() {
        return new OperationResult(lastError, error, lastErrorMessage);
    }

    private void init() {
        // Called at the start of the list and state queries, so getLastError reflects that call
        // rather than an earlier one.
        lastError = 0;
        lastErrorMessage = null;
    }

    private native byte[][] getConnectionsListNative();

    private native byte[][] getActiveConnectionsListNative();

    private native int connectNative( byte[] nameBytes);

    private native int disconnectNative( byte[] nameBytes);

    private native int disconnectAllNative();

    private native int getConnectionStateNative( byte[] nameBytes);
}
