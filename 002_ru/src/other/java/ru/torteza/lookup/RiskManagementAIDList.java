/*
 * Keeps terminal risk management settings for known application identifiers (AIDs), filled from an
 * XML document and queried by AID bytes. load parses a root element named terminalRiskManagement:
 * a "default" child overwrites the fields of the shared default settings, and each "appRM" child
 * adds an entry in document order. searchTRM walks those entries in insertion order and returns
 * the settings of the first supported entry that matches; otherwise it returns the defaults. All
 * state is static and shared, and load adds to it without clearing, so entries must be loaded
 * before lookups can find them.
 */
package ru.torteza.lookup;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import ru.torteza.common.ResourceErrorException;
import ru.torteza.emv.TRMProperties;
import ru.torteza.iso7816.AID;

public class RiskManagementAIDList {

	/**
	 * Only one instance exists; load changes its fields in place, so every reference already
	 * returned by searchTRM reflects later loads.
	 */
	private final static TRMProperties defaultTRM = new TRMProperties();

	/**
	 * Insertion order means that when several entries could match (for example, overlapping
	 * prefixes), the one that appeared first in the XML wins.
	 */
	private static final Map<KnownAIDList.KnownAID, TRMProperties> knownAIDsMap = 
		new LinkedHashMap<KnownAIDList.KnownAID, TRMProperties>();

	/**
	 * Example: a partial-match entry A0000000031010 (7 bytes) and a card AID A000000003101001 (8
	 * bytes) match on the first 7 bytes, so that entry wins. An exact-only entry needs the same
	 * length and the same bytes. Unsupported entries are skipped.
	 */
	public static TRMProperties searchTRM(byte[] aidBytes) {

		TRMProperties res = null;

		Iterator<Map.Entry<KnownAIDList.KnownAID, TRMProperties>> iterator = knownAIDsMap
				.entrySet().iterator();

		while (iterator.hasNext()) {

			Map.Entry<KnownAIDList.KnownAID, TRMProperties> pair = iterator.next();

			KnownAIDList.KnownAID aid = pair.getKey();

			if (!aid.isSupported())
				continue;

			byte[] knownAidBytes = aid.getAID().getAIDBytes();

			boolean bFound = false;

			if (aid.partialMatchAllowed()) {

				// a shorter AID cannot start with the known prefix
				if (aidBytes.length < knownAidBytes.length)
					continue;

				// Only the first knownAidBytes.length bytes of the card AID are copied, which
				// turns the comparison into a prefix test.
				byte[] partAid = new byte[knownAidBytes.length];

				System.arraycopy(aidBytes, 0, partAid, 0, partAid.length);

				if (Arrays.equals(knownAidBytes, partAid))
					bFound = true;

			} else if (knownAidBytes.length == aidBytes.length) {

				if (Arrays.equals(knownAidBytes, aidBytes))
					bFound = true;
			}

			if (bFound) {
				res = pair.getValue();
				break;
			}
		}

		// The result is never null: with no match, the shared default settings come back.
		if (res == null) {
			res = defaultTRM;
		}

		return res;
	}

	public static void load(File file) throws ResourceErrorException {

		try {
			// Try-with-resources closes the file stream even if parsing throws; open and close
			// failures become ResourceErrorException.
			try (InputStream inputStream = new FileInputStream(file);) {
				load(inputStream);
			}
		} catch (IOException e) {
			throw new ResourceErrorException(e);
		}
	}

	public static void load(InputStream inputStream)
			throws ResourceErrorException {

		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Turning off both entity features stops the parser from pulling in content that a DTD
			// references from outside the document.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder docBuilder = dbf.newDocumentBuilder();

			Document doc = docBuilder.parse(inputStream);
			Element aidListElement = doc.getDocumentElement();

			// The root name is compared ignoring case.
			if (!"terminalRiskManagement".equalsIgnoreCase(
					aidListElement.getNodeName()))
				throw new RuntimeException("Unexpected Root Element: <"
						+ aidListElement.getNodeName() + "> . Expected <"
						+ "terminalRiskManagement" + ">");

			NodeList aidListNodes = aidListElement.getChildNodes();

			for (int i = 0; i < aidListNodes.getLength(); i++) {
				Node aidListChildObject;
				// Only element children count, so whitespace text and XML comments between entries
				// are ignored.
				if ((aidListChildObject = aidListNodes.item(i)).getNodeType() == Node.ELEMENT_NODE) {
					Element appElement = (Element) aidListChildObject;

					String appElementName = appElement.getNodeName();

					// "default" must match case exactly, while appRM ignores case; any other
					// element name aborts the load with a RuntimeException rather than
					// ResourceErrorException.
					if ("default".equals(appElementName)) {

						// DOM getAttribute returns "" for a missing attribute, so an omitted
						// numeric attribute makes the parse throw NumberFormatException.
						defaultTRM.setTerminalFloorLimit(Long
								.parseLong(appElement
										.getAttribute("terminalFloorLimit")));
						defaultTRM.setThresholdValue(Long
								.parseLong(appElement
										.getAttribute("thresholdValue")));
						defaultTRM
								.setTargetPercentage(Integer.parseInt(appElement
										.getAttribute("targetPercentage")));
						defaultTRM
								.setMaximumTargetPercentage(Integer
										.parseInt(appElement
												.getAttribute("maximumTargetPercentage")));
					} else if (!"appRM"
							.equalsIgnoreCase(appElementName)) {
						throw new RuntimeException("Unexpected XML Element: <"
								+ appElementName + "> . Expected <"
								+ "appRM" + ">");
					} else {
						String aidStr = appElement
								.getAttribute("AID");

						AID aid = new AID(aidStr);

						// Boolean.parseBoolean gives false for anything other than "true" in any
						// case, so an entry without Supported is never matched by searchTRM.
						boolean supported = Boolean.parseBoolean(appElement
								.getAttribute("Supported"));
						String asiStr = appElement
								.getAttribute("ASI");
						String name = appElement.getAttribute("Name");
						String description = appElement
								.getAttribute("Description");

						TRMProperties trm = new TRMProperties();
						trm.setTerminalFloorLimit(Long.parseLong(appElement
								.getAttribute("terminalFloorLimit")));
						trm.setThresholdValue(Long.parseLong(appElement
								.getAttribute("thresholdValue")));
						trm.setTargetPercentage(Integer.parseInt(appElement
								.getAttribute("targetPercentage")));
						trm.setMaximumTargetPercentage(Integer
								.parseInt(appElement
										.getAttribute("maximumTargetPercentage")));

						// ASI must equal an enum constant name exactly; a missing or unknown value
						// makes valueOf throw IllegalArgumentException.
						knownAIDsMap.put(new KnownAIDList.KnownAID(name, aid,
								supported,
								KnownAIDList.ApplicationSelectionIndicator.valueOf(asiStr),
								description), trm);
					}
				}
			}

		} catch (SAXException | IOException | ParserConfigurationException e) {
			throw new ResourceErrorException(e);
		}

	}
}
