/*
 * Immutable holder for a terminal's private and public key strings, the server's public key, the
 * server address, HTTP and HTTPS ports and a point number. Every field is final, set once in the
 * constructor and only read afterwards.
 */
package ru.torteza.configurator;

public class TerminalKey {

    private final String privateTerminalKey;
    private final String publicTerminalKey;
    private final String publicServerKey;
    private final String serverAddress;
    private final int httpPort;
    private final int httpsPort;
    private final int point;

    /**
     * Values are stored exactly as given. Null strings and any int values, including zero or
     * negative ports, are accepted.
     */
    public TerminalKey(String privateTerminalKey, String publicTerminalKey,
            String publicServerKey, String serverAddress, int httpPort,
            int httpsPort, int point) {
        this.privateTerminalKey = privateTerminalKey;
        this.publicTerminalKey = publicTerminalKey;
        this.publicServerKey = publicServerKey;
        this.serverAddress = serverAddress;
        this.httpPort = httpPort;
        this.httpsPort = httpsPort;
        this.point = point;
    }

    public String getPrivateTerminalKey() {
        return privateTerminalKey;
    }

    public String getPublicServerKey() {
        return publicServerKey;
    }

    public String getPublicTerminalKey() {
        return publicTerminalKey;
    }

    public int getHttpPort() {
        return httpPort;
    }

    public int getHttpsPort() {
        return httpsPort;
    }

    public String getServerAddress() {
        return serverAddress;
    }

    public int getPoint() {
        return point;
    }

    /**
     * The output lists all seven fields in declaration order, the private key string included. Any
     * string conversion of this object, such as a log call or concatenation, prints it.
     */
    @Override
    public String toString() {
        return "TerminalKey{"
                + "privateTerminalKey=" + privateTerminalKey
                + ", publicTerminalKey=" + publicTerminalKey
                + ", publicServerKey=" + publicServerKey
                + ", serverAddress=" + serverAddress
                + ", httpPort=" + httpPort
                + ", httpsPort=" + httpsPort
                + ", point=" + point
                + '}';
    }

}
