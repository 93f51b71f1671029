package ru.torteza.ppp;

/**
 * Codes returned by getConnectionState. Any negative value, including ERROR, means the state could
 * not be read.
 */
public class ConnectionState {
    /** При ошибке */
    public static int ERROR = -1;
    
    /** Соединение установлено */
    public static int OK_CONNECTED = 0;
    
    /** Соединение разорвано */
    public static int OK_DISCONNECTED = 1;
}
