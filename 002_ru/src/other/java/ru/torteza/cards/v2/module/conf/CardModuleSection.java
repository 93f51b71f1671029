/*
 * Reads and writes the cardmodule XML element, turning its attributes, PAN filter lists and
 * closeday schedule into a ModuleConfiguration and back. parse fills local lists, applies default
 * uids and builds conf. It then lets optional AdditionParamsSection classes, found by reflection
 * from the processor, connector and impl names, parse the same element and store their results in
 * conf under those three keys. generate reverses this and asks the same kinds of sections to
 * render the stored params as child nodes. conf is the only state the two directions share.
 */
package ru.torteza.cards.v2.module.conf;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.torteza.cards.v2.module.CloseDaySchedule;
import ru.torteza.cards.v2.module.CloseDaySchedule.Day;
import ru.torteza.config.BaseSection;
import ru.torteza.config.ParseException;

public class CardModuleSection extends BaseSection {
	private static final String MODULE = "cardmodule";
	private static final String IMPL = "impl";
	private static final String CONNECTOR = "connector";
	private static final String PROCESSOR = "processor";
	private static final String PANFILTER = "panfilter";
	private static final String VALID = "valid";
	private static final String INVALID = "invalid";
	private static final String CAPTURE = "capture";
	private static final String IIN = "iin";
	private static final String UID = "uid";
	private static final String UID24 = "uid24";
	private static final String LOCALE = "locale";
	/**
	 * Fallback uid and uid24 values, used by parse when the attribute is missing or empty.
	 */
	private static final String UID_DEFAULT = "1561830428902120";
	private static final String UID24_DEFAULT = "156183042890212393600285";
	private static final String TYPE = "type";
	private static final String CLOSE_DAY = "closeday";
	private static final String EVERY_DAY = "everydayat";
	/**
	 * Written as the type attribute by generate when conf has no name.
	 */
	private static final String DEFAULT_TYPE = ModuleConfiguration.TORTEZA_POS;

	/**
	 * Set by the one-argument constructor or by parse; generate emits nothing while it is null.
	 */
	private ModuleConfiguration conf;

	public CardModuleSection() {}

	public CardModuleSection(ModuleConfiguration conf) {
		this.conf = conf;
	}

	@Override
	public String getGroup() {
		return null;
	}

	@Override
	public String getKey() {
		return MODULE;
	}

	@Override
	public void parse(Element el) throws ParseException {
		// DOM getAttribute returns an empty string for an absent attribute, so none of these
		// values is null and type can be lowercased without a check; a missing connector or
		// processor stays an empty string.
		String impl = el.getAttribute(IMPL);
		String con = el.getAttribute(CONNECTOR);
		String proc = el.getAttribute(PROCESSOR);
		String uid = el.getAttribute(UID);
		String uid24 = el.getAttribute(UID24);
		String locale = el.getAttribute(LOCALE);
		String type = el.getAttribute(TYPE).toLowerCase();
		List<String> panValid = new ArrayList<>();
		List<String> panInvalid = new ArrayList<>();
		List<String> panCapture = new ArrayList<>();
		List<String> panIin = new ArrayList<>();
		CloseDaySchedule closeDaySchedule = new CloseDaySchedule();
		NodeList nodes;
		// getElementsByTagName matches descendants at any depth, so valid tags are collected
		// wherever they sit under this element, not only inside panfilter. For
		// <panfilter><valid>4</valid><valid>51</valid></panfilter>, panValid becomes [4, 51] in
		// document order.
		if ((nodes = el.getElementsByTagName(VALID)) != null) {
			if (nodes.getLength() > 0) {
				for (int i = 0; i < nodes.getLength(); ++i) {
					String everyDayTime;
					if ((everyDayTime = nodes.item(i).getTextContent()) != null)
						panValid.add(everyDayTime);
				}
			}
		}
		// The invalid, capture and iin lists are filled the same way, each from its own tag name.
		if ((nodes = el.getElementsByTagName(INVALID)) != null) {
			if (nodes.getLength() > 0) {
				for (int i = 0; i < nodes.getLength(); ++i) {
					String everyDayTime;
					if ((everyDayTime = nodes.item(i).getTextContent()) != null)
						panInvalid.add(everyDayTime);
				}
			}
		}
		if ((nodes = el.getElementsByTagName(CAPTURE)) != null) {
			if (nodes.getLength() > 0) {
				for (int i = 0; i < nodes.getLength(); ++i) {
					String everyDayTime;
					if ((everyDayTime = nodes.item(i).getTextContent()) != null)
						panCapture.add(everyDayTime);
				}
			}
		}
		if ((nodes = el.getElementsByTagName(IIN)) != null) {
			if (nodes.getLength() > 0) {
				for (int i = 0; i < nodes.getLength(); ++i) {
					String everyDayTime;
					if ((everyDayTime = nodes.item(i).getTextContent()) != null)
						panIin.add(everyDayTime);
				}
			}
		}
		// Because getAttribute never returns null, an absent or empty uid or uid24 falls back to
		// its default, and conf always holds non-empty values for both.
		if (uid.isEmpty())
			uid = UID_DEFAULT;
		if (uid24.isEmpty())
			uid24 = UID24_DEFAULT;
		Node item;
		// Only the first closeday element is read. A non-empty everydayat sets that one time for
		// every Day, so everydayat="23:30" gives all days 23:30. Otherwise each Day takes the
		// attribute named by its toString value, and days without one keep what the new
		// CloseDaySchedule holds.
		if ((nodes = el.getElementsByTagName(CLOSE_DAY))!= null) {
			if (nodes.getLength() > 0) {
				if ((item = nodes.item(0)).getNodeType() == Element.ELEMENT_NODE) {
					Element element;
					String everyDayTime;
					if ((everyDayTime = (element = (Element) item).getAttribute(EVERY_DAY)) != null
							&& !everyDayTime.isEmpty()) {
						for (Day d: Day.values())
							closeDaySchedule.setTimeAtDay(d, everyDayTime);
					} else {
						String time;
						for (Day d: Day.values()) {
							if ((time = element.getAttribute(d.toString())) != null && !time.isEmpty()) 
								closeDaySchedule.setTimeAtDay(d, element.getAttribute(d.toString()));
						}
					}
				}
			}
		}
		// conf must exist before the three parceAdditionParams calls, since each stores its result
		// into conf. The key of each call is also the key generate later reads back.
		conf = new ModuleConfiguration(impl, type, con, proc, panValid, panInvalid, panCapture, panIin, uid, uid24, locale, closeDaySchedule);
		parceAdditionParams(PROCESSOR, proc, el);
		parceAdditionParams(CONNECTOR, con, el);
		parceAdditionParams(getKey(), impl, el);
	}

	@Override
	public Node generate(Document doc) {
		// Stays null when no configuration is set, so the caller receives null instead of an empty
		// element.
		Element root = null;
		if (conf != null) {
			root = doc.createElement(getKey());
			// With no name, impl is written as the literal word impl and no module params node is
			// added; otherwise the module params node becomes the first child.
			if(conf.getName() != null) {
				root.setAttribute(IMPL, conf.getName());
				Node conParams = generateAdditionParams(getKey(), conf.getName(), doc);
				if (conParams != null)
					root.appendChild(conParams);
			} else {
				root.setAttribute(IMPL, IMPL);
			}
			// type follows the same name check, so a configuration without a name gets
			// DEFAULT_TYPE even if its type field is set.
			if(conf.getName() != null) {
				root.setAttribute(TYPE, conf.getType());
			} else {
				root.setAttribute(TYPE, DEFAULT_TYPE);
			}
			// connector is written in every case, while processor, locale and the uids are skipped
			// when null or empty.
			root.setAttribute(CONNECTOR, conf.getConnector());
			Node conParams = generateAdditionParams(CONNECTOR, conf.getConnector(), doc);
			if (conParams != null)
				root.appendChild(conParams);
			if (conf.getProcessor() != null && !conf.getProcessor().isEmpty()) {
				root.setAttribute(PROCESSOR, conf.getProcessor());
				Node procParams = generateAdditionParams(PROCESSOR, conf.getProcessor(), doc);
				if (procParams != null)
					root.appendChild(procParams);
			}
			if (conf.getLocale() != null && !conf.getLocale().isEmpty()) {
				root.setAttribute(LOCALE, conf.getLocale());
			}
			if (conf.getUid() != null && !conf.getUid().isEmpty()) {
				root.setAttribute(UID, conf.getUid());
			}
			if (conf.getUid24() != null && !conf.getUid24().isEmpty()) {
				root.setAttribute(UID24, conf.getUid24());
			}
			// panfilter is appended even when all four lists are empty. parse reads the four tags
			// back by name, so their order here does not affect a round trip.
			Element filter = doc.createElement(PANFILTER);
			root.appendChild(filter);
			Element node;
			List<String> panValid = conf.getPanValid();
			List<String> panInvalid = conf.getPanInvalid();
			List<String> panCapture = conf.getPanCapture();
			List<String> panIin = conf.getPanIin();
			if (panValid != null && panValid.size() > 0) {
				for (int i = 0; i < panValid.size(); i++) {
					node = doc.createElement(VALID);
					node.setTextContent(panValid.get(i));
					filter.appendChild(node);
				}
			}
			if (panInvalid != null && panInvalid.size() > 0) {
				for (int i = 0; i < panInvalid.size(); i++) {
					node = doc.createElement(INVALID);
					node.setTextContent(panInvalid.get(i));
					filter.appendChild(node);
				}
			}
			if (panCapture != null && panCapture.size() > 0) {
				for (int i = 0; i < panCapture.size(); i++) {
					node = doc.createElement(CAPTURE);
					node.setTextContent(panCapture.get(i));
					filter.appendChild(node);
				}
			}
			if (panIin != null && panIin.size() > 0) {
				for (int i = 0; i < panIin.size(); i++) {
					node = doc.createElement(IIN);
					node.setTextContent(panIin.get(i));
					filter.appendChild(node);
				}
			}
		}
		return root;
	}

	public ModuleConfiguration getConfiguration() {
		return conf;
	}

	/**
	 * Builds a fresh section for the type, loads it with the params parse stored under the same
	 * type key, and lets it render them. Returns null when no section class exists for this
	 * implementation.
	 */
	private Node generateAdditionParams(String type, String impl, Document doc) {
		AdditionParamsSection sect;
		if ((sect = getAdditionParamsSection(type, impl)) != null) {
			AdditionParams params = conf.getAdditionParams().get(type);
			sect.putParams(params);
			return sect.generate(doc);
		}
		return null;
	}

	/**
	 * The section parses the whole cardmodule element, not a child of it, and its result replaces
	 * any earlier entry under type. With no section class, nothing is stored.
	 */
	private void parceAdditionParams(String type, String impl, Element parent) throws ParseException {
		AdditionParamsSection sect;
		if ((sect = getAdditionParamsSection(type, impl)) != null) {
			sect.parse(parent);
			conf.putAdditionParams(type, sect.getParams());
		}
	}

	/**
	 * Builds the class name from type and impl. For example, type "connector" with impl "abc"
	 * gives ru.torteza.cards.v2.connector.abc.ParamsSection. The class needs an accessible
	 * no-argument constructor. An unknown type, a missing class, a failed instantiation or a class
	 * that is not an AdditionParamsSection all yield null rather than an error.
	 */
	private AdditionParamsSection getAdditionParamsSection(String type, String impl) {
		String path;
		switch(type) {
			case CONNECTOR : {
				path = "ru.torteza.cards.v2.connector";
				break;
			}
			case PROCESSOR : {
				path = "ru.torteza.cards.v2.processor";
				break;
			}
			case MODULE : {
				path = "ru.torteza.cards.v2.module";
				break;
			}

			default: return null;
		}
		try {
			Object obj;
			// Each call creates a new instance, so a section keeps no state between parse and
			// generate. An exception thrown by the class's constructor is not among those caught
			// and reaches the caller.
			if (!((obj = Class.forName(path + "." + impl + ".ParamsSection").newInstance()) instanceof AdditionParamsSection)) {
				return null;
			} else {
				return (AdditionParamsSection) obj; 
			}
		} catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
			return null;
		}
	}	
}
