/*
 * Runs XPath queries against an XML file under the configured home directory and turns matched
 * nodes into InputElements placed in the context. The single map pairs a query with templates
 * filled from the first matching node; the nodeset map pairs a query with one template filled once
 * per matching element, with its position available as @{index}. Queries may contain context
 * variables, resolved by ActionParams.substituteVariables before compiling. Results from all
 * queries are collected and added to the context in one putAll before context.execute().
 */
package ru.torteza.input.model.advanced.actions.simple;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.advanced.actions.ActionContext;
import ru.torteza.input.model.advanced.actions.ActionElement;
import ru.torteza.input.model.advanced.actions.ActionParams;
import ru.torteza.input.model.advanced.actions.ExecuteException;
import ru.torteza.input.model.advanced.configuration.AppConfiguration;

/*
* Класс выполняет простые XPath запросы, когда по XPath запросу должен вернуться 
* в точности один узел или набор узлов типа nodeset.
*/
public class XPath implements ActionElement {

    private String fileName;
    private Map<String, List<InputElement>> single;
    private Map<String, InputElement> nodeset;

    /**
     * All three arguments are required; empty maps are accepted here, but execute rejects the case
     * where both are empty.
     */
    public XPath(String fileName, Map<String, List<InputElement>> single, Map<String, InputElement> nodeset) {
        if (fileName == null || fileName.isEmpty()) {
            throw new IllegalArgumentException("FileName is null");
        }
        if (single == null) {
            throw new IllegalArgumentException("Rules for single node is null");
        }
        if (nodeset == null) {
            throw new IllegalArgumentException("Rules for node set is null");
        }
        this.fileName = fileName;
        this.single = single;
        this.nodeset = nodeset;
    }

    @Override
    public void execute(ActionContext context) throws ExecuteException {
        /*
        1) single: key="" element key/title="" value/title=""
        2) nodeset: key element template, key-template, etc
        */
        String home = AppConfiguration.getInstance().getHomePath();
        if (home == null) {
            throw new ExecuteException("RuntimeConfiguration is not inited, you must set-up data-source dir");
        }
        if (single.size() + nodeset.size() == 0) {
            throw new ExecuteException("There are no rules");
        }
        // fileName is resolved against the home path, so "data/a.xml" is read from inside that
        // directory.
        File source = new File(home, fileName);
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // внешние сущности не загружаются
            disableFeature(factory, "http://xml.org/sax/features/external-general-entities");
            disableFeature(factory, "http://xml.org/sax/features/external-parameter-entities");
            // Entity references are kept as reference nodes instead of being replaced by their
            // text.
            factory.setExpandEntityReferences(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.parse(source);
            XPathFactory xPathFactory = XPathFactory.newInstance();
            javax.xml.xpath.XPath xpath = xPathFactory.newXPath();
            // Results are gathered here first, so an exception in any query before putAll leaves
            // the context without any of this action's entries.
            Map<String, Object> result = new HashMap<>();
            //запросы на единственный узел:
            for (Map.Entry<String, List<InputElement>> entry : single.entrySet()) {
                XPathExpression expr = xpath.compile(processRequest(entry.getKey(), context));
                // NODE evaluation yields the first matching node in document order, or null when
                // nothing matches, in which case that query's templates produce nothing.
                Node node = (Node) expr.evaluate(doc, XPathConstants.NODE);
                if (node != null) {
                    for (InputElement template : entry.getValue()) {
                        InputElement rie = process(template, null, node);
                        result.put(rie.getKey(), rie);
                    }
                }
            }
            //Запросы на NODESET
            for (Map.Entry<String, InputElement> entry : nodeset.entrySet()) {
                XPathExpression expr = xpath.compile(processRequest(entry.getKey(), context));
                NodeList nl = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
                if (nl != null) {
                    for (int i = 0; i < nl.getLength(); i++) {
                    	// A match that is not an element, such as an attribute or text node, fails
                    	// this cast and ends in the wrapped ExecuteException below.
                    	Element el = (Element) nl.item(i);
                        InputElement rie = process(entry.getValue(), i, el);
                        // Results are keyed by the filled-in key, so a template key like
                        // "row_@{index}" gives row_0, row_1 and so on; a key without a per-node
                        // part leaves only the last node's element in the map.
                        result.put(rie.getKey(), rie);
                    }
                }
            }
            context.putAll(result);
            context.execute();
        } catch (Exception e) {
            throw new ExecuteException("Error on xpath request, file=" + fileName, e);
        }
    }

    // отключает возможность парсера, если он её поддерживает
    private static void disableFeature(DocumentBuilderFactory factory, String feature) {
        try {
            factory.setFeature(feature, false);
        } catch (ParserConfigurationException e) {
            // парсер не поддерживает эту возможность
        }
    }

    private String processRequest(String request, ActionContext context) throws ExecuteException {
        return ActionParams.substituteVariables(request, context);
    }

    /**
     * Builds a new InputElement from the template: flags are taken over as they are, and every
     * text field passes through replace with the node's attributes.
     */
    private InputElement process(InputElement template, Integer index, Node node) {
        Map<String, String> attr = getAttributes(index, node);
        InputElement res = new InputElement();
        res.setFlags(template.getFlags());
        res.setKey(replace(template.getKey(), attr));
        res.setKeyTitle(replace(template.getKeyTitle(), attr));
        res.setKeyTitleId(replace(template.getKeyTitleId(), attr));
        res.setOriginalValue(replace(template.getOriginalValue(), attr));
        res.setValue(replace(template.getValue(), attr));
        res.setValueTitle(replace(template.getValueTitle(), attr));
        res.setValueTitleId(replace(template.getValueTitleId(), attr));
        return res;
    }

    /*
    Замена всех атрибутов @{attribute} на их значения в атрибутах node
    */
    private String replace(String value, Map<String, String> attr) {
        if (value == null || value.isEmpty() || !value.contains("@{") || !value.contains("}")) {
            return value;
        }
        for (Map.Entry<String, String> entry : attr.entrySet()) {
            // For example "@{id}-@{index}" with id "7" and index "2" becomes "7-2".
            value = value.replace("@{" + entry.getKey() + "}", entry.getValue());
            // подстановок больше нет — остальные атрибуты не перебираем
            if (!value.contains("@{")) {
                break;
            }
        }
        return value;
    }

    //Get all node attributes and add index with the "index" name
    private Map<String, String> getAttributes(Integer index, Node node) {
        Map<String, String> attr = new HashMap<>();
        if (index != null) {
            // Index goes in first, so a node attribute literally named "index" overwrites it;
            // single queries pass null and get no @{index}.
            attr.put("index", index.toString());
        }
        NamedNodeMap nnm = node.getAttributes();
        for (int i = 0; i < nnm.getLength(); i++) {
            Node n = nnm.item(i);
            attr.put(n.getNodeName(), n.getNodeValue());
        }
        return attr;
    }

    @Override
    public String toString() {
        return "XPath{" +
                "fileName='" + fileName + '\'' +
                ", single=" + single +
                ", nodeset=" + nodeset +
                '}';
    }
}
