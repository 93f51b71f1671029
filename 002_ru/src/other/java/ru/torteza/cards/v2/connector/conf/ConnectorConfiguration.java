/*
 * Holds the connection settings of a card connector: host, port, terminal and merchant ids,
 * currency, an optional crypto ring and an optional work directory. The constructor rejects
 * missing required values, and every field except the ring is fixed afterwards; the ring may start
 * null and be supplied later through setRing.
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

    public ConnectorConfiguration(String host, int port, String terminalId, String merchantId, String currency, CryptoProvidersRing ring, String dir){
        if (host == null) {
            throw new NullPointerException("Host");
        }
        // Port must be positive and no greater than the bound named in the message; host,
        // terminal, merchant and currency must be non-null, while ring and dir are stored
        // unchecked and may be null.
        if (port <= 0 || port > 65635){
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
        this.directory = dir;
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
     * Returns the path to the work direcory of connector, or def if none is configured
     */
    public  String getDirectory(String def){
        return directory==null ? def : directory;
    }

}
