/*
 * Reads city profiles from an XML file once, on first request, into a map keyed by each city
 * element's code attribute, and hands out the profile for a code. Each city element gives a mask
 * and an array of rules built from its nested "i" elements. getProfile and loadProfiles share the
 * profiles field: whichever runs first parses the file, and after that neither reads it again.
 */
package ru.torteza.parser.city;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class CityProfileLoader {
    private final static Logger LOG = LoggerFactory.getLogger("pay");

    private final File file;
    /**
     * Null until the first load. It is set to an empty map before parsing, so a failed or partial
     * parse is kept as is and not retried.
     */
    private Map<String, CityProfile> profiles;
    /**
     * Returned for unknown codes. It has an empty mask and no rules, so findOperator gives null
     * and applyReplacement returns the number unchanged.
     */
    private final CityProfile emptyProfile;

    private CityProfileLoader(File file) {
        this.file = file;
        emptyProfile = new CityProfile("", new LocalCapacityElement[]{});
    }

    private CityProfile getProfile(final String code) {
        if(profiles == null) {
            profiles = new HashMap<>();
            try {
                DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                dbFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
                DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                Document doc = dBuilder.parse(file);

                doc.getDocumentElement().normalize();
                Element root = doc.getDocumentElement();
                NodeList cities = root.getElementsByTagName("city");

                if (cities != null && cities.getLength() != 0) {
                    for (int i = 0; i < cities.getLength(); i++) {
                        Element item = (Element) cities.item(i);
                        String cityCode = item.getAttribute("code");
                        String cityMask = item.getAttribute("mask");
                        // Matches "i" elements at any depth under the city, in document order,
                        // which is the order the rules are later tried in.
                        NodeList param = item.getElementsByTagName("i");
                        LocalCapacityElement[] elements = new LocalCapacityElement[param.getLength()];
                        for (int j = 0; j < param.getLength(); j++) {
                            Element p = (Element) param.item(j);
                            // A missing attribute reads as an empty string, so a missing or
                            // non-numeric "p" throws NumberFormatException, which ends the whole
                            // load at this city; cities read before it stay in the map. The
                            // "regex" attribute becomes the validate pattern and "replace" the
                            // replace pattern.
                            elements[j] = new LocalCapacityElement(Short.parseShort(p.getAttribute("p")), p.getAttribute("regex"), p.getAttribute("replace"), p.getAttribute("value"));
                        }
                        // A repeated city code replaces the profile stored earlier.
                        profiles.put(cityCode, new CityProfile(cityMask, elements));
                    }
                }
            } catch (Exception e) {
                LOG.error("Load error: {}", e.getMessage());
            }
        }
        // A code with no stored profile, including null, falls back to emptyProfile.
        CityProfile profile = profiles.get(code);
        return profile != null ? profile : emptyProfile;
    }

    private void loadProfiles() {
        // Does nothing once profiles exists, whether it was filled by an earlier call here or by
        // getProfile.
        if (profiles != null) return;
        profiles = new HashMap<>();
        try {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            dbFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(file);

            doc.getDocumentElement().normalize();
            Element root = doc.getDocumentElement();
            NodeList cities = root.getElementsByTagName("city");

            if (cities == null || cities.getLength() == 0) return;

            for (int i = 0; i < cities.getLength(); i++) {
                Element item = (Element) cities.item(i);
                String cityCode = item.getAttribute("code");
                String cityMask = item.getAttribute("mask");
                NodeList param = item.getElementsByTagName("i");
                LocalCapacityElement[] elements = new LocalCapacityElement[param.getLength()];
                for (int j = 0; j < param.getLength(); j++) {
                    Element p = (Element) param.item(j);
                    elements[j] = new LocalCapacityElement(Short.parseShort(p.getAttribute("p")), p.getAttribute("regex"), p.getAttribute("replace"), p.getAttribute("value"));
                }
                profiles.put(cityCode, new CityProfile(cityMask, elements));
            }
        } catch (Exception e) {
            LOG.error("Load error: {}", e.getMessage());
        }
    }

}
