/*
 * Re-initialises a fiscal printer. It reads the device class from the panel's type combo and acts
 * only for FiscalPrinter. It builds a driver through PrinterFactory from the device type and
 * serial port held by the LazyInitializator plus the options on the fiscal printer panel. When the
 * result is a KkmDriver, a task connects to the device and resets it, and onResult reports the
 * outcome in a dialog.
 */
package ru.torteza.configurator.app.listeners;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import ru.torteza.application.kkm.NoOpKkmPrintPolicy;
import ru.torteza.configurator.app.Helper;
import ru.torteza.configurator.app.LazyInitializator;
import ru.torteza.configurator.elements.ComboBoxItem;
import ru.torteza.configurator.panels.print.PrinterPanel;
import ru.torteza.configurator.resources.Messages;
import ru.torteza.configurator.task.Task;
import ru.torteza.configurator.task.TaskExecutor;
import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.print.Printer2;
import ru.torteza.hardware.device.print.PrinterFactory;
import ru.torteza.hardware.device.print.kkm.KkmDriver;
import ru.torteza.io.serial.SerialPort;

public class InitKkmListener implements ActionListener {

    private final LazyInitializator initializator;
    private final TaskExecutor executor;
    private final PrinterPanel panel;

    public InitKkmListener(LazyInitializator initializator, TaskExecutor executor, PrinterPanel panel) {
        this.initializator = initializator;
        this.executor = executor;
        this.panel = panel;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        ComboBoxItem cbi = (ComboBoxItem) panel.getTypeComboBox().getSelectedItem();
        DeviceClass deviceClass = (DeviceClass) cbi.getObject();
        // The combo's "undefined" entry carries null, so choosing it does nothing; any class other
        // than FiscalPrinter is ignored as well.
        if (deviceClass == null) {
            return;
        }
        if (deviceClass == DeviceClass.FiscalPrinter) {
            // The device type and serial port come from the initializator's current settings, not
            // from the panel.
            DeviceType dt = initializator.getDeviceTypes().get(DeviceClass.FiscalPrinter);

            SerialPort sp = initializator.getSerialPort(DeviceClass.FiscalPrinter);

            // The mode and options come from the panel, as for the test print (the drivers refuse
            // no options); a no-op print policy is passed because nothing is printed here.
            Printer2 prn = PrinterFactory.createKkmPrinter(dt, sp,
                    panel.getFiscalPrinterPanel().getPrinterModeCheckBox().isSelected(),
                    Helper.extractOption(panel.getFiscalPrinterPanel()), new NoOpKkmPrintPolicy());
            // If the factory returns null or a printer that is not a KkmDriver, only the error
            // dialog is shown and no task is queued.
            if ((prn != null) && (prn instanceof KkmDriver)) {
                executor.execute(new KkmInitTask((KkmDriver) prn));
            } else {
                initializator.getDialog(Messages.get("listener.printer.kkm.error"), true);
            }
        }
    }

    private class KkmInitTask extends Task {

        private final KkmDriver kkm;

        /**
         * Unlike the other tasks in this package, this one uses Task's no-argument constructor.
         */
        public KkmInitTask(KkmDriver kkm) {
            this.kkm = kkm;
        }

        @Override
        public Object execute() {
            // connect must come before resetDevice. Any exception from either call becomes the
            // task result instead of propagating. The finally block calls cancel on success and
            // failure alike, including when connect itself failed.
            try {
                kkm.connect();
                kkm.resetDevice();
            } catch (Exception e) {
                return e;
            } finally {
                kkm.cancel();
            }
            return null;
        }

        @Override
        public void onResult(Object object) {
            // A null result means both calls completed; otherwise the failure text is followed by
            // the exception's string form.
            if (object == null) {
                initializator.getDialog(Messages.get("listener.kkm.exec-init.succsess"), true);
            } else {
                initializator.getDialog(Messages.get("listener.kkm.exec-init.fail") + object, true);
            }
        }
    }
}
