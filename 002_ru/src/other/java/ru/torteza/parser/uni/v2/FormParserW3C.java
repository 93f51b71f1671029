/*
 * Loads payment forms from XML into Form objects. A file is read as is, gunzipped, or decrypted
 * and then gunzipped depending on its suffix, parsed into a namespace-aware DOM, and searched with
 * XPath for every element whose local name is form. Single-form calls keep the one form whose
 * service-id equals the requested id; the bulk loaders parse every form and key it by its numeric
 * service-id. Each chosen element goes through loadFormFromElements, which reads form attributes,
 * hands the children to FormParserHelper.parceLayer and adds a default sum screen.
 */
package ru.torteza.parser.uni.v2;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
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
import ru.torteza.input.model.advanced.configuration.RuntimeConfiguration;
import ru.torteza.input.model.field.ScreenSequence;
import ru.torteza.input.model.form.Form;
import ru.torteza.input.model.screen.ButtonInit;
import ru.torteza.input.model.screen.description.SumScreenDescription;
import ru.torteza.parser.BaseElementParser;
import ru.torteza.parser.ParseException;
import ru.torteza.parser.decrypt.DecryptUtils;
import ru.torteza.parser.uni.FormParser;

/**
 * Парсер универсальной формы S-логика. Позволяет вытаскивать отдельные формы по их service-id
 * при помощи XPath.
 */
public class FormParserW3C extends BaseElementParser implements FormParser {

    /**
     * Допольнительные параметры парсинга
     */
    private static final Map<String, RowParams> rowParamsMap = new HashMap<String, RowParams>();
    /**
     * Параметры парсинга. Задается настройкой
     */
    private static volatile int params = 16;

    /**
     * Writes the static field, so a call through any instance changes how every later
     * DocumentBuilder is configured; in this class only bit 0x100 is read.
     */
    @Override
    public void setParams(int params) {
        FormParserW3C.params = params;
    }

    public static int getParams() {
        return params;
    }

    /**
     * Returns the shared static map itself; while it is non-empty, loadFormFromElements attaches
     * it to every form loaded afterwards.
     */
    @Deprecated
    public static Map<String, RowParams> getRowParamsMap() {
        return rowParamsMap;
    }

    /**
     * Метод чтения единой формы из переданного файла.
     *
     * @param file        файл единой формы
     * @param serviceId   сервис искомой формы
     * @param resourceDir каталог ресурсов
     * @return полностью распарсенная форма
     * @throws ParseException при ошибках
     */
    @Override
    public Form getForm(File file, String serviceId, File resourceDir) throws ParseException {
        try {
            // Failures while opening, decrypting or unzipping the file come up as IOException and
            // are rethrown as ParseException.
            return readForm(getInputStream(file), serviceId, resourceDir);
        } catch (IOException ex) {
            throw new ParseException(ex);
        }
    }

    /**
     * Метод чтения единой формы из переданного источника.
     *
     * @param source      источник единой формы
     * @param serviceId   сервис искомой формы
     * @param resourceDir каталог ресурсов
     * @return полностью распарсенная форма
     * @throws ParseException при ошибках
     */
    @Override
    public Form getForm(InputStream source, String serviceId, File resourceDir) throws ParseException {
        return readForm(source, serviceId, resourceDir);
    }

    /**
     * Метод чтения единой формы из переданной строки.
     *
     * @param source      строка с формой
     * @param serviceId   сервис
     * @param resourceDir каталог ресурсов
     * @return полностью распарсенная форма
     * @throws ParseException при ошибках
     */
    @Override
    public Form getForm(String source, String serviceId, File resourceDir) throws ParseException {
        // The string is passed to the parser as characters, so its text does not depend on the
        // platform default charset or the encoding declared in the XML.
        return readForm(new InputSource(new StringReader(source)), serviceId, resourceDir);
    }

    /**
     * Получение списка услуг, разобранных из указанной единой формы.
     * Требует единой формы.
     *
     * @return набор услуг
     */
    public List<Integer> getServices(File file) throws ParseException {
        // Collects the service-id of each form element as the XPath query returns them, duplicates
        // included. A form without the attribute gives an empty string from the DOM, and
        // Integer.parseInt then throws an unchecked NumberFormatException that passes both catch
        // blocks.
        List<Integer> result = new ArrayList<Integer>();
        try {
            Document document = getDocument(getInputStream(file));
            NodeList nl = execXPath(document, "//*[local-name() = 'form']");
            for (int i = 0; i < nl.getLength(); i++) {
                Element item = (Element) nl.item(i);
                String serviceId = item.getAttribute("service-id");
                result.add(Integer.parseInt(serviceId));
            }
            return result;
        } catch (XPathExpressionException ex) {
            throw new ParseException(ex);
        } catch (IOException ex) {
            throw new ParseException(ex);
        }
    }

    private Form readForm(InputStream stream, String serviceId, File resourceDir) throws ParseException {
        return readForm(new InputSource(stream), serviceId, resourceDir);
    }

    private Form readForm(InputSource source, String serviceId, File resourceDir) throws ParseException {
        try {
            Document document = getDocument(source);
            // Отбор по service-id выполняется без подстановки значения в XPath
            NodeList all = execXPath(document, "//*[local-name() = 'form']");
            List<Element> nl = new ArrayList<Element>();
            for (int i = 0; i < all.getLength(); i++) {
                Element item = (Element) all.item(i);
                // Plain string equality: Parser passes Short.toString(serviceId), so a request for
                // 12 arrives as "12" and does not match service-id="0012". Forms lacking the
                // attribute never match.
                if (item.hasAttribute("service-id") && item.getAttribute("service-id").equals(serviceId)) {
                    nl.add(item);
                }
            }
            Form form;
            // Exactly one match is required; zero or several matches both end in ParseException,
            // the latter reporting the count.
            switch (nl.size()) {
                case 0:
                    throw new ParseException("Form not found");
                case 1:
                    form = loadFormFromElements(nl.get(0), resourceDir);
                    break;
                default:
                    throw new ParseException("Too many forms found. Count=" + nl.size()
                            + ". Service id" + serviceId);
            }
            return form;
        } catch (XPathExpressionException th) {
            throw new ParseException(th);
        }
    }

    private static Document getDocument(InputStream source) throws ParseException {
        return getDocument(new InputSource(source));
    }

    private static Document getDocument(InputSource source) throws ParseException {
        try {
            return createDocumentBuilder().parse(source);
        } catch (ParserConfigurationException ex) {
            throw new ParseException(ex);
        } catch (SAXException ex) {
            throw new ParseException(ex);
        } catch (IOException ex) {
            throw new ParseException(ex);
        }
    }

    private InputStream getInputStream(File file) throws IOException {
        InputStream fis;
        // The suffix of the absolute path chooses the decoding. For .enc the password comes from
        // RuntimeConfiguration, which FormStore.tryLoad sets just before parsing, and the
        // decrypted bytes must be gzip data; .gz is only gunzipped; any other name, such as
        // forms.xml, is read as is.
        if (file.getAbsolutePath().endsWith(".enc")) {
            String password = RuntimeConfiguration.getInstance().getPassword();
            fis = openGZIPInputStream(DecryptUtils.decrypt(file, password));
        } else if (file.getAbsolutePath().endsWith(".gz")) {
            fis = openGZIPInputStream(new FileInputStream(file));
        } else {
            fis = new FileInputStream(file);
        }
        return new BufferedInputStream(fis);
    }

    /**
     * The GZIPInputStream constructor reads the gzip header at once and throws IOException when it
     * is missing; closing the source here releases the file, since the caller never receives a
     * stream to close.
     */
    private GZIPInputStream openGZIPInputStream(InputStream stream) throws IOException {
        try {
            return new GZIPInputStream(stream);
        } catch (IOException ex) {
            stream.close();
            throw ex;
        }
    }

    private static synchronized DocumentBuilder createDocumentBuilder() throws ParserConfigurationException {
        // A fresh factory per call, so the current value of params is applied each time a document
        // is parsed.
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();

        // XInclude is on unless bit 0x100 of params is set; fixup-base-uris off keeps included
        // elements from getting xml:base attributes. A parser that rejects either call keeps its
        // defaults.
        if ((params & 0x100) == 0) {
            try {
                dbFactory.setXIncludeAware(true);
                dbFactory.setFeature("http://apache.org/xml/features/xinclude/fixup-base-uris", false);
            } catch (Throwable th) {
                // XInclude не поддерживается парсером
            }
        }

        // Запрет внешних сущностей и внешних DTD
        try {
            // All three settings share one try, so if one is rejected the ones after it in this
            // block are not applied.
            dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (Throwable th) {
            // Настройка не поддерживается парсером
        }

        dbFactory.setNamespaceAware(true);
        return dbFactory.newDocumentBuilder();
    }

    @Override
    public Map<Integer, Form> loadAllForms(File formFile, File resourceDir) throws ParseException {
        try {
            return readForm(new FileInputStream(formFile), resourceDir);
        } catch (IOException ex) {
            throw new ParseException(ex);
        }
    }

    @Override
    public Map<Integer, Form> loadAllFormsFromDir(File formsDir, File resourceDir) throws ParseException {
        try {
            Map<Integer, Form> allForms = new HashMap<Integer, Form>();
            // Files come in descending name order and putAll lets later files overwrite earlier
            // keys: with forms.xml, 12xx.xml and 1234.xml the order is forms.xml, 12xx.xml,
            // 1234.xml ('f' sorts above digits, 'x' above '3'), so a service in 1234.xml wins over
            // the group file, which wins over forms.xml. A file with no form element throws and
            // aborts the whole load.
            for (File formFile : getFiles(formsDir)) {
                allForms.putAll(readForm(new FileInputStream(formFile), resourceDir));
            }
            return allForms;
        } catch (IOException ex) {
            throw new ParseException(ex);
        }
    }

    private List<File> getFiles(File formsFolder) {
        File[] array = formsFolder.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                String name = file.getName();
                // Accepts forms.xml in any letter case and names of one to four digits or x before
                // .xml, such as 0012.xml or 23xx.xml; 12345.xml and 12_ru.xml are left out.
                return file.isFile()
                        && ("forms.xml".equalsIgnoreCase(name)
                        || name.matches("[0-9x]{1,4}\\.xml"));
            }
        });
        Arrays.sort(array, new Comparator<File>() {
            @Override
            public int compare(File o1, File o2) {
                return o2.getName().compareTo(o1.getName());
            }
        });
        return Arrays.asList(array);
    }

    private Map<Integer, Form> readForm(InputStream stream, File resourceDir) throws ParseException {
        try {
            Document document = getDocument(stream);
            NodeList nl = execXPath(document, "//*[local-name() = 'form']");
            // A stream with no form element is an error, not an empty map.
            if (nl.getLength() == 0) {
                throw new ParseException("Form not found");
            }
            Map<Integer, Form> forms = new HashMap<Integer, Form>();
            for (int i = 0; i < nl.getLength(); i++) {
                Element elForm = (Element) nl.item(i);
                Form form = loadFormFromElements(elForm, resourceDir);
                String serviceId = elForm.getAttribute("service-id");
                // Two forms with the same service-id leave only the one later in the node list; a
                // missing or non-numeric attribute raises NumberFormatException, which is not
                // caught here.
                forms.put(Integer.parseInt(serviceId), form);
            }
            return forms;
        } catch (XPathExpressionException th) {
            throw new ParseException(th);
        }
    }

    private Form loadFormFromElements(Element elForm, File resourceDir) throws ParseException {
        try {
            // Each form gets its own parser context carrying the resource directory and the
            // redirect names used while parsing its children.
            FormParserContext parserContext = new FormParserContext();
            parserContext.setResourceDir(resourceDir);
            // Набор имен redirect для дальнейшей проверки
            List<String> paramList = new ArrayList<String>();
            String redirectParamsAttr = getAttribute(elForm, "redirect-params");
            // Split on commas and trimmed: " a, b ,c " gives [a, b, c]; an absent or blank
            // attribute leaves an empty list, never null.
            if (redirectParamsAttr != null && !redirectParamsAttr.trim().isEmpty()) {
                String[] split = redirectParamsAttr.trim().split(",");
                for (String string : split) {
                    paramList.add(string.trim());
                }
            }
            parserContext.setRedirectParams(paramList);

            String attrChangeNumber = getAttribute(elForm, "chnum-name");
            String attrConfirmSound = getAttribute(elForm, "confirm-sound");

            ScreenSequence ss = FormParserHelper.parceLayer(parserContext, elForm);

            // Дополнительные параметры для send-request
            Element dem = getElement(elForm, "send-request");
            String demandMessage = getAttribute(dem, "message");
            String sumScreen = getAttribute(elForm, "sum");
            String sumScreenElement = getAttribute(elForm, "sum-view");
            String confirmScreen = getAttribute(elForm, "confirm-screen");

            // Описание экрана ввода суммы
            SumScreenDescription ssd = new SumScreenDescription();
            // Defaults when attributes are absent: type "sum", and title and screen title both
            // taken from sum-view or else "id1".
            ssd.setType(sumScreen == null ? "sum" : sumScreen);
            ssd.setTitle(sumScreenElement == null ? "id1" : sumScreenElement);
            ssd.setScreenTitle(sumScreenElement == null ? "id1" : sumScreenElement);
            // The sum screen always gets these four buttons, each with a null initializer.
            Map<String, ButtonInit> buttons = new HashMap<String, ButtonInit>();
            buttons.put("next", new ButtonInit(null));
            buttons.put("cbc", new ButtonInit(null));
            buttons.put("prev", new ButtonInit(null));
            buttons.put("exit", new ButtonInit(null));
            ssd.setButtons(buttons);

            String minSumLimit = getAttribute(elForm, "min-sum-limit");
            String maxSumLimit = getAttribute(elForm, "max-sum-limit");
            PaymentParams paymentParams = new PaymentParams();
            String singleCheck = getAttribute(elForm, "single-check");
            // Boolean.parseBoolean yields true only for "true" in any letter case; a missing or
            // other value gives false.
            paymentParams.setSingleCheck(Boolean.parseBoolean(singleCheck));
            String allowReturn = getAttribute(elForm, "allow-return");
            paymentParams.setAllowReturn(Boolean.parseBoolean(allowReturn));

            Form form = new Form(ss, demandMessage, ssd, confirmScreen, minSumLimit, maxSumLimit, paymentParams);
            form.setPrefillItem(loadPrefillItems(elForm));
            form.setConfirmSound(attrConfirmSound);
            form.setChangeNumber(attrChangeNumber);
            // Null when no row params were registered; otherwise every form shares the same static
            // map object.
            form.setRowParams(rowParamsMap.isEmpty() ? null : rowParamsMap);
            return form;
        } catch (Exception th) {
            throw new ParseException(th);
        }
    }

    /**
     * Обработчик XPath запроса к переданному документу
     *
     * @param doc      документ для поиска
     * @param xPathStr строка-фильтр
     * @return найденные узлы
     */
    private static synchronized NodeList execXPath(Document doc, String xPathStr)
            throws XPathExpressionException {
        // A new XPath object per call from a fresh factory; being static synchronized, queries
        // from all instances run one at a time.
        XPath xPath = XPathFactory.newInstance().newXPath();
        return (NodeList) xPath.evaluate(xPathStr, doc, XPathConstants.NODESET);
    }
}
