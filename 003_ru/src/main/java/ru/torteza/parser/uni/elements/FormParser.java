/*
 * Reads form definitions from XML into Form objects. Input can be a file (plain, gzip, or
 * encrypted then gzipped, chosen by suffix), a stream, a string or a directory of form files. Each
 * route ends in parseDocument, which builds a namespace-aware DOM with external entities turned
 * off. XPath then selects form elements by local name, and parseForm turns each one into a Form
 * through ElementParsers.parseSequence plus the form's own attributes. The static flags, set
 * through setParams, are read each time a DocumentBuilder is made.
 */
package ru.torteza.parser.uni.elements;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import ru.torteza.input.model.RowParams;
import ru.torteza.input.model.advanced.PaymentParams;
import ru.torteza.input.model.advanced.configuration.AppConfiguration;
import ru.torteza.input.model.field.ScreenSequence;
import ru.torteza.input.model.form.Form;
import ru.torteza.input.model.screen.ButtonInit;
import ru.torteza.input.model.screen.description.SumScreenDescription;
import ru.torteza.parser.ElementParser;
import ru.torteza.parser.ParseException;
import ru.torteza.parser.crypto.EncryptedFiles;

/**
 * Parses xml forms to business objects
 */
public final class FormParser extends ElementParser implements ru.torteza.parser.uni.FormParser {

    /**
     * One map for the whole process: parseForm hands this same instance to every Form while it is
     * non-empty, and getRowParams exposes it directly.
     */
    private static final Map<String, RowParams> rowParams = new HashMap<String, RowParams>();
    /**
     * Static and volatile, so setParams on any instance applies to every later parse in all
     * threads; with the default 16, bit 0x100 is clear and XInclude is turned on.
     */
    private static volatile int flags = 16;

    @Override
    public final void setParams(int flags) {
        FormParser.flags = flags;
    }

    /**
     * возвращает набор флагов
     * @return набор флагов
     */
    public static int getParams() {
        return flags;
    }

    @Deprecated
    public static Map<String, RowParams> getRowParams() {
        return rowParams;
    }

    /**
     * Парсит форму с заданным service-id из файла
     */
    @Override
    public final Form parseFile(File file, String serviceId, File resDir) throws ParseException {
        try {
            // openFormFile chooses decryption and decompression from the file suffix;
            // parseFormById then needs exactly one form with the given service-id.
            return parseFormById(new InputSource(openFormFile(file)), serviceId, resDir);
        } catch (IOException ex) {
            throw new ParseException(ex);
        }
    }

    @Override
    public final Form parseStream(InputStream form, String serviceId, File resDir) throws ParseException {
        // The stream is parsed as given; unlike parseFile, no suffix-based decompression is
        // applied.
        return parseFormById(new InputSource(form), serviceId, resDir);
    }

    @Override
    public final Form parseString(String xml, String serviceId, File resDir) throws ParseException {
        // The string goes to the parser as characters, so neither the platform default charset
        // nor the encoding the XML declares changes its text.
        return parseFormById(new InputSource(new StringReader(xml)), serviceId, resDir);
    }

    /**
     * собирает все service-id, встречающиеся в файле
     */
    private List<Integer> readServiceIds(File formFile) throws ParseException {
        List<Integer> serviceIds = new ArrayList<Integer>();

        try {
            // Every form element in the file counts, however deeply nested; a missing or
            // non-numeric service-id makes Integer.parseInt throw a NumberFormatException, which
            // is not wrapped.
            Document doc = parseDocument(new InputSource(openFormFile(formFile)));
            NodeList formNodes = evaluateXPath(doc, "//*[local-name() = 'form']");
            for (int i = 0; i < formNodes.getLength(); i++) {
                Element form = (Element) formNodes.item(i);
                String serviceIdStr = form.getAttribute("service-id");
                int serviceId = Integer.parseInt(serviceIdStr);
                serviceIds.add(serviceId);
            }

            return serviceIds;
        } catch (XPathExpressionException ex) {
            throw new ParseException(ex);
        } catch (IOException ex) {
            throw new ParseException(ex);
        }
    }

    /**
     * Парсит в xml-документе всего одну форму по ее service-id
     */
    private Form parseFormById(InputSource is, String serviceId, File resDir) throws ParseException {
        try {
            Document doc = parseDocument(is);
            String query = "//*[local-name() = 'form'][@service-id='" + serviceId + "']";
            NodeList forms = evaluateXPath(doc, query);
            Form result;
            // No match and several matches are both errors, so a service-id must be unique within
            // the document.
            switch (forms.getLength()) {
                case 0:
                    throw new ParseException("Form not found");
                case 1:
                    Element formEl = (Element) forms.item(0);
                    result = parseForm(formEl, resDir);
                    break;
                default:
                    throw new ParseException("Too many forms found. Count="
                            + forms.getLength() + ". Service id" + serviceId);
            }
            return result;
        } catch (XPathExpressionException ex) {
            throw new ParseException(ex);
        }
    }

    /**
     * парсит весь xml документ в DOM
     */
    private static Document parseDocument(InputSource source) throws ParseException {
        try {
            // A new builder is made for each document, so a change to flags takes effect on the
            // next parse.
            DocumentBuilder dBuilder = createDocumentBuilder();
            return dBuilder.parse(source);
        } catch (ParserConfigurationException ex) {
            throw new ParseException(ex);
        } catch (SAXException ex) {
            throw new ParseException(ex);
        } catch (IOException ex) {
            throw new ParseException(ex);
        }
    }

    /**
     * Если файл явлеется зашифрованным - вытаскивает его расшифрованную версию в
     * поток
     */
    private InputStream openFormFile(File form) throws IOException {
        InputStream in;

        // The suffix decides the chain: ".enc" is decrypted with the configured password and then
        // gunzipped, ".gz" is only gunzipped, and anything else is read raw; for example
        // "10.xml.gz" goes through GZIPInputStream alone.
        if (form.getAbsolutePath().endsWith(".enc")) {
            final AppConfiguration cfg = AppConfiguration.getInstance();
            final String key = cfg.getDecryptPassword();
            InputStream is = openGzip(EncryptedFiles.openDecrypted(form, key));
            in = is;
        } else if (form.getAbsolutePath().endsWith(".gz")) {
            in = openGzip(new FileInputStream(form));
        } else {
            in = new FileInputStream(form);
        }
        return new BufferedInputStream(in);
    }

    private static GZIPInputStream openGzip(InputStream in) throws IOException {
        try {
            // The GZIPInputStream constructor reads the gzip header at once; if that fails, the
            // stream underneath is closed here before the exception is rethrown, since no caller
            // holds a reference to it.
            return new GZIPInputStream(in);
        } catch (IOException ex) {
            in.close();
            throw ex;
        }
    }

    /**
     * Static and synchronized, and flags is read once per call, so each builder gets the flag
     * value current when it was created.
     */
    private static synchronized DocumentBuilder createDocumentBuilder()
            throws ParserConfigurationException {

        final DocumentBuilderFactory dbFactory =
                DocumentBuilderFactory.newInstance();
        // XInclude stays on unless bit 0x100 of flags is set: flags 16 enables it, flags 0x110
        // disables it.
        final boolean xIncludeAware = (flags & 0x100) == 0;

        if (xIncludeAware) {
            try {
                // Any failure here, such as a factory without XInclude support or without the
                // fixup-base-uris feature, is swallowed and parsing goes on; turning that feature
                // off keeps included elements from receiving xml:base attributes.
                dbFactory.setXIncludeAware(true);
                dbFactory.setFeature("http://apache.org/xml/features/xinclude/fixup-base-uris", false);
            } catch (Throwable t) {
            }
        }
        // XInclude elements are recognised only by a namespace-aware parser.
        dbFactory.setNamespaceAware(true);
        // external entities are not resolved
        try {
            // A factory that lacks one of these features throws ParserConfigurationException; the
            // catch then skips the rest of the block, so any feature after the failing one stays
            // unset.
            dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (ParserConfigurationException ignore) {
        }
        return dbFactory.newDocumentBuilder();
    }

    @Override
    public final Map<Integer, Form> parseLocalized(File file, File resDir) throws ParseException {
        try {
            // The stream goes straight to parseForms, so the file is read raw, without the .gz or
            // .enc handling that parseFile applies.
            InputStream input = new FileInputStream(file);
            return parseForms(input, resDir);
        } catch (IOException ex) {
            throw new ParseException(ex);
        }
    }

    @Override
    public final Map<Integer, Form> parseVariants(File formDirectory, File resDir) throws ParseException {
        try {
            // Files arrive in descending name order and putAll overwrites, so when several files
            // define the same service-id the file with the smallest name wins, e.g. "1.xml" over
            // "2.xml".
            Map<Integer, Form> all = new HashMap<Integer, Form>();
            for (File form : listFormFiles(formDirectory)) {
                FileInputStream input = new FileInputStream(form);
                Map<Integer, Form> forms = parseForms(input, resDir);
                all.putAll(forms);
            }
            return all;
        } catch (IOException ex) {
            throw new ParseException(ex);
        }
    }

    /**
     * returns forms.xml and numbered .xml form files, sorted by name in descending order
     */
    private List<File> listFormFiles(File formsFolder) {
        File[] formArray = formsFolder.listFiles(new FormFileFilter());
        Arrays.sort(formArray, new FormFileComparator());
        return Arrays.asList(formArray);
    }

    private Map<Integer, Form> parseForms(InputStream form, File resDir) throws ParseException {
        try {
            Document doc = parseDocument(new InputSource(form));
            String query = "//*[local-name() = 'form']";
            NodeList formElements = evaluateXPath(doc, query);
            // Unlike the by-id route, any number of forms is accepted here, but there must be at
            // least one.
            if (formElements.getLength() == 0) {
                throw new ParseException("Form not found");
            }
            Map<Integer, Form> forms = new HashMap<Integer, Form>();
            for (int i = 0; i < formElements.getLength(); i++) {
                Element elForm = (Element) formElements.item(i);
                Form formModel = parseForm(elForm, resDir);
                String serviceId = elForm.getAttribute("service-id");
                // The service-id becomes the map key: a later form with the same id, in document
                // order, replaces the earlier one, and a non-numeric id throws an unwrapped
                // NumberFormatException.
                int id = Integer.parseInt(serviceId);
                forms.put(id, formModel);
            }
            return forms;
        } catch (XPathExpressionException ex) {
            throw new ParseException(ex);
        }

    }

    private Form parseForm(Element formElement, File resdir) throws ParseException {
        try {
            // Each form gets its own context, which carries the resource directory and redirect
            // parameters to the screen and field parsers reached through parseSequence.
            ParserContext context = new ParserContext();
            context.setResourceDir(resdir);

            List<String> redirect = new ArrayList<String>();
            String redirectStr = getAttribute(formElement, "redirect-params");
            // The list is trimmed as a whole and then entry by entry: " a, b ," gives ["a", "b"]
            // because split drops the trailing empty string, while "a,,b" keeps an empty middle
            // entry.
            if (redirectStr != null && !redirectStr.trim().isEmpty()) {
                redirectStr = redirectStr.trim();
                for (String entry : redirectStr.split(",")) {
                    redirect.add(entry.trim());
                }
            }
            context.setRedirectParams(redirect);

            String changeNumber = getAttribute(formElement, "chnum-name");
            String confirmSound = getAttribute(formElement, "confirm-sound");
            ScreenSequence forkedSequence = ElementParsers.parseSequence(context, formElement);
            String demandMessage = getAttribute(
                    getElement(formElement, "send-request"), "message");
            final String sum = getAttribute(formElement, "sum");
            final String sumView = getAttribute(formElement, "sum-view");
            String confirmSum = getAttribute(formElement, "confirm-screen");

            SumScreenDescription sumScreenDescription = new SumScreenDescription();
            // A missing sum attribute gives the type "sum", and a missing sum-view gives "id1";
            // sum-view sets both the title and the screen title.
            sumScreenDescription.setType(sum == null ? "sum" : sum);
            sumScreenDescription.setTitle(sumView == null ? "id1" : sumView);
            sumScreenDescription.setScreenTitle(sumView == null ? "id1" : sumView);
            // The sum screen gets a "cbc" button in addition to the prev, exit and next buttons
            // that other screens receive from defaultButtons.
            Map<String, ButtonInit> buttons = new HashMap<String, ButtonInit>();
            buttons.put("next", new ButtonInit(null));
            buttons.put("cbc", new ButtonInit(null));
            buttons.put("prev", new ButtonInit(null));
            buttons.put("exit", new ButtonInit(null));
            sumScreenDescription.setButtons(buttons);
            String minSumStr = getAttribute(formElement, "min-sum-limit");
            String maxSumStr = getAttribute(formElement, "max-sum-limit");
            String singleCheckStr = getAttribute(formElement, "single-check");
            PaymentParams paymentParams = new PaymentParams();
            // Boolean.parseBoolean ignores letter case and returns false for a missing attribute,
            // so "TRUE" counts as true and an absent single-check as false.
            paymentParams.setSingleCheck(Boolean.parseBoolean(singleCheckStr));
            String allowReturnFlag = getAttribute(formElement, "allow-return");
            paymentParams.setAllowReturn(Boolean.parseBoolean(allowReturnFlag));
            // The minimum and maximum sum limits reach Form as unconverted attribute strings.
            Form form = new Form(forkedSequence, demandMessage,
                    sumScreenDescription, confirmSum, minSumStr, maxSumStr, paymentParams);
            form.setPrefillItem(loadPrefillItems(formElement));
            form.setConfirmSound(confirmSound);
            form.setChangeNumber(changeNumber);
            // имеет смысл добавить, только если список не пустой
            form.setRowParams(rowParams.isEmpty() ? null : rowParams);
            return form;
        } catch (Exception ex) {
            throw new ParseException(ex);
        }
    }

    /**
     * Synchronized, and it builds a new XPathFactory and XPath on every call, because these
     * objects are not required to be thread-safe.
     */
    private synchronized static NodeList evaluateXPath(Document doc, String query) throws XPathExpressionException {
        XPathFactory xpf = XPathFactory.newInstance();
        XPath xPath = xpf.newXPath();

        return (NodeList) xPath.evaluate(query, doc, XPathConstants.NODESET);
    }
}
