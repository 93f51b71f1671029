/*
 * Maps a connector configuration to and from a DOM element keyed "connector", whose attributes
 * carry host, port, merchant-id, terminal-id, currency and directory. parse builds a new
 * configuration from an element and replaces the held one. generate writes the held configuration
 * back as an element, so it needs a configuration from the constructor or an earlier parse.
 */
package ru.torteza.cards.v2.connector.conf;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ru.torteza.config.BaseSection;
import ru.torteza.config.ParseException;

public class ConnectorSection extends BaseSection{
    private final static String HOST = "host"
                             , PORT = "port"
                                       ,  MERCHANT = "merchant-id"
                                                    ,  TERMINAL = "terminal-id"
                                                                  ,CURRENCY = "currency"
                                                                              , DIR = "directory"  ;
    
        ConnectorConfiguration params;
        
        public ConnectorSection(){
            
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

        @Override
        public void parse(Element el) throws ParseException {
            String host = el.getAttribute(HOST);
            int port = readInt(el.getAttribute(PORT));
            String merchant = el.getAttribute(MERCHANT);
            String terminal = el.getAttribute(TERMINAL);
            String currency = el.getAttribute(CURRENCY);
            String dir = el.getAttribute(DIR);
            // DOM getAttribute yields an empty string for an absent attribute, so the required
            // values are never null here. An empty directory becomes null so that getDirectory
            // falls back to its default. The crypto ring is left null for the caller to set.
            params = new ConnectorConfiguration(host, port, terminal, merchant, currency, null, dir.isEmpty() ? null:dir);
        }

        @Override
        public Node generate(Document doc) {
            Element root = null;
            root = doc.createElement(getKey());
            root.setAttribute(HOST, params.getHost());
            root.setAttribute(PORT, Integer.toString(params.getPort()));
            root.setAttribute(TERMINAL, params.getTerminalId());
            root.setAttribute(MERCHANT, params.getMerchantId());
            root.setAttribute(CURRENCY, params.getCurrency());
            String d;
            // The directory attribute is written only when one is configured, so parsing the
            // generated element again gives a null directory back.
            if (params!=null && (d = params.getDirectory(null))!=null )
                root.setAttribute(DIR, d);
            return root;
        } 
        
        
    }
