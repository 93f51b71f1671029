/*
 * Loads the terminal's known AIDs from XML into one static list shared by every caller. load(File)
 * opens the file and hands the stream to load(InputStream). That method parses the document and
 * turns each element child of the root into a KnownAID. Only then does it swap the whole list
 * under a lock on the list, so a parse that fails leaves the previous list in place. getKnownAIDs
 * returns a read-only view of that same list.
 */
package ru.torteza.lookup;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import ru.torteza.common.ResourceErrorException;
import ru.torteza.iso7816.AID;

/**
 * The AIDs the terminal knows, loaded from an XML file whose elements carry the same attributes as
 * RiskManagementAIDList's appRM elements (AID, Supported, ASI, Name, Description).
 * @see RiskManagementAIDList
 */
public class KnownAIDList {

    /**
     * How a card AID is matched against a known one: whole, or by the known AID as a prefix.
     */
    public enum ApplicationSelectionIndicator {
        EXACT_MATCH,
        PARTIAL_MATCH
    }

    /**
     * Immutable record of one known application; the name and description are free text taken from
     * the XML.
     */
    public static class KnownAID {
        private final String name;
        private final AID aid;
        private final boolean supported;
        private final ApplicationSelectionIndicator asi;
        private final String description;

        public KnownAID(String name, AID aid, boolean supported, ApplicationSelectionIndicator asi, String description) {
            this.name = name;
            this.aid = aid;
            this.supported = supported;
            this.asi = asi;
            this.description = description;
        }

        public String getName() {
            return name;
        }

        public AID getAID() {
            return aid;
        }

        public boolean isSupported() {
            return supported;
        }

        public boolean partialMatchAllowed() {
            return asi == ApplicationSelectionIndicator.PARTIAL_MATCH;
        }

        public String getDescription() {
            return description;
        }
    }

    /**
     * Replaced as a whole by load; the list's own monitor guards the clear-and-add pair.
     */
    private static final List<KnownAID> knownAIDs = new ArrayList<KnownAID>();

    /**
     * A view, not a copy: callers cannot change it, but its contents change when load runs again.
     */
    public static List<KnownAID> getKnownAIDs() {
        return Collections.unmodifiableList(knownAIDs);
    }

    /**
     * An IOException from opening or closing the file, such as a missing file, comes out as
     * ResourceErrorException; the stream is closed before this method returns.
     */
    public static void load(File file) throws ResourceErrorException {
        try (FileInputStream fis = new FileInputStream(file)) {
            load(fis);
        } catch (IOException ex) {
            throw new ResourceErrorException(ex);
        }
    }

    public static void load(InputStream is) throws ResourceErrorException {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // External general and parameter entities are not loaded, so parsing reads only the
            // given stream.
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(is);
            // Only direct children of the root element count; elements nested deeper are ignored.
            NodeList nodes = doc.getDocumentElement().getChildNodes();
            List<KnownAID> loaded = new ArrayList<KnownAID>();
            for (int i = 0; i < nodes.getLength(); i++) {
                Node node = nodes.item(i);
                // Whitespace text and comments between the elements are skipped.
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    Element e = (Element) node;
                    // A missing attribute reads as an empty string, so Supported then parses to
                    // false. An ASI that is not exactly EXACT_MATCH or PARTIAL_MATCH makes valueOf
                    // throw IllegalArgumentException, which is not wrapped and leaves the old
                    // list.
                    loaded.add(new KnownAID(e.getAttribute("Name"), new AID(e.getAttribute("AID")),
                            Boolean.parseBoolean(e.getAttribute("Supported")),
                            ApplicationSelectionIndicator.valueOf(e.getAttribute("ASI")),
                            e.getAttribute("Description")));
                }
            }
            synchronized (knownAIDs) {
                knownAIDs.clear();
                knownAIDs.addAll(loaded);
            }
        } catch (ParserConfigurationException | SAXException | IOException ex) {
            throw new ResourceErrorException(ex);
        }
    }
}
