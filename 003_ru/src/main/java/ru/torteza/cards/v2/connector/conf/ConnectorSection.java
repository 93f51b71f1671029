/*
 * Maps a ConnectorConfiguration to and from the attributes of a "connector" XML element for the
 * option framework. read parses the element's attributes into a new configuration, and generate
 * writes the held configuration back out as the same attributes. The constructor that takes a
 * configuration is used when generating.
 */
package ru.torteza.cards.v2.connector.conf;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ru.torteza.config.OptionSection;
import ru.torteza.config.ParseException;

public class ConnectorSection extends OptionSection {
    private static final String HOST = "host";
    private static final String PORT = "port";
    private static final String MERCHANT = "merchant-id";
    private static final String TERMINAL = "terminal-id";
    private static final String CURRENCY = "currency";
    private static final String DIR = "directory";
    /**
     * Stays null until read succeeds or the second constructor supplies it, and while it is null
     * generate returns null.
     */
    ConnectorConfiguration params;

    public ConnectorSection() {

    }

    public ConnectorSection(ConnectorConfiguration params) {
        this.params = params;
    }

    public ConnectorConfiguration getConfiguration() {
        return params;
    }

    @Override
    public String getGroup() {
        return null;
    }

    @Override
    public String getKey() {
        return "connector";
    }

    /**
     * DOM getAttribute returns an empty string for a missing attribute, so a missing host, id or
     * currency becomes an empty value and does not trip the constructor's null checks. Only
     * directory treats an empty value as unset. Any failure, including the configuration's own
     * validation, passes through rethrow unwrapped and leaves params as it was.
     */
    public void read(Element el) throws ParseException {
        try {
            String host = el.getAttribute(HOST);
            int port = readInt(el.getAttribute(PORT));
            String merchant = el.getAttribute(MERCHANT);
            String terminal = el.getAttribute(TERMINAL);
            String currency = el.getAttribute(CURRENCY);
            String dir = el.getAttribute(DIR);
            params = new ConnectorConfiguration(host, port, terminal, merchant, currency, null, dir.isEmpty() ? null : dir);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    @Override
    public Node generate(Document doc) {
        Element root = null;
        if (params != null) {
            root = doc.createElement(getKey());
            root.setAttribute(HOST, params.getHost());
            root.setAttribute(PORT, Integer.toString(params.getPort()));
            root.setAttribute(TERMINAL, params.getTerminalId());
            root.setAttribute(MERCHANT, params.getMerchantId());
            root.setAttribute(CURRENCY, params.getCurrency());
            String directory;
            // The directory attribute is written only when one is configured, mirroring read,
            // which turns an empty attribute into null.
            if ((directory = params.getDirectory(null)) != null) {
                root.setAttribute(DIR, directory);
            }
        }
        return root;
    }

    // rethrows any throwable unchecked, without wrapping it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
