/*
 * Builds an information screen from its required field element, taking the key and image
 * attributes plus the element's text. The text is unescaped, passed through processPaths and
 * stripped of tagged sections before it is stored.
 */
package ru.torteza.parser.adv.v2.screens;

import org.w3c.dom.Element;

import ru.torteza.input.model.screen.description.InfoScreenDescription;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.parser.ParseException;
import ru.torteza.parser.ScreenComponent;

@ScreenComponent(name = "info")
public final class InfoParser extends ScreenParser {

	@Override
	protected final ScreenDescription parseScreen(Element el) throws ParseException {
		Element field = getNotNullElement(el, "field", "InfoScreen. Section 'field' not found");
		String key = getAttribute(field, "key");
		String image = getAttribute(field, "image");
		String info = field.getTextContent();
		if (key == null && info == null) {
			throw new ParseException("InfoScreen. Key and text are not set");
		}
		InfoScreenDescription sd = new InfoScreenDescription();
		sd.setKey(key);
		sd.setImage(image);
		if (info != null) {
			// A literal backslash followed by n becomes a real line break before the tag patterns
			// run.
			info = processPaths(info.trim().replace("\\n", "\n"));
			// Whole rma, keeper and tonline blocks are removed with their content, while terminal
			// tags are removed but their content stays. So
			// "a<keeper>x</keeper>b<terminal>c</terminal>" becomes "abc". Since '.' does not match
			// line breaks, a block spanning lines is left in place.
			sd.setInfo(info.replaceAll("<rma>.*</rma>|"
					+ "<keeper>.*</keeper>|"
					+ "<tonline>.*</tonline>|"
					+ "<terminal>|</terminal>",
					""));
		}
		return sd;
	}
}
