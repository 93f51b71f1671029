/*
 * Reads, and can write, an XML settings file through a list of ConfigSection objects. Each section
 * names an optional group element and a key element. load finds the group under the root, then the
 * key element, and hands that element to the section's read. save builds a fresh document the
 * other way round, creating each group once and appending what each section's generate returns. A
 * section that fails to parse is logged and skipped rather than stopping the load.
 */
package ru.torteza.config;

import java.io.File;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.slf4j.Logger;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Работа с файлом конфигурации.
 *
 */
public final class ConfigFile {

    private final File file;
    private final Logger logger;

    /**
     * Работа с указнным файлом
     *
     * @param file файл
     * @param log подсистема логгирования
     */
    public ConfigFile(File file, Logger log) {
        if (file == null) {
            throw new NullPointerException("File is null");
        }
        if (log == null) {
            throw new NullPointerException("Logger is null");
        }
        this.file = file;
        this.logger = log;
    }

    /**
     * Сохранение настроек в файл конфигурации.
     *
     * @param sections секции конфигурации
     * @throws Exception для ошибок DOM и пр.
     */
    private void save(List<ConfigSection> sections) throws Exception {
        try {
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            docFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

            Document doc = docBuilder.newDocument();
            Element root = doc.createElement("root");
            doc.appendChild(root);

            root.appendChild(doc.createComment("======================================================================"));
            String on = System.getProperty("os.name");
            String ov = System.getProperty("os.version");
            String jv = System.getProperty("java.version");
            // %70s right-aligns the text in 70 characters, the width of the separator line above;
            // longer text is kept whole.
            root.appendChild(doc.createComment(String.format("%70s", "Generated " + new Date() + "," + on + "(" + ov + ")," + jv)));

            Element r;
            Node el;
            for (ConfigSection sec : sections) {
                r = root;
                // A group element that already exists anywhere in the document is reused, so
                // sections sharing a group land in one element; otherwise a separator comment and
                // a new group element are appended to the root. A null group keeps r at the root.
                if (sec.getGroup() != null && (r = findElement(root, sec.getGroup())) == null) {
                    root.appendChild(doc.createComment("======================================================================"));
                    r = doc.createElement(sec.getGroup());
                    root.appendChild(r);
                }
                // A section may return null from generate, and then nothing is written for it.
                if ((el = sec.generate(doc)) != null) {
                    r.appendChild(el);
                }
            }
            Transformer transformer = TransformerFactory.newInstance().newTransformer();

            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
            DOMSource source = new DOMSource(doc);

            StreamResult result = new StreamResult(file);
            transformer.transform(source, result);

        } catch (DOMException ex) {
            // Only DOM errors are wrapped here; other checked exceptions propagate unchanged
            // through the throws clause.
            throw new Exception("Error on safe config", ex);
        }
    }

    public final void load(List<ConfigSection> sections) throws Exception {
        try {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            // With this feature the parser rejects any file carrying a DOCTYPE declaration by
            // throwing SAXException, which is wrapped below.
            dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(file);
            Element root = doc.getDocumentElement();
            doc.getDocumentElement().normalize();

            Element r, el;
            for (ConfigSection sec : sections) {
                r = root;
                if (sec.getGroup() != null) {
                    r = findElement(root, sec.getGroup());
                }
                // A missing group or key element leaves the section untouched, so it keeps
                // whatever state it had before load.
                if (r != null && (el = findElement(r, sec.getKey())) != null) {
                    try {
                        sec.read(el);
                    } catch (ParseException ex) {
                        // A parse failure in one section is logged and the loop goes on, so the
                        // remaining sections still load.
                        logger.info("Error on load section " + sec.getKey(), ex);
                    }
                }
            }
        } catch (SAXException ex) {
            // Only SAX parse errors are wrapped; a missing or unreadable file surfaces as the
            // IOException thrown by parse.
            throw new Exception("Error on load file", ex);
        }
    }

    /**
     * Поиск элемента по имени
     *
     * @param root секция поиска
     * @param name имя искомого элемента
     * @return найденное значение
     */
    private static Element findElement(Element root, String name) {
        NodeList nl;
        // getElementsByTagName searches the whole subtree in document order, not only direct
        // children, so the first match at any depth is returned; null means no element has that
        // name.
        if ((nl = root.getElementsByTagName(name)).getLength() > 0) {
            return (Element) nl.item(0);
        }
        return null;
    }
}
