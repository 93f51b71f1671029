package org.syvovio.gui;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XMLUtils {

   /**
    * Only direct Node.TEXT_NODE children are joined. CDATA sections and the text of nested
    * elements are left out.
    */
   public static String extractTextChildren(Element parentNode) {
      NodeList childNodes = parentNode.getChildNodes();
      StringBuilder result = new StringBuilder();

      for (int i = 0; i < childNodes.getLength(); i++) {
          Node node;
         if ((node = childNodes.item(i)).getNodeType() == Node.TEXT_NODE) {
            result.append(node.getNodeValue());
         }
      }

      return result.toString();
   }

   /**
    * Returns the named child of the given node.
    *
    * @param parentNode The parent to get a child from
    * @param nodeName The name of the child node to get
    * @return  the child node matching the name
    */
   public static Element getChild(Element parentNode, String nodeName) {
      // Returns the first direct child element with that name, or null when there is none.
      NodeList childNodes = parentNode.getChildNodes();
      for (int i = 0; i < childNodes.getLength(); i++) {
          Node node;
         if ((node = childNodes.item(i)).getNodeType() == Node.ELEMENT_NODE) {
            if (nodeName.equals(node.getNodeName())) {
               return (Element) node;
            }
         }
      }

      return null;
   }

   /**
    * Returns the textual children of the named child o the given node.  i.e.
    * "<node><child>text</child>text2</node>".getChild("node", "child") would
    * return "text".
    *
    * @param parentNode The parent node to get a child text value of
    * @param nodeName The node name of the text value to get
    * @return correct text node
    */
   public static String getStringFromChild(Element parentNode, String nodeName) {
       Element child;
       if ((child = getChild(parentNode, nodeName)) == null) {
         return null;
      }

      return extractTextChildren(child);
   }

   /**
    * Replaces every occurrence of one string with another.
    * 
    * @param string
    * @param from
    * @param to
    * @return 
    */
   public static String replace(String string, String from, String to) {
       // from must be non-empty, because indexOf("") is always 0 and the loop would never end. For
       // example, replace("a-b-c", "-", "+") gives "a+b+c".
       if (string.contains(from)) {
           final StringBuilder sb = new StringBuilder();
           int ix;
           while ((ix = string.indexOf(from)) >= 0) {
               sb.append(string.substring(0, ix)).append(to);
               string = string.substring(ix + from.length());
           }
           if (string.length() > 0) {
               sb.append(string);
           }
           return sb.toString();
       } else {
           return string;
       }
   }
   /**
    * Returns the output of DocumentBuilder.parse() on a given file name.
    * 
    * @param filename
    * @return 
    */
   public static Document getDocument(String filename) {
       // The name is lowercased before lookup, so files must be stored in lower case wherever
       // names are case-sensitive. Folders are joined without a separator, so each folder value
       // must end with one.
       filename = filename.toLowerCase();
       final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
       Document document = null;

       // Sources are tried in order: design folder, dev folder, jar resource. The first one that
       // parses wins.
       if (XMLGuiConfig.getDevDesignSourceFolder() != null
               && !XMLGuiConfig.getDevDesignSourceFolder().isEmpty()) {
           document = getDocumentFromFile(XMLGuiConfig.getDevDesignSourceFolder() + filename);
       }

       if (document == null && XMLGuiConfig.getDevSourceFolder() != null
               && !XMLGuiConfig.getDevSourceFolder().isEmpty()) {

           document = getDocumentFromFile(XMLGuiConfig.getDevSourceFolder() + filename);
       }

       if (document == null && XMLGuiConfig.getJarSource() != null
               && !XMLGuiConfig.getJarSource().isEmpty()) {
           // Per Class.getResourceAsStream, the path is relative to this class's package unless it
           // starts with "/".
           final InputStream consts = XMLUtils.class.getResourceAsStream(XMLGuiConfig.getJarSource() + filename);
           try {
               if (consts != null) {
                   document = dbf.newDocumentBuilder().parse(consts);
               }
           } catch (ParserConfigurationException | SAXException | IOException |
                   DOMException | NumberFormatException ignored) {
           }
       }
       return document;
   }

   private static Document getDocumentFromFile(String path) {
       final File file = new File(path);

       try {
           // A missing file and an unparsable file both give null, so the caller moves on to the
           // next source.
           if (!file.exists()) {
               return null;
           } else {
               return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(path);
           }

       } catch (final ParserConfigurationException | SAXException | IOException |
               DOMException | NumberFormatException ignored) {
           return null;
       }
   }

   /**
    * Returns the URL of the given file.
    * 
    * @param path to xml description file
    * @return url of xml description file or null if file is absent
    */
   public static URL getUrl(String path) {
       // Same search order as getDocument, with one more fallback: the bare path as a class
       // resource.
       path = path.toLowerCase();
       URL url;
       if ((url = getUrlFromFile(XMLGuiConfig.getDevDesignSourceFolder() + path)) == null) {
           url = getUrlFromFile(XMLGuiConfig.getDevSourceFolder() + path);
       }
       if (url == null) {
           url = XMLUtils.class.getResource(XMLGuiConfig.getJarSource() + path);
       }
       if (url == null) {
           url = XMLUtils.class.getResource(path);
       }
       return url;
   }

   private static URL getUrlFromFile(String path) {
       final File file;
       if ((file = new File(path)).exists()) {
           try {
               return file.toURI().toURL();
           } catch (final MalformedURLException e) {
           }
       }
       return null;
   }


}
