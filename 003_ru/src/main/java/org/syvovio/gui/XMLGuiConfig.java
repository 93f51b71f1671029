/*
 * Holds static, process-wide settings for the XML GUI. These are the folders and jar prefix that
 * XMLUtils searches for description files, three resource bundles for translated text, and named
 * fonts and colors read from constants.xml. setLocale reloads bundles when the locale changes or a
 * bundle is missing, and getString consults the style, main and jar bundles in that order. getFont
 * and getColor return null for every key until loadConstantsXML has filled the maps.
 */
package org.syvovio.gui;

import java.awt.Color;
import java.awt.Font;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;
import org.syvovio.gui.util.ColorFactory;
import org.syvovio.gui.util.FontFactory;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.torteza.gui.bundle.FileControl;

public class XMLGuiConfig {
    private static final Logger LOG = Logger.getLogger("gui");
    /**
     * Folder for source xml files
     */
    private static String devSourceFolder;
    /**
     * XMLUtils.getDocument checks this folder before devSourceFolder and skips it when null or
     * empty.
     */
    private static String devDesignSourceFolder = null;
    /**
     * Used as a classpath resource prefix and concatenated directly with the lower-cased file
     * name, so any trailing separator must be part of the value.
     */
    private static String jarSource = null;
    /**
     * Controls for loading translate bundles
     */
    public static FileControl control, styleControl;
    /**
     * Name of the system property read once in the static block below.
     */
    public static final String SOURCE = "javabuilders.dev.src";

    static {
        // Runs once at class load; the value is null when the property is unset, and
        // setDevSourceFolder can replace it later.
        devSourceFolder = System.getProperty(SOURCE);
    }

    /**
     * Starts null and is set to the default locale on the first setLocale call; it changes only
     * when the jar bundle is reloaded.
     */
    private static Locale locale;
    private static ResourceBundle styleBundle, bundle, jarBundle;
    /**
     * Replaced by a new map, not cleared, on each loadConstantsXML call.
     */
    private static Map<String, Font> fontsMap = new HashMap<String, Font>();
    private static Map<String, Color> colorsMap = new HashMap<String, Color>();

    /**
     * Update bundle for translates
     *
     * @param nLocale
     */
    public static synchronized void setLocale(final Locale nLocale) {

        try {

            // Because every bundle starts null, the first call loads all three even when nLocale
            // equals the default locale.
            if (locale == null) {
                locale = Locale.getDefault();
            }

            // The locale field is updated only in the third block, so all three comparisons use
            // the previous locale. If an earlier getBundle throws, the catch swallows it and the
            // later bundles and the locale stay unchanged. Loading with a custom control throws
            // NullPointerException when control or styleControl is still null.
            if (!nLocale.equals(locale) || styleBundle == null) {
                styleBundle = ResourceBundle.getBundle("style.messages", nLocale, styleControl);
            }

            if (!nLocale.equals(locale) || bundle == null) {
                bundle = ResourceBundle.getBundle("messages", nLocale, control);
            }

            if (!nLocale.equals(locale) || jarBundle == null) {
                locale = nLocale;
                // Loaded with the default lookup, without a custom FileControl.
                jarBundle = ResourceBundle.getBundle("ru.torteza.skin.smoke.bundle.messages", locale);
            }

        } catch (Throwable ignored) {

        }
    }

    /**
     * Setter for style bundle
     *
     * @param nBundle
     */
    public static void setStyleBundle(final ResourceBundle nBundle) {
        // Bypasses the locale check; a later setLocale with a different locale replaces a bundle
        // set here.
        styleBundle = nBundle;
    }

    /**
     * Setter for normal bundle
     *
     * @param nBundle
     */
    public static void setBundle(final ResourceBundle nBundle) {
        bundle = nBundle;
    }

    /**
     * Setter for bundle any jar
     *
     * @param nBundle
     */
    public static void setJarBundle(ResourceBundle nBundle) {
        jarBundle = nBundle;
    }

    /**
     * Return the Font from system font map by preset key
     *
     * @param obj String key
     * @return System font named by key, or null
     */
    public static Font getFont(final Object obj) {
        try {
            // Non-String keys, including null, give null, and so does an unknown String key.
            if (!(obj instanceof String)) {
                return null;
            }

            return fontsMap.get(obj);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Return the Color from system color map by preset key
     *
     * @param obj String key
     * @return System Color named by key, or null
     */
    public static Color getColor(final Object obj) {
        try {
            if (!(obj instanceof String)) {
                return null;
            }
            return colorsMap.get(obj);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Return localized string from some bundle,
     *
     * @param id
     * @return localized string
     */
    public static String getString(final String id) {
        // A missing key (MissingResourceException) or an unset bundle (NullPointerException) moves
        // on to the next bundle. Example: a key present only in "messages" fails in the style
        // bundle and is returned by the second lookup; a key found nowhere gives null.
        try {
            return styleBundle.getString(id);
        } catch (Throwable e) {
            try {
                return bundle.getString(id);
            } catch (Throwable ee) {
                try {
                    return jarBundle.getString(id);
                } catch (Throwable eee) {
                    return null;
                }
            }
        }
    }

    /**
     * Return folder for source
     *
     * @return source folder
     */
    public static String getDevSourceFolder() {
        return XMLGuiConfig.devSourceFolder;
    }

    /**
     * Return folder for source
     *
     * @return source folder
     */
    public static String getDevDesignSourceFolder() {
        return XMLGuiConfig.devDesignSourceFolder;
    }

    public static String getJarSource() {
        return XMLGuiConfig.jarSource;
    }

    /**
     * Set source folder for add resources
     *
     * @param devSourceFolder
     */
    public static void setDevSourceFolder(final String devSourceFolder) {
        XMLGuiConfig.devSourceFolder = devSourceFolder;
    }

    /**
     * Set source folder for add resources
     *
     * @param devDesignSourceFolder
     */
    public static void setDevDesignSourceFolder(final String devDesignSourceFolder) {
        XMLGuiConfig.devDesignSourceFolder = devDesignSourceFolder;
    }

    /**
     * Set source jar folder
     *
     * @param jarSource
     */
    public static void setJarSource(final String jarSource) {
        XMLGuiConfig.jarSource = jarSource;
    }

    /**
     * Method for load system colors and fonts from XML file
     */
    public static void loadConstantsXML() {
        // XMLUtils lower-cases the name and tries the design folder, the source folder, then the
        // jar prefix.
        final Document constantsXML = XMLUtils.getDocument("constants.xml");
        // The maps are replaced before the null check, so a missing constants.xml discards fonts
        // and colors from any earlier load.
        fontsMap = new HashMap<String, Font>();
        colorsMap = new HashMap<String, Color>();

        try {
            if (constantsXML == null) {
                LOG.info("Not found constants.xml");
                return;
            }

            final Element root = constantsXML.getDocumentElement();
            final NodeList mainNodes = root.getChildNodes();
            // Iterate within children
            for (int i = 0; i < mainNodes.getLength(); i++) {
                final Node node = mainNodes.item(i);
                // Whitespace text nodes have no children, so only container elements such as fonts
                // and colors are inspected.
                if (node.getChildNodes() != null && node.getChildNodes().getLength() > 0) {
                    if ("fonts".equals(node.getNodeName())) {
                        for (int j = 0; j < node.getChildNodes().getLength(); j++) {
                            final Node fontNode = node.getChildNodes().item(j);
                            if (fontNode != null && "font".equals(fontNode.getNodeName())) {
                                // The key is null when no key element exists; HashMap accepts it
                                // as a null key.
                                final String key = XMLUtils.getStringFromChild(((Element) fontNode), "key");
                                Element fontPropertyNode = XMLUtils.getChild((Element) fontNode, "property");
                                final String fontNameStr = fontPropertyNode.getAttribute("name");
                                String fontSizeStr;
                                // Example: <property name="fontSize">12</property> yields
                                // createFont(12). An empty property yields "", which parseInt
                                // rejects, and that ends the whole load in the catch below.
                                if (fontPropertyNode.getFirstChild() != null) {
                                    fontSizeStr = fontPropertyNode.getFirstChild().getNodeValue();
                                } else {
                                    fontSizeStr = "";
                                }
                                if (fontSizeStr != null) {
                                    final int fontSize = Integer.parseInt(fontSizeStr);
                                    // The property's name attribute selects the font style;
                                    // unrecognised names add nothing.
                                    if ("fontSize".equals(fontNameStr)) {
                                        fontsMap.put(key, FontFactory.getInstance().createFont(fontSize));
                                    } else if ("fontBoldSize".equals(fontNameStr)) {
                                        fontsMap.put(key, FontFactory.getInstance().createBoldFont(fontSize));
                                    } else if ("fontSemiBoldCapSize".equals(fontNameStr)) {
                                        fontsMap.put(key, FontFactory.getInstance().createSemiBoldCapFont(fontSize));
                                    } else if ("fontSemiBoldSize".equals(fontNameStr)) {
                                        fontsMap.put(key, FontFactory.getInstance().createSemiBoldFont(fontSize));
                                    }

                                }
                            }
                        }
                    } else if ("colors".equals(node.getNodeName())) {
                        for (int j = 0; j < node.getChildNodes().getLength(); j++) {
                            final Node fontNode = node.getChildNodes().item(j);
                            if (fontNode != null && "color".equals(fontNode.getNodeName())) {
                                final String key = XMLUtils.getStringFromChild(((Element) fontNode), "key");
                                final String colorName = XMLUtils.getStringFromChild(((Element) fontNode), "value");
                                // Entries with a missing or empty value are skipped; ColorFactory
                                // turns the name into a Color.
                                if (colorName != null && !colorName.isEmpty()) {
                                    final Color color = ColorFactory.getColor(colorName);
                                    colorsMap.put(key, color);
                                }
                            }
                        }
                    }
                }
            }

        } catch (final DOMException | NumberFormatException e) {
            LOG.error("Could not parse constants.xml", e);
        }
    }

    /**
     * Delegates to FontFactory, which createFont and the other font builders used by
     * loadConstantsXML call.
     */
    public static void setBaseRegularFont(Font nFont) {
        FontFactory.getInstance().setOpenSansRegularFont(nFont);
    }

    public static void setBaseBoldFont(Font nFont) {
        FontFactory.getInstance().setOpenSansBoldFont(nFont);
    }

    public static void setSemiboldFont(Font nFont) {
        FontFactory.getInstance().setOpenSansSemiboldFont(nFont);
    }

    public static void setSemiboldCapFont(Font nFont) {
        FontFactory.getInstance().setOpenSansSemiboldCapFont(nFont);
    }
}
