/*
 * Turns a scenario XML document, read from a file or from a string, into a Scenario model using
 * the JDK DOM parser. Files are opened by suffix: .enc files are decrypted and then gunzipped, .gz
 * files are gunzipped, and other files are read raw. The root element supplies the start screens
 * and options, an optional payment-params element and the screen elements. Each screen is
 * dispatched by its type to a parser from a map shared across instances. A ParserContext gathers
 * feature flags from the screen parsers, and the Scenario gets a slave parser that can later load
 * a companion _slave.xml file.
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
import ru.torteza.input.model.advanced.configuration.AppConfiguration;
import ru.torteza.parser.ElementParser;
import ru.torteza.parser.ParseException;
import ru.torteza.parser.ParserFacade;
import ru.torteza.parser.adv.ScenarioParser;
import ru.torteza.parser.adv.v2.actions.ActionParser;
import ru.torteza.parser.adv.v2.fields.FieldParser;
import ru.torteza.parser.adv.v2.screens.ScreenParser;
import ru.torteza.parser.crypto.EncryptedFiles;

@SuppressWarnings("DuplicatedCode")
public class ScenarioParserW3C extends ElementParser implements ScenarioParser {

  public static final long serialVersionUID = 0L;

  /**
   * Fetched once at class load from ParserFacade and shared by every instance; parseDomElement
   * looks screen parsers up here by lower-cased type name.
   */
  private static final Map<String, ScreenParser> screensMap;
  private static final Map<String, ActionParser> actionsMap;
  private static final Map<String, FieldParser> fieldsMap;
  /**
   * Static and shared across all parses; it is handed to each Scenario only when non-empty, and
   * null is passed otherwise.
   */
  private static final Map<String, RowParams> rowParamsMap = new HashMap<>();

  /**
   * Static, so setParams on any instance changes it for all of them; only bit 0x100 is read here,
   * and the default 16 leaves that bit clear, so XInclude stays on.
   */
  private static volatile int params = 16;

  static {
    screensMap = ParserFacade.getScreens();
    actionsMap = ParserFacade.getActions();
    fieldsMap = ParserFacade.getFields();
  }

  public static Map<String, ScreenParser> getScreensMap() {
    return screensMap;
  }

  public static Map<String, ActionParser> getActionsMap() {
    return actionsMap;
  }

  public static Map<String, FieldParser> getFieldsMap() {
    return fieldsMap;
  }

  public static Map<String, RowParams> getRowParamsMap() {
    return rowParamsMap;
  }

  public static int getParams() {
    return params;
  }

  @Override
  public void setParams(final int params) {
    ScenarioParserW3C.params = params;
  }

  /**
   * Keeps the part before the first slash and lower-cases it, so "Payment/Card" gives "payment". A
   * slash at index 0 is kept, so "/x" stays "/x"; a null or empty name throws.
   */
  private static String getValidScreenName(final String name) throws ParseException {
    if (name != null && ! name.isEmpty()) {
      final int index;
      String ret = name;

      if ((index = name.indexOf('/')) > 0) {
        ret = name.substring(0, index);
      }
      return ret.toLowerCase();
    } else {
      throw new ParseException("Screen name not specified.");
    }
  }

  private static Document getDocument(final File file) throws ParseException {
    try {
      // The file URI is passed as the system ID, so relative references such as XInclude hrefs
      // resolve against the file's location.
      return createDocumentBuilder().parse(getInputStream(file), file.toURI().toString());
    } catch (SAXException | IOException | ParserConfigurationException ex) {
      throw new ParseException(ex);
    }
  }

  private static Document getDocument(final String document) throws ParseException {
    try {
      return createDocumentBuilder()
          .parse(new ByteArrayInputStream(document.getBytes("UTF-8")));
    } catch (SAXException | IOException | ParserConfigurationException ex) {
      throw new ParseException(ex);
    }
  }

  private static InputStream getInputStream(final File file) throws IOException {
    final InputStream fis;

    // Chooses by the suffix of the absolute path: "42.enc" is decrypted and then gunzipped,
    // "42.xml.gz" is only gunzipped, and anything else is read directly. Every branch ends up
    // buffered.
    if (file.getAbsolutePath().endsWith(".enc")) {
      // ScenarioCache stores this password in AppConfiguration just before the load.
      final String password = AppConfiguration.getInstance().getDecryptPassword();
      fis = openGZIPInputStream(EncryptedFiles.openDecrypted(file, password));
    } else if (file.getAbsolutePath().endsWith(".gz")) {
      fis = openGZIPInputStream(new FileInputStream(file));
    } else {
      fis = new FileInputStream(file);
    }
    return new BufferedInputStream(fis);
  }

  /**
   * GZIPInputStream reads the gzip header in its constructor; if that fails, the wrapped stream is
   * closed here so its file handle is released, and the error is rethrown.
   */
  private static GZIPInputStream openGZIPInputStream(InputStream stream) throws IOException {
    try {
      return new GZIPInputStream(stream);
    } catch (IOException ex) {
      stream.close();
      throw ex;
    }
  }

  private static DocumentBuilder createDocumentBuilder() throws ParserConfigurationException {
    final DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();

    // Bit 0x100 disables XInclude processing
    if ((params & 0x100) == 0) {
      try {
        // Throwable is caught because a factory may reject XInclude with an unchecked exception;
        // parsing then goes on without XInclude.
        dbFactory.setXIncludeAware(true);
        // Stops the parser from adding xml:base attributes to included elements.
        dbFactory.setFeature("http://apache.org/xml/features/xinclude/fixup-base-uris", false);
      } catch (Throwable ignored) {}
    }
    try {
      // Turns off external general and parameter entities; a factory that does not know these
      // features keeps its defaults.
      dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    } catch (ParserConfigurationException ignored) {}
    dbFactory.setNamespaceAware(true);
    return dbFactory.newDocumentBuilder();
  }

  @SuppressWarnings("Duplicates")
  @Override
  public Scenario parse(final File file) throws ParseException {
    if (file == null) {
      throw new NullPointerException("File is null");
    }

    Document doc;

    doc = getDocument(file);
    // Merges adjacent text nodes so that later text reads see a single node.
    doc.getDocumentElement().normalize();

    Element el = doc.getDocumentElement();

    return parseDomElement(el, file);
  }

  @Override
  public Scenario parse(final String document) throws ParseException {
    Document doc;

    doc = getDocument(document);
    doc.getDocumentElement().normalize();

    Element el = doc.getDocumentElement();

    // With no file, the Scenario's slave parser returns an empty map.
    return parseDomElement(el, null);
  }

  private Scenario parseDomElement(Element el, File file) throws ParseException {
    String begin;
    String beginProcess;

    // A null begin attribute stops the parse; the other begin-* attributes may stay null.
    if ((begin = getAttribute(el, "begin")) == null) {
      throw new ParseException("The startup screen is not set");
    }

    beginProcess = getAttribute(el, "begin-process");

    final String beginEdit, beginTemplate, beginTemplateEdit;

    beginEdit = getAttribute(el, "begin-edit");
    beginTemplate = getAttribute(el, "begin-template");
    beginTemplateEdit = getAttribute(el, "begin-template-edit");

    final String cardHandler = getAttribute(el, "scard-handler");
    final String attrChangeNumber;
    final String changeNumber =
        (attrChangeNumber = getAttribute(el, "chnum-name")) != null ? attrChangeNumber : "chnum";

    final ParserContext context = new ParserContext();
    // getElementsByTagName searches all descendants; exactly one match is used, and zero or
    // several matches leave paymentParams null.
    final NodeList payParams = el.getElementsByTagName("payment-params");
    PaymentParams paymentParams = null;

    if (payParams.getLength() == 1) {
      final Element scenParams = (Element) payParams.item(0);
      String singleCheck;

      paymentParams = new PaymentParams();
      paymentParams.setKey(getAttribute(scenParams, "key"));
      paymentParams.setDistributionType(getAttribute(scenParams, "distribution-type"));

      singleCheck = getAttribute(scenParams, "single-check");
      // parseBoolean gives true only for "true" in any letter case, so a missing attribute means
      // false.
      paymentParams.setSingleCheck(Boolean.parseBoolean(singleCheck));

      String firstParam = getAttribute(scenParams, "first-params-context");
      paymentParams.setFirstParamsContext(Boolean.parseBoolean(firstParam));

      final String allowReturn = getAttribute(scenParams, "allow-return");
      paymentParams.setAllowReturn(Boolean.parseBoolean(allowReturn));
    }

    NodeList screen;

    // Screen elements are matched anywhere below the root, not only among direct children.
    if ((screen = el.getElementsByTagName("screen")).getLength() == 0) {
      throw new ParseException("Screens were not found");
    }

    Map<String, AdvancedScreenDescription> screens = new HashMap<>();

    for (int i = 0; i < screen.getLength(); i++) {
      final Element item = (Element) screen.item(i);
      // DOM getAttribute returns an empty string when type is absent, and getValidScreenName
      // rejects that.
      final String name = getValidScreenName(item.getAttribute("type"));
      ScreenParser screenParser;

      // An unregistered type falls back to the parser stored under "default"; the parse fails only
      // when that parser is missing too.
      if ((screenParser = screensMap.get(name)) == null) {
        screenParser = screensMap.get("default");
      }

      if (screenParser == null) {
        throw new ParseException(new StringBuilder("Unknown type screen: ").append(name).toString());
      }

      AdvancedScreenDescription asd;

      // A parser may return null to skip a screen; a second screen with an id already in use
      // aborts the whole parse.
      if ((asd = screenParser.parse(item, context)) != null) {
        if (screens.get(asd.getDescription().getId()) != null) {
          throw new ParseException(
              new StringBuilder("Duplicated IDs screens: ").append(asd.getDescription().getId()).
                  toString());
        }
        screens.put(asd.getDescription().getId(), asd);
      }
    }

    final String feats = getAttribute(el, "features");
    final String cFeats = getAttribute(el, "check-features");

    // Only all-digit values are parsed, and anything else counts as 0. The value is ORed with the
    // flags the screen parsers added: features="5" with context flags 2 gives 7.
    final int features = ((feats != null && feats.matches("\\d+")) ? Integer.parseInt(feats) : 0) |
        context.getFeatures();
    // -1 is used when check-features is absent or not all digits.
    final int checkFeatures = (cFeats != null && cFeats.matches("\\d+")) ?
        Integer.parseInt(cFeats) : -1;

    // The slave parser keeps this instance and the source file, which is null for string input, so
    // the _slave.xml companion can be parsed later on demand.
    return new Scenario(begin, beginProcess, beginEdit, cardHandler, changeNumber, screens,
        paymentParams, loadPrefillItems(el), features, checkFeatures,
        new ScreenParserImpl(this, file), beginTemplate,
        rowParamsMap.isEmpty() ? null : rowParamsMap, beginTemplateEdit);
  }

}
