/*
 * Reads and writes the connection section: server profiles, the network dialup value and proxy
 * options. parse builds a new ConConfiguration from the element, and generate turns the stored
 * configuration back into XML. Defaults on one side mirror omissions on the other; for example, a
 * timeout of 60 is not written and is restored when read. Until parse runs or a configuration is
 * passed in, conf is null and generate returns null.
 */
package ru.torteza.config.add;

import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.torteza.config.BaseSection;
import ru.torteza.config.ParseException;

public class ConSection extends BaseSection {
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
	private static final String PROXY_USE = "use";
	private static final String PROXY_HOST = "host";
	private static final String PROXY_PORT = "port";
	private static final String PROXY_AUTH = "auth";
	private static final String PROXY_USER = "username";
	private static final String PROXY_PASS = "password";

	private static final String NETWORK = "network";
	private static final String PRIMARY = "primary";

	/**
	 * Replaced wholesale by parse; returned as-is by getConfiguration.
	 */
	private ConConfiguration conf;

	public ConSection() {
	}

	public ConSection(ConConfiguration conf) {
		this.conf = conf;
	}

	@Override
	public String getGroup() {
		// A null group, unlike the "hardware" and "various" groups of other sections.
		return null;
	}

	@Override
	public String getKey() {
		return "connection";
	}

	@Override
	public void parse(Element element) throws ParseException {


		// getElement takes the first matching descendant at any depth, or null when none exists.
		Element prs = getElement(element, PROFILES);
		String sp = null;
		ServerProfile[] profiles = null;
		if (prs != null) {
			// Yields "" rather than null when the attribute is absent.
			sp = prs.getAttribute(SELECTED);
			// Profiles are searched in the whole section element, not only inside the profiles
			// element.
			NodeList nl = element.getElementsByTagName(PROFILE);
			if (nl != null && nl.getLength() > 0) {
				profiles = new ServerProfile[nl.getLength()];
				for (int i = 0; i < nl.getLength(); i++) {
					Element pr = (Element) nl.item(i);
					// http-port, https-port and point are required, because readInt("") throws
					// ParseException. Timeout falls back to 60 when missing or non-numeric:
					// readInt("", 60) catches NumberFormatException and gives 60.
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
		Element network = getElement(element, NETWORK);
		if (network != null) {
			dialup = network.getAttribute(PRIMARY);
		}

		Element proxy = getElement(element, PROXY);
		Proxy p = null;
		if (proxy != null) {
			// Only the port option is required, and a missing port throws ParseException. The
			// other proxy options default to false or "".
			Map<String, String> opt = readOptions(proxy);
			p = new Proxy(
					readBoolean(opt, PROXY_USE, false),
					readString(opt, PROXY_HOST, ""),
					readInt(opt, PROXY_PORT),
					readBoolean(opt, PROXY_AUTH, false),
					readString(opt, PROXY_USER, ""),
					readString(opt, PROXY_PASS, "")
			);
		}
		// Sections absent from the element leave their part of the configuration null.
		this.conf = new ConConfiguration(profiles, sp, p, dialup);
	}

	@Override
	public Node generate(Document doc) {
		Element root = null;
		if (conf != null) {
			root = doc.createElement(getKey());
			if (conf.getProfiles() != null) {
				Element profiles = doc.createElement(PROFILES);
				profiles.setAttribute(SELECTED, conf.getSelected());
				for (ServerProfile sp : conf.getProfiles()) {
					Element profile = doc.createElement(PROFILE);
					profile.setAttribute(ID, sp.getId());
					profile.setAttribute(POINT, Integer.toString(sp.getPointId()));
					profile.setAttribute(HOST, sp.getHost());
					profile.setAttribute(HTTP_PORT, Integer.toString(sp.getHttpPort()));
					profile.setAttribute(HTTPS_PORT, Integer.toString(sp.getHttpsPort()));
					// The inverse of the parse default: 60 is omitted, and reading it back yields
					// 60 again.
					if (sp.getTimeout() != 60) {
						profile.setAttribute(TIMEOUT, Integer.toString(sp.getTimeout()));
					}
					profiles.appendChild(profile);
				}
				root.appendChild(profiles);
			}
			// An empty dialup is not written, so reading it back gives null rather than "".
			if (conf.getDialup() != null && !conf.getDialup().isEmpty()) {
				Element network = doc.createElement(NETWORK);
				network.setAttribute(PRIMARY, conf.getDialup());
				root.appendChild(network);
			}
			// Proxy options are written only when Proxy.hasOptions is true.
			if (conf.getProxy() != null && conf.getProxy().hasOptions()) {
				Proxy p = conf.getProxy();
				Element proxy = doc.createElement(PROXY);
				writeOption(doc, proxy, PROXY_USE, Boolean.toString(p.isUse()));
				writeOption(doc, proxy, PROXY_HOST, p.getHost());
				writeOption(doc, proxy, PROXY_PORT, Integer.toString(p.getPort()));
				// Auth, username and password are written only when hasAuth is true. When they are
				// absent on read, they come back as false and "".
				if (p.hasAuth()) {
					writeOption(doc, proxy, PROXY_AUTH, Boolean.toString(p.isAuth()));
					writeOption(doc, proxy, PROXY_USER, p.getUsername());
					writeOption(doc, proxy, PROXY_PASS, p.getPassword());
				}
				root.appendChild(proxy);
			}
		}
		return root;
	}

	public ConConfiguration getConfiguration() {
		return conf;
	}

	private Element getElement(Element root, String name) {
		NodeList nl = root.getElementsByTagName(name);
		if (nl.getLength() > 0) {
			return (Element) nl.item(0);
		}
		return null;
	}
}
