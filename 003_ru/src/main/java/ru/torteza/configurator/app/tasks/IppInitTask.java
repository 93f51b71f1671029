/*
 * Fills the IPP printer panel's printer and font combo boxes in the background. The constructor
 * disables the printer combo. execute looks up all print services and the default one. onResult,
 * in order, builds the printer list with an undefined entry first, passes the default printer's
 * name to the panel, re-enables the combo, and then fills the font combo from the local graphics
 * environment's font families.
 */
package ru.torteza.configurator.app.tasks;

import java.awt.GraphicsEnvironment;
import java.util.LinkedList;
import java.util.List;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.swing.DefaultComboBoxModel;

import org.apache.log4j.Logger;

import ru.torteza.configurator.app.NameExtractor;
import ru.torteza.configurator.elements.ComboBoxItem;
import ru.torteza.configurator.panels.print.IppPrinterPanel;
import ru.torteza.configurator.resources.Messages;
import ru.torteza.configurator.task.Task;

public class IppInitTask extends Task {

    private final IppPrinterPanel panel;
    private final Logger log;

    public IppInitTask(IppPrinterPanel panel) {
        super(Messages.get("task.ipp.title"));

        this.panel = panel;
        // Disabled when the task is created, so no printer can be picked while the lookup runs.
        // onResult turns it back on.
        panel.getPrintersComboBox().setEnabled(false);
        log = Logger.getLogger("scanner");
    }

    @Override
    public Object execute() {
        log.info(Messages.get("task.ipp.start"));
        // With null flavor and null attributes, lookupPrintServices returns every service.
        // lookupDefaultPrintService returns null when there is no default.
        return new Result(
                PrintServiceLookup.lookupPrintServices(null, null),
                PrintServiceLookup.lookupDefaultPrintService());
    }

    @Override
    public void onResult(Object object) {
        log.info(Messages.get("task.ipp.finish"));

        // For a null result, the printer model is left as it was, but the combo is still
        // re-enabled below.
        if (object != null) {
            Result result = (Result) object;

            PrintService[] ps = result.getServices();
            List<ComboBoxItem> model = new LinkedList<>();
            // The first item has a null value, standing for no printer. For example, services A
            // and B give three items: undefined, A and B.
            model.add(new ComboBoxItem(null, NameExtractor.getComboBoxTitle(NameExtractor.getUndefinedName())));
            for (PrintService p : ps) {
                // Each item's value is the printer name string, the same form later passed to
                // setDefaultPrinter.
                model.add(new ComboBoxItem(p.getName(), NameExtractor.getComboBoxTitle(p.getName())));
            }
            ComboBoxItem[] items = model.toArray(new ComboBoxItem[model.size()]);
            panel.getPrintersComboBox().setModel(new DefaultComboBoxModel(items));

            if (result.getDefaultService() != null) {
                panel.setDefaultPrinter(result.getDefaultService().getName());
            }
        }
        panel.getPrintersComboBox().setEnabled(true);

        // The font list is built whatever the printer result was, again starting with an undefined
        // entry.
        List<ComboBoxItem> model = new LinkedList<>();
        model.add(new ComboBoxItem(null, NameExtractor.getComboBoxTitle(NameExtractor.getUndefinedName())));
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        String[] names = ge.getAvailableFontFamilyNames();
        if (names != null) {
            for (String name : names) {
                model.add(new ComboBoxItem(name, NameExtractor.getComboBoxTitle(name)));
            }
        }
        panel.getFontsComboBox().setModel(new DefaultComboBoxModel(model.toArray(new ComboBoxItem[model.size()])));
    }

    /**
     * Carries both lookups from execute to onResult in one object.
     */
    private class Result {

        private final PrintService[] services;
        private final PrintService defaultService;

        public Result(PrintService[] services, PrintService defaultService) {
            this.services = services;
            this.defaultService = defaultService;
        }

        public PrintService getDefaultService() {
            return defaultService;
        }

        public PrintService[] getServices() {
            return services;
        }
    }
}
