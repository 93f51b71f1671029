/*
 * Maps the top-level "connection" element, which has no group, to a ConnectionConfiguration and
 * back. read gathers server profiles, the network's primary value and proxy options, and replaces
 * the whole configuration only after every required value has parsed. generate writes the same
 * parts but leaves out defaults and unset parts, and a section never read produces no element.
 */
package ru.torteza.config.app;

import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.torteza.config.OptionSection;
import ru.torteza.config.ParseException;

/**
 * Файл конфигурации подключения
 *
 */
public final class ConnectionSection extends OptionSection {

    private static final String PROFILES = "profiles";
    private static final String PROFILE = "profile";
    private static final String SELECTED = "selected";
    private static final String ID = "id";
    private static final String HOST = "host";
    private static final String HTTP_PORT = "http-port";
    private static final String HTTPS_PORT = "https-port";
    private static final String POINT = "point";
    private static final String TIMEOUT = "timeout";

    private static final String PROXY = "proxy";
    private static final String USE = "use";
    private static final String PROXY_HOST = "host";
    private static final String PROXY_PORT = "port";
    private static final String AUTH = "auth";
    private static final String USERNAME = "username";
    private static final String PASSWORD = "password";

    private static final String NETWORK = "network";
    private static final String PRIMARY = "primary";

    /**
     * Null until read succeeds; while it is null generate returns null, and ConfigFile then writes
     * nothing for this section.
     */
    private ConnectionConfiguration configuration;

    public ConnectionSection() {
    }

    private ConnectionSection(ConnectionConfiguration conf) {
        configuration = conf;
    }

    @Override
    public final String getGroup() {
        return null;
    }

    @Override
    public final String getKey() {
        return "connection";
    }

    @Override
    public final void read(Element element) throws ParseException {
        Element prs = findElement(element, PROFILES);
        String sp = null;
        ServerProfile[] profiles = null;
        if (prs != null) {
            // An absent selected attribute reads as "" rather than null.
            sp = prs.getAttribute(SELECTED);
            NodeList nl;
            // Profile elements are looked up under the whole connection element, not just under
            // profiles, and each gets an array slot in document order.
            if ((nl = element.getElementsByTagName(PROFILE)) != null && nl.getLength() > 0) {
                profiles = new ServerProfile[nl.getLength()];
                Element pr;
                for (int i = 0; i < nl.getLength(); i++) {
                    pr = (Element) nl.item(i);
                    // http-port, https-port and point are required: an absent attribute gives ""
                    // and readInt throws ParseException, which ends read and leaves the earlier
                    // configuration in place. A missing timeout becomes 60.
                    profiles[i] = new ServerProfile(
                            pr.getAttribute(ID),
                            pr.getAttribute(HOST),
                            readInt(pr.getAttribute(HTTP_PORT)),
                            readInt(pr.getAttribute(HTTPS_PORT)),
                            readInt(pr.getAttribute(POINT)),
                            readInt(pr.getAttribute(TIMEOUT), 60));
                }
            }
        }

        String dialup = null;
        Element network;
        if ((network = findElement(element, NETWORK)) != null) {
            // A network element without primary yields "" here, which generate then omits.
            dialup = network.getAttribute(PRIMARY);
        }

        Element proxy = findElement(element, PROXY);
        Proxy p = null;
        if (proxy != null) {
            Map<String, String> opt = readOptions(proxy);
            // Inside proxy, port is the only required option; use and auth default to false, and
            // host, username and password to "".
            p = new Proxy(
                    readBoolean(opt, USE, false),
                    readString(opt, PROXY_HOST, ""),
                    readInt(opt, PROXY_PORT),
                    readBoolean(opt, AUTH, false),
                    readString(opt, USERNAME, ""),
                    readString(opt, PASSWORD, ""));
        }
        configuration = new ConnectionConfiguration(profiles, sp, p, dialup);
    }

    @Override
    public final Node generate(Document doc) {
        Element root = null;
        if (configuration != null) {
            root = doc.createElement(getKey());
            if (configuration.getProfiles() != null) {
                Element profiles = doc.createElement(PROFILES);
                Element profile;
                profiles.setAttribute(SELECTED, configuration.getSelected());
                for (ServerProfile sp : configuration.getProfiles()) {
                    profile = doc.createElement(PROFILE);
                    profile.setAttribute(ID, sp.getId());
                    profile.setAttribute(POINT, Integer.toString(sp.getPointId()));
                    profile.setAttribute(HOST, sp.getHost());
                    profile.setAttribute(HTTP_PORT, Integer.toString(sp.getHttpPort()));
                    profile.setAttribute(HTTPS_PORT, Integer.toString(sp.getHttpsPort()));
                    // The default timeout of 60 is not written, matching the default that read
                    // applies.
                    if (sp.getTimeout() != 60) {
                        profile.setAttribute(TIMEOUT, Integer.toString(sp.getTimeout()));
                    }
                    profiles.appendChild(profile);
                }
                root.appendChild(profiles);
            }

            // No network element is written for a null or empty dialup.
            if (configuration.getDialup() != null && !configuration.getDialup().isEmpty()) {
                Element network = doc.createElement(NETWORK);
                network.setAttribute(PRIMARY, configuration.getDialup());
                root.appendChild(network);
            }

            // The proxy is written only when isConfigured holds; use=false with no credentials
            // writes nothing, so reading the file back gives a null proxy.
            if (configuration.getProxy() != null && configuration.getProxy().isConfigured()) {
                Proxy p = configuration.getProxy();
                Element proxy = doc.createElement(PROXY);
                writeOption(doc, proxy, USE, Boolean.toString(p.isUse()));
                writeOption(doc, proxy, PROXY_HOST, p.getHost());
                writeOption(doc, proxy, PROXY_PORT, Integer.toString(p.getPort()));
                // auth, username and password are written only together, when auth is on and one
                // of the two is non-empty; otherwise read falls back to auth false and empty
                // strings.
                if (p.hasCredentials()) {
                    writeOption(doc, proxy, AUTH, Boolean.toString(p.isAuth()));
                    writeOption(doc, proxy, USERNAME, p.getUsername());
                    writeOption(doc, proxy, PASSWORD, p.getPassword());
                }
                root.appendChild(proxy);
            }
        }
        return root;
    }

    private ConnectionConfiguration getConfiguration() {
        return configuration;
    }

    /**
     * Поиск элемента по имени
     *
     * @param root секция поиска
     * @param name имя искомого элемента
     * @return найденное значение
     */
    private static Element findElement(Element root, String name) {
        NodeList nl;
        // Same lookup as in ConfigFile: the first element with this name at any depth below root,
        // or null.
        if ((nl = root.getElementsByTagName(name)).getLength() > 0) {
            return (Element) nl.item(0);
        }
        return null;
    }
}
