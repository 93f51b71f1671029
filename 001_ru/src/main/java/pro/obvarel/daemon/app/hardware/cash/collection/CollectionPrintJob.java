/*
 * Prints a cash collection receipt. process renders the collection.vm template for the printer's
 * document type and prints each non-blank line it yields. renderDocument fills the template
 * context with the document number, both collection dates, the device class name, the device and
 * box numbers, and per-currency sections built by buildCurrencySections. CurrencySection and
 * CollectionLine are immutable holders whose getters give the section totals and the
 * per-denomination rows.
 */
package pro.obvarel.daemon.app.hardware.cash.collection;

import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import proguard.annotation.Keep;

import pro.obvarel.daemon.template.TemplateRenderer;
import pro.obvarel.daemon.template.TemplateSource;

import ru.ralriro.currency.Denomination;
import ru.ralriro.currency.Sum;
import ru.ralriro.model.hardware.DeviceClassNames;
import ru.torteza.daemon.events.EventReporter;
import ru.torteza.hardware.currency.set.DenominationSet;
import ru.torteza.hdw.dev.printer.PrintException;
import ru.torteza.hdw.dev.printer.Printer;
import ru.torteza.hdw.dev.printer.job.PrintJob;
import ru.torteza.storage.cash.CashCollection;

public class CollectionPrintJob implements PrintJob {
    private final Logger log = LoggerFactory
            .getLogger("pro.obvarel.daemon.app.hardware.cash.collection.CollectionPrintJob");

    /**
     * A numeric class code; it reaches the receipt as a name through DeviceClassNames.
     */
    private final int deviceClass;
    private final int deviceNumber;
    /**
     * Printed as given under the docNumber key; this job neither assigns nor increments it.
     */
    private final int docNumber;
    private final CashCollection collection;

    public CollectionPrintJob(int deviceClass, int deviceNumber, int docNumber, CashCollection collection) {
        this.deviceClass = deviceClass;
        this.deviceNumber = deviceNumber;
        this.docNumber = docNumber;
        this.collection = collection;
    }

    @Override
    public void process(Printer job) {
        try {
            log.info("Print simple pos document");
            log.info("Collection: {}", collection);

            // The printer's document type goes into TemplateSource together with the template
            // name.
            String[] renderedDocument = renderDocument(job.getDocType());
            for (String line : renderedDocument) {
                // Lines holding only whitespace are skipped as well, since isBlank checks for
                // that.
                if (!line.isBlank()) {
                    job.printLine(line);
                }
            }
            log.info("Success!");
        } catch (IOException | PrintException e) {
            log.error("Error on print", e);
            EventReporter.error(e);
        }
    }

    private String[] renderDocument(int docType) {
        log.info("Success! Try to process");
        List<CurrencySection> sectionList = buildCurrencySections(collection);
        log.info("Print object: {}", sectionList);

        // The map keys are the names the template reads, so renaming one changes what
        // collection.vm receives. String.class is placed under "string" to put the class itself in
        // the template's reach.
        Map<String, Object> context = new HashMap<>();
        context.put("docNumber", docNumber);
        // Both dates are passed exactly as CashCollection returns them, so any formatting is left
        // to the template.
        context.put("dateCollect", collection.getDate());
        context.put("datePrevCollect", collection.getPreviousDate());
        context.put("deviceClass", DeviceClassNames.getClassName(deviceClass));
        context.put("deviceNumber", deviceNumber);
        context.put("boxNumber", collection.getBoxNumber());
        context.put("string", String.class);
        context.put("sections", sectionList);

        String[] result = TemplateRenderer.render(new TemplateSource(docType, "collection.vm"), context);
        log.info("Result: {}", Arrays.toString(result));
        return result;
    }

    /**
     * Groups the collection counts by currency. The full set supplies the currency list and each
     * currency's total sum, while a second DenominationSet built from that currency's counts
     * supplies the lines and the total count. For example, a currency holding two notes of one
     * denomination and one of another gets two lines, each pairing a denomination, its count and
     * denom.multiply(count). Sections follow the order of getCurrencies.
     */
    private static List<CurrencySection> buildCurrencySections(CashCollection collection) {
        List<CollectionPrintJob.CurrencySection> sectionList = new LinkedList<>();
        DenominationSet denominationSet = new DenominationSet(collection.getCounts());
        for (String currency : denominationSet.getCurrencies()) {
            DenominationSet currencySet = new DenominationSet(denominationSet.getCounts(currency));
            List<CollectionPrintJob.CollectionLine> lineList = new LinkedList<>();
            for (Map.Entry<Denomination, Integer> entry : currencySet.getCounts().entrySet()) {
                Denomination denom = entry.getKey();
                int count = entry.getValue();
                lineList.add(new CollectionPrintJob.CollectionLine(denom, count, denom.multiply(count)));
            }
            CollectionPrintJob.CurrencySection section = new CollectionPrintJob.CurrencySection(currency,
                                                                                               denominationSet
                                                                                                       .getTotal(currency),
                                                                                               currencySet
                                                                                                       .getTotalCount(),
                                                                                               lineList);
            sectionList.add(section);
        }
        return sectionList;
    }

    /**
     * Only logs; unlike failures inside process, a malfunction is not sent to EventReporter.
     */
    @Override
    public void onMalfunction(Throwable t) {
        log.error("onMalfunction", t);
    }

    @Override
    public String toString() {
        return "CollectionPrintJob{" + "deviceClass=" + deviceClass + ", deviceNum=" + deviceNumber + ", docNumber="
                + docNumber + ", collection=" + collection + '}';
    }

    /**
     * One currency block of the receipt, holding its total sum, total count and per-denomination
     * lines. The lines list is stored as passed in.
     */
    @Keep
    public static class CurrencySection implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String currency;
        private final Sum totalSum;
        private final int totalCount;
        private final List<CollectionLine> lines;

        public CurrencySection(String currency, Sum totalSum, int totalCount, List<CollectionLine> lines) {
            this.currency = currency;
            this.totalSum = totalSum;
            this.totalCount = totalCount;
            this.lines = lines;
        }

        public String getCurrency() {
            return currency;
        }

        public Sum getTotalSum() {
            return totalSum;
        }

        public int getTotalCount() {
            return totalCount;
        }

        public List<CollectionLine> getLines() {
            return lines;
        }

        @Override
        public String toString() {
            return "CurrencySection{" + "currency='" + currency + '\'' + ", totalSum=" + totalSum + ", totalCount="
                    + totalCount + ", lines=" + lines + '}';
        }
    }

    /**
     * One receipt row: a denomination, how many of it were collected, and the sum computed by the
     * caller.
     */
    @Keep
    public static class CollectionLine implements Serializable {
        private static final long serialVersionUID = 1L;
        private final Denomination denomination;
        private final int count;
        private final Sum sum;

        public CollectionLine(Denomination denomination, int count, Sum sum) {
            this.denomination = denomination;
            this.count = count;
            this.sum = sum;
        }

        public Denomination getDenomination() {
            return denomination;
        }

        public int getCount() {
            return count;
        }

        public Sum getSum() {
            return sum;
        }

        @Override
        public String toString() {
            return "CollectionLine{" + "denomination=" + denomination + ", count=" + count + ", sum=" + sum + '}';
        }
    }

}
