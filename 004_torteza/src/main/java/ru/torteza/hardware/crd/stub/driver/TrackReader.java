/*
 * Loads and saves the stub card list as XML through the JDK DOM and transformer APIs. readXML and
 * readXMLSelected each parse the file anew through readRoot, so calling both reads it twice.
 * saveToXML rebuilds the whole document and writes it to the file. Errors are logged, not thrown:
 * reads fall back to an empty list or -1, and a failed save leaves only a log entry.
 */
package ru.torteza.hardware.crd.stub.driver;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The card file of the stub window:
 * {@code <cards selected="0"><card name=".." track1=".." track2=".." track3=".."/></cards>}.
 * A missing or unreadable file reads as no cards and no selection (-1).
 */
public final class TrackReader {

    private static final Logger log = Logger.getLogger(TrackReader.class);

    private TrackReader() {
    }

    public static List<CardInfo> readXML(String xmlFile) {
        List<CardInfo> res = new ArrayList<>();
        Element root = readRoot(xmlFile);
        if (root != null) {
            // Card elements match at any depth, in document order, so list positions follow the
            // file's order.
            NodeList nodes = root.getElementsByTagName("card");
            for (int i = 0; i < nodes.getLength(); i++) {
                Element card = (Element) nodes.item(i);
                // Under DOM, a missing attribute reads as an empty string, not null.
                res.add(new CardInfo(card.getAttribute("name"), card.getAttribute("track1"),
                        card.getAttribute("track2"), card.getAttribute("track3")));
            }
        }
        return res;
    }

    public static int readXMLSelected(String xmlFile) {
        Element root = readRoot(xmlFile);
        if (root == null) {
            return -1;
        }
        try {
            // An absent or non-numeric selected attribute fails to parse and gives -1. A number is
            // returned unchecked, even if it lies outside the card list.
            return Integer.parseInt(root.getAttribute("selected"));
        } catch (NumberFormatException ex) {
            return -1;
        }
    }

    public static void saveToXML(String xmlFile, List<CardInfo> cards, int selected) {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = doc.createElement("cards");
            // Stored unchecked, so -1 written here reads back as no selection.
            root.setAttribute("selected", Integer.toString(selected));
            doc.appendChild(root);
            for (CardInfo ci : cards) {
                Element card = doc.createElement("card");
                card.setAttribute("name", ci.getName());
                card.setAttribute("track1", ci.getTrack1());
                card.setAttribute("track2", ci.getTrack2());
                card.setAttribute("track3", ci.getTrack3());
                root.appendChild(card);
            }
            Transformer tr = TransformerFactory.newInstance().newTransformer();
            tr.setOutputProperty(OutputKeys.INDENT, "yes");
            tr.transform(new DOMSource(doc), new StreamResult(new File(xmlFile)));
        } catch (Exception ex) {
            log.error("Can't save cards to " + xmlFile, ex);
        }
    }

    private static Element readRoot(String xmlFile) {
        File file = new File(xmlFile);
        // A missing path or a directory returns null without logging, so having no file yet is not
        // treated as an error.
        if (!file.isFile()) {
            return null;
        }
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
        } catch (Exception ex) {
            log.error("Can't read cards from " + xmlFile, ex);
            return null;
        }
    }
}
