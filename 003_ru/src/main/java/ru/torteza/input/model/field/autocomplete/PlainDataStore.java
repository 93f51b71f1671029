/*
 * Supplies autocomplete choices from a text file in the configured data-source directory. Each
 * non-empty line is a chain of levels separated by ';', and each level has the form
 * 'value[rate]:title:alternative...'. The exchange-data values named by filters select the chains
 * whose leading levels equal them, and the level right after those is offered. init must run
 * before getElements or getDefaultElement, because it builds the filter list and rereads the file
 * whenever the path or the filter values change.
 */
package ru.torteza.input.model.field.autocomplete;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.torteza.input.model.ExchangeData;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.advanced.configuration.AppConfiguration;
import ru.torteza.input.model.field.InitException;
import ru.torteza.input.model.util.FileUtils2;

public class PlainDataStore implements DataStore {

    /**
     * Names the file under the data-source directory, and also serves as a key into the exchange
     * data when that file cannot be read.
     */
    private final String fileName;

    /**
     * getDefaultElement compares this with element values, not with titles.
     */
    private final String defaultElement;

    private final DataPartial partial;

    /**
     * Keys into the exchange data; their order sets which level of a line each resolved value must
     * equal.
     */
    private final String[] filters;

    private List<InputElement> filterList;

    /**
     * One list per non-empty line, indexed by level.
     */
    private List<List<InputElementRateWrapper>> elements;

    /**
     * Hash of the path and filter values from the last init; it is 0 before the first init.
     */
    private int hash;

    private boolean change;

    private final AutoCompleteOrderType orderType;

    // value with an optional rate suffix, e.g. "name[10]"
    private final Pattern valuePattern = Pattern.compile("(.*)\\[(-?\\d{1,3})\\]");

    public PlainDataStore(String fileName, String defaultElement, DataPartial partial, String[] filters) {
        this.fileName = fileName;
        this.defaultElement = defaultElement;
        this.partial = partial;
        this.filters = filters;
        // Without an explicit order type the store sorts by name, so rates are read but do not
        // affect the order.
        this.orderType = AutoCompleteOrderType.NAME;
    }

    public PlainDataStore(String fileName, String defaultElement, DataPartial partial, String[] filters, AutoCompleteOrderType orderType) {
        this.fileName = fileName;
        this.defaultElement = defaultElement;
        this.partial = partial;
        this.filters = filters;
        this.orderType = orderType;
    }

    public String getFileName() {
        return fileName;
    }

    public DataPartial getPartial() {
        return partial;
    }

    public String[] getFilters() {
        return filters;
    }

    @Override
    public boolean elementsIsChange() {
        return change;
    }

    /**
     * Takes the level at depth filterList.size() of each line and returns the first whose value
     * equals defaultElement; unlike getElements, it does not check the line against the filters.
     */
    @Override
    public InputElement getDefaultElement() {
        if (defaultElement != null && !defaultElement.isEmpty()) {
            for (List<InputElementRateWrapper> element : elements) {
                if (element.size() <= filterList.size()) {
                    continue;
                }
                InputElement ie = element.get(filterList.size());
                if (defaultElement.equals(ie.getValue())) {
                    return ie;
                }
            }
        }
        return null;
    }

    /**
     * For example, with one filter resolving to RU and the line 'RU:Russia;MOW[5]:Moscow:Moskva',
     * size is 1, so Moscow is the candidate; it is kept only if the phrase matches its title or
     * alternative and level 0 has the value RU.
     */
    @Override
    public List<InputElement> getElements(String phrase, int maxItems) {
        int size = filterList.size();
        List<InputElementRateWrapper> result = new ArrayList<InputElementRateWrapper>();
        for (List<InputElementRateWrapper> list : elements) {
            if (size < list.size()) {
                InputElementRateWrapper ie = list.get(size);
                if (partial.isMatch(phrase, ie) && filter(list, filterList)) {
                    result.add(ie);
                }
            }
        }
        List<InputElementRateWrapper> list = uniqueList(result);
        Collections.sort(list, new InputElementComparator(phrase, orderType));
        return partial.filter(list, phrase, maxItems);
    }

    @Override
    public void init(ExchangeData environment) throws InitException {
        File dsDir = AppConfiguration.getInstance().getDsPath();
        if (dsDir == null) {
            throw new InitException("RuntimeConfiguration is not inited, you must set-up data-source dir");
        }
        File source = new File(dsDir, fileName);
        // As a fallback, an InputElement stored under fileName in the exchange data names another
        // file, which is used only when its canonical path lies inside the data-source directory.
        if (!(source.exists() && source.canRead())) {
            Object element = environment.getData().get(fileName);
            if (element instanceof InputElement) {
                File candidate = new File(dsDir, ((InputElement) element).getValue());
                if (isInsideDir(dsDir, candidate)) {
                    source = candidate;
                }
            }
            if (!(source.exists() && source.canRead())) {
                throw new InitException("Auto complete file does not exist or can not be read: " + source.getAbsolutePath());
            }
        }
        // Rebuilt on each init; a filter whose value is missing or is not an InputElement is
        // skipped, which shortens the list and moves the offered level up by one.
        filterList = new ArrayList<InputElement>();

        if (filters != null) {
            Map<String, Object> data = environment.getData();
            for (String filter : filters) {
                Object object = data.get(filter);
                if (object instanceof InputElement) {
                    filterList.add((InputElement) object);
                }
            }
        }

        // When the hash is unchanged, the elements loaded earlier are kept and the file is not
        // read again.
        change = calculateHashCode(source.getAbsolutePath(), filterList) != hash;
        if (change) {
            elements = new ArrayList<List<InputElementRateWrapper>>();
            String line;
            BufferedReader reader = null;
            try {
                // A read error ends loading silently: lines read so far stay in elements and the
                // new hash is still recorded, so the file is not reread until the path or the
                // filters change.
                reader = new BufferedReader(new FileReader(source));
                while ((line = reader.readLine()) != null) {
                    if (!line.isEmpty()) {
                        elements.add(createInputElement(source.getAbsolutePath(), line));
                    }
                }
            } catch (IOException ignored) {
            } finally {
                FileUtils2.closeQuietly(reader);
            }
        }
        // The first load is not reported as a change, so AutoCompleteField keeps a stored value on
        // its first init.
        if (hash == 0) {
            change = false;
        }
        hash = calculateHashCode(source.getAbsolutePath(), filterList);
    }

    /**
     * Compares canonical paths, which resolves '..' segments; the separator is appended so that a
     * sibling such as 'ds2' does not count as inside 'ds'. An IOException counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String dirPath = dir.getCanonicalPath();
            if (!dirPath.endsWith(File.separator)) {
                dirPath = dirPath + File.separator;
            }
            return file.getCanonicalPath().startsWith(dirPath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * For example, the block 'MOW[5]:Moscow:Moskva' gives value MOW, rate 5, title Moscow and
     * alternative Moskva, while a block 'MOW' also uses MOW as its title.
     */
    private List<InputElementRateWrapper> createInputElement(String fileName, String line) {
        String[] blocks = line.split(";");
        List<InputElementRateWrapper> result = new ArrayList<InputElementRateWrapper>();
        for (String block : blocks) {
            String[] elems = block.split(":");
            InputElementRateWrapper ie = new InputElementRateWrapper();
            // split drops trailing empty strings, so a block made only of colons, such as '::',
            // yields no parts; init does not catch this RuntimeException.
            if (elems.length == 0) {
                throw new RuntimeException("Bad input element. File: " + fileName + " line: " + line);
            }
            String value = elems[0];
            Matcher matcher = valuePattern.matcher(value);
            // The rate is one to three digits with an optional minus sign, so it always fits an
            // int. Text after the closing bracket is dropped, and without a suffix the rate stays
            // 0.
            if (matcher.find()) {
                String strRate = matcher.group(2);
                ie.setRate(Integer.parseInt(strRate));
                value = matcher.group(1);
            }

            if (elems.length == 1) {
                ie.setValue(value);
                ie.setOriginalValue(value);
                ie.setValueTitle(value);
            } else {
                ie.setValue(value);
                ie.setOriginalValue(value);
                ie.setValueTitle(elems[1]);
                for (int i = 2; i < elems.length; i++) {
                    ie.getAlternatives().add(elems[i]);
                }
            }
            result.add(ie);
        }
        return result;
    }

    /**
     * Keeps the first element for each value, in input order.
     */
    private List<InputElementRateWrapper> uniqueList(List<InputElementRateWrapper> list) {
        List<InputElementRateWrapper> result = new LinkedList<InputElementRateWrapper>();
        for (InputElementRateWrapper element : list){
            boolean unique = true;
            for (InputElement elem : result){
                if (elem.getValue().equals(element.getValue())){
                    unique = false;
                    break;
                }
            }
            if (unique){
                result.add(element);
            }
        }
        return result;
    }


    /**
     * The caller guarantees that the line is longer than the filter list, so get(i) stays in
     * range.
     */
    private boolean filter(List<InputElementRateWrapper> list, List<InputElement> filters) {
        for (int i = 0; i < filters.size(); i++) {
            if (!list.get(i).getValue().equals(filters.get(i).getValue())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sums int hashes with overflow wrapping, so the order of the filter values does not change
     * the result.
     */
    private int calculateHashCode(String fileName, List<InputElement> list) {
        int hashCode = 0;
        for (InputElement ie : list) {
            hashCode += ie.getValue().hashCode();
        }
        hashCode += fileName.hashCode();
        return hashCode;
    }

    private class InputElementRateWrapper extends InputElement{

        private static final long serialVersionUID = 1L;

        private int rate;

        public int getRate() {
            return rate;
        }

        public void setRate(int rate) {
            this.rate = rate;
        }
    }

    private static class InputElementComparator implements Serializable, Comparator<InputElementRateWrapper> {

        static final long serialVersionUID = 0L;

        private final String phrase;

        private final AutoCompleteOrderType orderType;

        public InputElementComparator(String phrase, AutoCompleteOrderType type) {
            this.phrase = phrase.toLowerCase();
            this.orderType = type;
        }

        /**
         * Prefix matches come first; under RATE a higher rate wins inside the same group, and
         * otherwise titles are compared lowercase. For example, with phrase 'mo' under RATE,
         * Moscow (5), Monaco (9) and Omsk (20) sort as Monaco, Moscow, Omsk.
         */
        @Override
        public int compare(InputElementRateWrapper o1, InputElementRateWrapper o2) {
            boolean r1 = o1.getValueTitle().toLowerCase().startsWith(this.phrase);
            boolean r2 = o2.getValueTitle().toLowerCase().startsWith(this.phrase);
            if (r1 && !r2 || r1 == r2 && o1.getRate() > o2.getRate() && AutoCompleteOrderType.RATE.equals(orderType)) {
                return -1;
            } else if (!r1 && r2 || r1 == r2 && o1.getRate() < o2.getRate() && AutoCompleteOrderType.RATE.equals(orderType)) {
                return 1;
            } else {
                return o1.getValueTitle().toLowerCase().compareTo(o2.getValueTitle().toLowerCase());
            }
        }
    }
}
