/*
 * Holds terminal risk management parameters for known application identifiers in static state,
 * filled from an XML document and queried by the card's AID bytes. load parses a
 * terminalRiskManagement root whose "default" child overwrites the shared default TRMProperties in
 * place, and whose "appRM" children each become a KnownAID key mapped to its own TRMProperties.
 * searchTRM walks those entries in insertion order and returns the first supported match, or the
 * shared default. load never clears the map, so repeated calls add to what earlier calls stored,
 * and searchTRM before any load returns a freshly constructed default.
 */
package ru.torteza.lookup;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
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

/**
 * Класс RiskManagementAIDList представляет собой
 * реализацию хранилища параметров терминального рискменеджмента.
 * <p/>
 * Статический класс RiskManagementAIDList содержит список TRM-параметров
 * для поддерживаемых терминалом AID. Для загрузки данных TRM-параметров
 * необходимо вызвать метод load().
 * @see KnownAIDList
 * @see TRMProperties
 */
public class RiskManagementAIDList {

    /**
     * Returned by searchTRM whenever nothing matches; being final, a "default" element mutates
     * this same instance, so callers holding it from an earlier search see the new values.
     */
    private static final TRMProperties defaultTRM = new TRMProperties();
    /**
     * Insertion order follows the XML, so when several entries could match, such as a short prefix
     * entry listed before a longer exact one, the one earlier in the file wins.
     */
    private static final Map<KnownAIDList.KnownAID, TRMProperties> knownAIDsMap = new LinkedHashMap<KnownAIDList.KnownAID, TRMProperties>();

    /**
     * Производит поиск TRM-параметров в соответствии с заданным AID.
     * Если для заданного AID, поиск параметров не дал результатов, то
     * возвращаются значения параметров по умолчанию.
     *
     * @param aid AID проверяемой карты
     * @return набор TRM-параметров, если найдено совпадение по AID, иначе,
     * записи TRM-параметров по умолчанию.
     */
    public static TRMProperties searchTRM(byte[] aid) {
        TRMProperties res = null;

        // The break after a match makes the first matching entry the result; later entries are
        // never compared.
        for (Map.Entry<KnownAIDList.KnownAID, TRMProperties> pair : knownAIDsMap.entrySet()) {
            KnownAIDList.KnownAID k = pair.getKey();

            // An unsupported entry is skipped even when its AID matches, so a card whose only
            // match is unsupported gets the defaults.
            if (!k.isSupported()) continue;

            byte[] knownAid = k.getAID().getAIDBytes();

            // Prefix match: known A0 00 00 00 03 (5 bytes) against card A0 00 00 00 03 10 10 (7
            // bytes) copies the card's first 5 bytes, compares them and matches.
            if (k.partialMatchAllowed()) {
                // A card AID shorter than the known one cannot carry it as a prefix, and skipping
                // it also keeps arraycopy from reading past the end of aid.
                if (aid.length < knownAid.length) continue;
                byte[] partAid = new byte[knownAid.length];
                System.arraycopy(aid, 0, partAid, 0, partAid.length);
                if (Arrays.equals(knownAid, partAid)) {
                    res = pair.getValue();
                    break;
                }

            } else if (knownAid.length == aid.length && Arrays.equals(knownAid, aid)) {
                res = pair.getValue();
                break;
            }

        }

        if (res == null) {
            return defaultTRM;
        }
        return res;
    }

    /**
     * Выполняет загрузку из указанного файла TRM-параметров.
     *
     * @param file файл-источник
     * @throws ResourceErrorException при возникновении ошибки чтения файла.
     */
    public static void load(File file) throws ResourceErrorException {
        try (FileInputStream fis = new FileInputStream(file)) {
            load(fis);
        } catch (IOException ex) {
            throw new ResourceErrorException(ex);
        }
    }

    /**
     * Выполняет загрузку TRM-параметров из указанного потока.
     *
     * @param is поток чтения
     * @throws ResourceErrorException при возникновении ошибки чтения файла.
     */
    public static void load(InputStream is) throws ResourceErrorException {
        try {

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

            // Disable external entities
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

            DocumentBuilder db = dbf.newDocumentBuilder();
            // The stream is not closed here; only the File overload closes the stream it opens.
            Document doc = db.parse(is);
            Element aidListElement = doc.getDocumentElement();

            // The root name is compared ignoring case, and a wrong root throws an unchecked
            // RuntimeException rather than ResourceErrorException.
            if (!"terminalRiskManagement".equalsIgnoreCase(aidListElement.getNodeName())) {
                throw new RuntimeException(new StringBuilder("Unexpected Root Element: <")
                        .append(aidListElement.getNodeName()).append("> . Expected <terminalRiskManagement>").toString());
            }

            NodeList aidListNodes = aidListElement.getChildNodes();

            for (int i = 0; i < aidListNodes.getLength(); i++) {
                Node aidListChildObject = aidListNodes.item(i);

                // Only element children are handled, so whitespace text and comments between
                // entries are ignored.
                if (aidListChildObject.getNodeType() == Node.ELEMENT_NODE) {
                    Element appElement = (Element) aidListChildObject;
                    String appElementName = appElement.getNodeName();

                    // "default" is matched case-sensitively while "appRM" ignores case, so an
                    // element named "Default" reaches the else branch and throws.
                    if ("default".equals(appElementName)) {
                        // A missing or non-numeric attribute makes parseLong or parseInt throw
                        // NumberFormatException, which escapes unwrapped; setters already run keep
                        // their new values, so the shared default can be left partly updated.
                        defaultTRM.setTerminalFloorLimit(Long.parseLong(appElement.getAttribute("terminalFloorLimit")));
                        defaultTRM.setThresholdValue(Long.parseLong(appElement.getAttribute("thresholdValue")));
                        defaultTRM.setTargetPercentage(Integer.parseInt(appElement.getAttribute("targetPercentage")));
                        defaultTRM.setMaximumTargetPercentage(Integer.parseInt(appElement.getAttribute("maximumTargetPercentage")));

                    } else if ("appRM".equalsIgnoreCase(appElementName)) {
                        String aidStr = appElement.getAttribute("AID");
                        AID aid = new AID(aidStr);
                        // parseBoolean gives true only for "true" in any case, so an absent
                        // Supported attribute yields an unsupported entry that searchTRM skips.
                        boolean supported = Boolean.parseBoolean(appElement.getAttribute("Supported"));
                        String asiStr = appElement.getAttribute("ASI");
                        String name = appElement.getAttribute("Name");
                        String description = appElement.getAttribute("Description");

                        TRMProperties trm = new TRMProperties();
                        trm.setTerminalFloorLimit(Long.parseLong(appElement.getAttribute("terminalFloorLimit")));
                        trm.setThresholdValue(Long.parseLong(appElement.getAttribute("thresholdValue")));
                        trm.setTargetPercentage(Integer.parseInt(appElement.getAttribute("targetPercentage")));
                        trm.setMaximumTargetPercentage(Integer.parseInt(appElement.getAttribute("maximumTargetPercentage")));

                        // valueOf throws IllegalArgumentException unless ASI is exactly a constant
                        // name; entries put by earlier elements stay in the map.
                        knownAIDsMap.put(new KnownAIDList.KnownAID(name, aid, supported, KnownAIDList.ApplicationSelectionIndicator.valueOf(asiStr), description), trm);

                    } else {
                        throw new RuntimeException(new StringBuilder("Unexpected XML Element: <")
                                .append(appElementName).append("> . Expected <appRM>").toString());
                    }

                }
            }
        } catch (ParserConfigurationException | SAXException | IOException ex) {
            // Only these checked parser and I/O errors are wrapped; runtime exceptions from the
            // parsing above reach the caller unchanged.
            throw new ResourceErrorException(ex);
        }
    }

}
