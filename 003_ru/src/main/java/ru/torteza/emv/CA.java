/*
 * Keeps certification authority public keys in one static map shared by all callers, filled by
 * load and read by getPublicKey. load parses the XML and builds the new keys in a local map before
 * it swaps the whole set in under the map's lock. A load that fails therefore leaves the previous
 * keys in place, and readers never see a half-filled map. Both sides key entries by RID and index
 * through key.
 */
package ru.torteza.emv;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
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
import ru.torteza.util.Util;

/**
 * Certification authority public keys, by RID and key index, loaded from an XML file whose
 * elements carry the attributes RID, Index, Exponent and Modulus (hex), like
 * {@code <publicKey RID="A000000003" Index="92" Exponent="03" Modulus="..."/>}.
 */
public final class CA {

    private static final Map<String, EMVPublicKey> keys = new HashMap<String, EMVPublicKey>();

    private CA() {
    }

    public static void load(File file) throws ResourceErrorException {
        // try-with-resources closes the stream whether the parse succeeds or throws.
        try (FileInputStream fis = new FileInputStream(file)) {
            load(fis);
        } catch (IOException ex) {
            throw new ResourceErrorException(ex);
        }
    }

    public static void load(InputStream is) throws ResourceErrorException {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // These two features turn off external entities, so the parser does not pull in
            // outside content named in the file.
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(is);
            // Only direct children of the root are read, whatever their element name; text and
            // comment nodes are skipped.
            NodeList nodes = doc.getDocumentElement().getChildNodes();
            Map<String, EMVPublicKey> loaded = new HashMap<String, EMVPublicKey>();
            for (int i = 0; i < nodes.getLength(); i++) {
                Node node = nodes.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    Element e = (Element) node;
                    byte[] rid = Util.fromHexString(e.getAttribute("RID"));
                    // Index is parsed as hex, so "92" gives 146.
                    int index = Integer.parseInt(e.getAttribute("Index"), 16);
                    // When a RID and index pair repeats, the entry that comes last wins.
                    loaded.put(key(rid, index), new EMVPublicKey(Util.fromHexString(e.getAttribute("Exponent")),
                            Util.fromHexString(e.getAttribute("Modulus"))));
                }
            }
            synchronized (keys) {
                // The old set is dropped first, so keys that are missing from the new file are
                // gone after a load.
                keys.clear();
                keys.putAll(loaded);
            }
        } catch (ParserConfigurationException | SAXException | IOException | IllegalArgumentException ex) {
            // A malformed Index throws NumberFormatException, which is an
            // IllegalArgumentException, so it too leaves as a ResourceErrorException.
            throw new ResourceErrorException(ex);
        }
    }

    /**
     * The key of the RID (first 5 bytes of an AID) and index; null when unknown.
     */
    public static EMVPublicKey getPublicKey(byte[] rid, int index) {
        synchronized (keys) {
            return keys.get(key(rid, index));
        }
    }

    private static String key(byte[] rid, int index) {
        // copyOf cuts a longer array, such as a full AID, to its first 5 bytes and pads a shorter
        // one with zero bytes, so only the RID part forms the key.
        byte[] r = java.util.Arrays.copyOf(rid, 5);
        // Masking with 0xFF makes a byte index of 0x92, read as -110, and the int 146 both give
        // the suffix "/146".
        return Util.byteArrayToHexString(r) + "/" + (index & 0xFF);
    }
}
