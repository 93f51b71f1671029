/*
 * Holds the settings a server connector needs: host, port, terminal and merchant identifiers,
 * currency, a crypto provider ring and an optional work directory. The constructor checks the
 * required values once, and after that only the ring can be replaced.
 */
package ru.torteza.cards.v2.connector.conf;

import ru.torteza.crypto.CryptoProvidersRing;

public class ConnectorConfiguration {
    private String host;
    private int port;
    private String terminalId;
    private String merchantId;
    private String currency;
    private CryptoProvidersRing ring;
    private String directory;

    /**
     * Host, terminal id, merchant id and currency must be non-null, and the port must lie in
     * 1..65635. Ring and directory are not checked, so ConnectorSection.read can build an instance
     * with a null ring, which setRing can fill in later.
     */
    public ConnectorConfiguration(String host, int port, String terminalId, String merchantId, String currency, CryptoProvidersRing ring, String directory) {
        if (host == null) {
            throw new NullPointerException("Host");
        }
        if ((port <= 0) || (port > 65635)) {
            throw new IllegalArgumentException("Port must be in range 1..65635");
        }
        if (terminalId == null) {
            throw new NullPointerException("TerminalId");
        }
        if (merchantId == null) {
            throw new NullPointerException("MerchantId");
        }
        if (currency == null) {
            throw new NullPointerException("Currency");
        }
        this.host = host;
        this.port = port;
        this.terminalId = terminalId;
        this.merchantId = merchantId;
        this.currency = currency;
        this.ring = ring;
        this.directory = directory;
    }

    public String getCurrency() {
        return currency;
    }

    public String getHost() {
        return host;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public int getPort() {
        return port;
    }

    public String getTerminalId() {
        return terminalId;
    }

    public CryptoProvidersRing getRing() {
        return ring;
    }

    public void setRing(CryptoProvidersRing ring) {
        this.ring = ring;
    }

    /**
     * The directory is optional, and a null directory yields the caller's default.
     * ConnectorSection.generate passes null as the default so it can tell whether a directory was
     * configured.
     */
    public String getDirectory(String def) {
        if (directory == null) {
            return def;
        }
        return directory;
    }
}
