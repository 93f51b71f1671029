/*
 * Reads and writes the gui section as three options: size, on-top and cursor. The default
 * constructor starts from size "", cursor false and on-top true. parse applies the same defaults
 * for missing options, so an empty gui element gives the default configuration.
 */
package ru.torteza.config.add;

import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.torteza.config.BaseSection;

public class GuiSection extends BaseSection {
	private static final String SIZE = "size";
	private static final String ON_TOP = "on-top";
	private static final String SHOW_CURSOR = "cursor";

	private GuiConfiguration conf;

	public GuiSection() {
		conf = new GuiConfiguration("", false, true);
	}

	/**
	 * A null configuration is rejected here, so generate and getConfiguration always have a value
	 * to work with.
	 */
	public GuiSection(GuiConfiguration conf) {
		if (conf == null) {
			throw new NullPointerException("GuiConfiguration is null");
		}
		this.conf = conf;
	}

	@Override
	public String getKey() {
		return "gui";
	}

	@Override
	public void parse(Element element) {
		Map<String, String> opts = readOptions(element);
		this.conf = new GuiConfiguration(
				readString(opts, SIZE, ""),
				readBoolean(opts, SHOW_CURSOR, false),
				readBoolean(opts, ON_TOP, true)
		);
	}

	@Override
	public Element generate(Document doc) {
		Element root = doc.createElement(getKey());
		// All three options are always written, so a later parse reads stored values rather than
		// defaults.
		writeOption(doc, root, SIZE, conf.getSize());
		writeOption(doc, root, ON_TOP, Boolean.toString(conf.isOnTop()));
		writeOption(doc, root, SHOW_CURSOR, Boolean.toString(conf.isShowCursor()));
		return root;
	}

	public GuiConfiguration getConfiguration() {
		return conf;
	}

	@Override
	public String getGroup() {
		return "various";
	}
}
