/*
 * Turns a scenario XML document, taken from a file or a string, into a Scenario model. The file
 * path picks how bytes are read: decrypted and gunzipped, gunzipped, or read as is. Then a DOM
 * builder configured from the static flag set parses them. parseDomElement reads the root
 * attributes and the optional payment parameters, and sends every "screen" element to the
 * ScreenParser registered for its type. It then puts the results together with the feature masks
 * and a slave-scenario parser tied to the source file. The parser maps are filled once in the
 * static initializer and shared with helper code through static getters.
 */
package ru.torteza.parser.adv.v2;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import ru.torteza.input.model.RowParams;
import ru.torteza.input.model.advanced.AdvancedScreenDescription;
import ru.torteza.input.model.advanced.PaymentParams;
import ru.torteza.input.model.advanced.Scenario;
import ru.torteza.input.model.advanced.configuration.RuntimeConfiguration;
import ru.torteza.parser.BaseElementParser;
import ru.torteza.parser.ParseElementSearcher;
import ru.torteza.parser.ParseException;
import ru.torteza.parser.ParserParams;
import ru.torteza.parser.adv.ScenarioParser;
import ru.torteza.parser.adv.v2.actions.ParseAction;
import ru.torteza.parser.adv.v2.fields.FieldParser;
import ru.torteza.parser.adv.v2.screens.ScreenParser;
import ru.torteza.parser.decrypt.DecryptUtils;

/**
 * Парсер сценария для дескриптора сценария.
 */
public class ScenarioParserW3C extends BaseElementParser implements ScenarioParser {

    public static final long serialVersionUID = 0L;
    /**
     * Список экранов.
     * где:
     * ключ - название обрабатываемого экрана
     * значение - обработчик
     */
    private static final Map<String, ScreenParser> screensMap;
    /**
     * Maps an action element name to its parser; ScenarioHelper.createActionSequence looks up
     * child tags here.
     */
    private static final Map<String, ParseAction> actionsMap;
    /**
     * Список полей.
     */
    private static final Map<String, FieldParser> fieldsMap;
    /**
     * Bean map for the row-params.
     */
    private static final Map<String, RowParams> rowParamsMap = new HashMap<String, RowParams>();
    /**
     * Bit set of ParserParams flags shared by every instance; it defaults to ID1_FIX_EMPTY (16),
     * so XInclude stays enabled. Being volatile, a value written by setParams is seen by threads
     * that later read it.
     */
    private static volatile int params = ParserParams.ID1_FIX_EMPTY;

    static {
        // The maps are filled once when the class is loaded, before any parse call can use them.
        screensMap = ParseElementSearcher.getAllScreens();
        actionsMap = ParseElementSearcher.getAllActions();
        fieldsMap = ParseElementSearcher.getAllFields();
    }

    public static Map<String, ScreenParser> getScreensMap() {
        return screensMap;
    }

    public static Map<String, ParseAction> getActionsMap() {
        return actionsMap;
    }

    public static Map<String, FieldParser> getFieldsMap() {
        return fieldsMap;
    }

    /**
     * Returns the static map object itself; parseDomElement passes it on only when it holds
     * entries.
     */
    public static Map<String, RowParams> getRowParamsMap() {
        return rowParamsMap;
    }

    public static int getParams() {
        return params;
    }

    /**
     * Установить набор параметров парсеру.
     * @param params набор параметров.
     */
    @Override
    public void setParams(int params) {
        // Writes the static field, so the new flags apply to every instance, not only this one.
        ScenarioParserW3C.params = params;
    }

    /**
     * Проверка имени экрана.
     * Вернёт корректное имя, приведенное к нижнему регистру.
     * @param screenName экран из аттрибута.
     * @return название экрана.
     * @throws ParseException В случае не валидного названия экрана.
     */
    private static String getValidScreenName(String screenName)
            throws ParseException {
        if (screenName == null || screenName.isEmpty()) {
            throw new ParseException("Screen name not specified.");
        }

        // Без схемы
        int index = screenName.indexOf('/');
        // Only a slash after the first character cuts the name, so "Payment/v2" becomes "payment"
        // while "/x" stays "/x".
        if (index > 0) {
            screenName = screenName.substring(0, index);
        }

        return screenName.toLowerCase();
    }

    /**
     * Получение дескриптора документа.
     * @param file файл XML
     * @return дескриптор документа.
     * @throws ParseException ошибка создания парсера, разбора XML или чтения файла.
     */
    private static Document getDocument(final File file)
            throws ParseException {
        try {
            // The file URI is given as the system ID, so relative references in the document, such
            // as XInclude targets, resolve against the file's location.
            return createDocumentBuilder().parse(getInputStream(file), file.toURI().toString());
        } catch (final SAXException | IOException | ParserConfigurationException ex) {
            throw new ParseException(ex);
        }
    }

    /**
     * Возвращает документ, сформированный на основании строки XML.
     * @param document текст в формате XML
     * @return дескриптор документа.
     */
    private static Document getDocument(final String document)
            throws ParseException {
        try {
            // The text is encoded as UTF-8 and no system ID is given, so the document has no
            // file-based base URI.
            return createDocumentBuilder().parse(new ByteArrayInputStream(document.getBytes("UTF-8")));
        } catch (final SAXException | IOException | ParserConfigurationException ex) {
            throw new ParseException(ex);
        }
    }

    private static InputStream getInputStream(final File file)
            throws IOException {
        final InputStream fis;
        // A ".enc" file is decrypted with the configured password and the result is then read as
        // gzip, so encrypted scenarios must be compressed before encryption.
        if (file.getAbsolutePath().endsWith(".enc")) {
            String password = RuntimeConfiguration.getInstance().getPassword();
            fis = openGZIPInputStream(DecryptUtils.decrypt(file, password));
        } else if (file.getAbsolutePath().endsWith(".gz")) {
            fis = openGZIPInputStream(new FileInputStream(file));
        } else {
            fis = new FileInputStream(file);
        }

        // All three branches are wrapped in one buffer, so the DOM parser reads them the same way.
        return new BufferedInputStream(fis);
    }

    private static GZIPInputStream openGZIPInputStream(final InputStream stream)
            throws IOException {
        try {
            // The GZIPInputStream constructor reads the gzip header at once, so a non-gzip stream
            // fails here.
            return new GZIPInputStream(stream);
        } catch (IOException ex) {
            // The underlying stream is closed before the error is rethrown, because no caller
            // holds it yet.
            stream.close();
            throw ex;
        }
    }

    private static DocumentBuilder createDocumentBuilder()
            throws ParserConfigurationException {
        final DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        // XInclude is turned on unless bit 256 (DISABLE_XML_INCLUDES) is set; with the default
        // value 16 the test gives 0, so includes are processed.
        if ((params & ParserParams.DISABLE_XML_INCLUDES) == 0) {
            try {
                // Set the XInclude processing to true to handle Xinclude
                dbFactory.setXIncludeAware(true);
                // skip generation of xml:base attribute
                dbFactory.setFeature("http://apache.org/xml/features/xinclude/fixup-base-uris", false);
            } catch (final Throwable ex) {
                // not supported by the parser; keep the defaults
            }
        }
        dbFactory.setNamespaceAware(true);
        // External general and parameter entities and external DTD loading are turned off, so
        // parsing does not read those external resources.
        dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        final DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
        return dBuilder;
    }

    @Override
    public Scenario parse(File file) throws ParseException {
        if (file == null) {
            // A null file gives NullPointerException rather than ParseException.
            throw new NullPointerException("File is null");
        }
        Document doc = getDocument(file);
        // normalize merges adjacent text nodes, so attribute and text reads see one node.
        doc.getDocumentElement().normalize();
        Element el = doc.getDocumentElement();
        return parseDomElement(el, file);
    }

    @Override
    public Scenario parse(String document) throws ParseException {
        Document doc = getDocument(document);
        doc.getDocumentElement().normalize();
        Element el = doc.getDocumentElement();
        // With no file, the ScreenParserImpl built below returns an empty map of slave screens.
        return parseDomElement(el, (File) null);
    }

    private Scenario parseDomElement(Element el, File file) throws ParseException {
        String begin = getAttribute(el, "begin");
        // Only "begin" is required; the other start attributes may be null.
        if (begin == null) {
            throw new ParseException("The startup screen is not set");
        }
        String beginProcess = getAttribute(el, "begin-process");
        String beginEdit = getAttribute(el, "begin-edit");
        String beginTemplate = getAttribute(el, "begin-template");
        String beginTemplateEdit = getAttribute(el, "begin-template-edit");
        String cardHandler = getAttribute(el, "scard-handler");
        String attrChangeNumber = getAttribute(el, "chnum-name");
        final String changeNumber = attrChangeNumber != null ? attrChangeNumber : "chnum";
        ParserContext context = new ParserContext();
        NodeList payParams = el.getElementsByTagName("payment-params");
        PaymentParams paymentParams = null;
        // getElementsByTagName searches all descendants, so payment parameters are read only when
        // exactly one such element exists; with none or several, paymentParams stays null.
        if (payParams.getLength() == 1) {
            Element scenParams = (Element) payParams.item(0);
            paymentParams = new PaymentParams();
            paymentParams.setKey(getAttribute(scenParams, "key"));
            paymentParams.setDistributionType(getAttribute(scenParams, "distribution-type"));
            String singleCheck = getAttribute(scenParams, "single-check");
            // Boolean.parseBoolean is true only for "true" in any case; a missing attribute (null)
            // or any other text gives false.
            paymentParams.setSingleCheck(Boolean.parseBoolean(singleCheck));
            String firstParam = getAttribute(scenParams, "first-params-context");
            paymentParams.setFirstParamsContext(Boolean.parseBoolean(firstParam));
            String allowReturn = getAttribute(scenParams, "allow-return");
            paymentParams.setAllowReturn(Boolean.parseBoolean(allowReturn));
        }

        NodeList screen = el.getElementsByTagName("screen");
        if (screen.getLength() == 0) {
            throw new ParseException("Screens were not found");
        }
        Map<String, AdvancedScreenDescription> screens = new HashMap<String, AdvancedScreenDescription>();
        for (int i = 0; i < screen.getLength(); i++) {
            Element item = (Element) screen.item(i);
            String name = getValidScreenName(item.getAttribute("type"));
            ScreenParser screenParser = screensMap.get(name);

            // неизвестный тип экрана обрабатывается парсером по умолчанию
            if (screenParser == null) {
                // An unknown screen type falls back to the parser registered as "default"; only
                // when none is registered does parsing fail.
                screenParser = screensMap.get("default");
            }

            if (screenParser == null) {
                throw new ParseException("Unknown type screen: " + name);
            }
            final AdvancedScreenDescription asd = screenParser.parse(item, context);
            // A screen parser may return null, and such a screen is left out of the map.
            if (asd != null) {
                // Screen IDs must be unique across the whole document; the second screen with an
                // ID already seen aborts parsing.
                if (screens.get(asd.getDescription().getId()) != null) {
                    throw new ParseException("Duplicated IDs screens: " + asd.getDescription().getId());
                }
                screens.put(asd.getDescription().getId(), asd);
            }
        }

        final String feats = getAttribute(el, "features");
        final String cFeats = getAttribute(el, "check-features");
        // The attribute counts only if it is all digits: features="4" with context features 1
        // gives 4 | 1 = 5, while "-1" or "0x4" gives 0 and leaves just the context's bits.
        final int features = (feats != null && feats.matches("\\d+") ? Integer.parseInt(feats) : 0) | context.getFeatures();
        // A missing or non-numeric check-features attribute gives -1.
        final int checkFeatures = cFeats != null && cFeats.matches("\\d+") ? Integer.parseInt(cFeats) : -1;
        // The ScreenParserImpl keeps this parser and the source file, so the slave scenario can be
        // parsed later, when it is asked for.
        return new Scenario(begin, beginProcess, beginEdit, cardHandler, changeNumber, screens, paymentParams, loadPrefillItems(el),
                features, checkFeatures, new ScreenParserImpl(this, file), beginTemplate,
                rowParamsMap.isEmpty() ? null : rowParamsMap, beginTemplateEdit);
    }
}
