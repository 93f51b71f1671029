/*
 * Holds one card module's settings as CardModuleSection builds them: implementation, connector and
 * processor names, four PAN filter lists, uids, locale, type and close-day schedule. Every field
 * except additionParams is fixed at construction. additionParams starts empty and is filled only
 * through the package-private putAdditionParams, keyed by section kind (processor, connector or
 * cardmodule).
 */
package ru.torteza.cards.v2.module.conf;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.torteza.cards.v2.module.CloseDaySchedule;

public class ModuleConfiguration {
	private final String name;
	private final String connector;
	private final String processor;
	private final List<String> panValid;
	private final List<String> panInvalid;
	private final List<String> panCapture;
	private final List<String> panIin;
	private final Map<String, AdditionParams> additionParams;
	private final String uid;
	private final String uid24;
	private final String locale;
	private final String type;
	private final CloseDaySchedule closeDaySchedule;
	/**
	 * TORTEZA_POS is the type CardModuleSection writes when the configuration has no name.
	 */
	public static final String TORTEZA_POS = "softlogicpos";
	public static final String SERIAL_POS = "serialpos";

	/**
	 * The type comes second, after name, but is stored in type. The lists are stored as passed,
	 * not copied, so later changes made by the caller show through the getters.
	 */
	public ModuleConfiguration(String name, String cardModuletype, String connector, String processor,
			List<String> panValid, List<String> panInvalid, List<String> panCapture, List<String> panIin,
			String uid, String uid24, String locale, CloseDaySchedule closeDaySchedule) {
		this.name = name;
		this.connector = connector;
		this.processor = processor;
		this.panValid = panValid;
		this.panInvalid = panInvalid;
		this.panCapture = panCapture;
		this.panIin = panIin;
		this.uid = uid;
		this.uid24 = uid24;
		this.locale = locale;
		this.type = cardModuletype;
		this.closeDaySchedule = closeDaySchedule;
		additionParams = new HashMap<>();
	}

	public String getName() {
		return name;
	}
	public String getConnector() {
		return connector;
	}
	public String getProcessor() {
		return processor;
	}
	public List<String> getPanValid() {
		return panValid;
	}
	public List<String> getPanInvalid() {
		return panInvalid;
	}
	public List<String> getPanCapture() {
		return panCapture;
	}
	public List<String> getPanIin() {
		return panIin;
	}
	public String getUid() {
		return uid;
	}
	public String getUid24() {
		return uid24;
	}
	public String getLocale() {
		return locale;
	}
	public CloseDaySchedule getCloseDaySchedule() {
		return closeDaySchedule;
	}

	/**
	 * A second put under the same type replaces the first entry.
	 */
	void putAdditionParams(String type, AdditionParams params) {
		additionParams.put(type, params);
	}

	public String getType() {
		return type;
	}

	public Map<String, AdditionParams> getAdditionParams() {
		return additionParams;
	}
}
