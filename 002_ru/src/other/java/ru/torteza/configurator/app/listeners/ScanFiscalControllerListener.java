/*
 * Finds the fiscal controller by trying each fiscal controller device type in turn until one
 * answers. The result is recorded in the LazyInitializator's device-type map and shown in a modal
 * scan dialog. actionPerformed shows the dialog on the event thread and runs LocalScanner on the
 * executor. The worker changes dialog controls only through EventQueue.invokeLater. Its finally
 * block re-enables Close, shows the outcome and calls updateGui even when probing throws.
 */
package ru.torteza.configurator.app.listeners;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.concurrent.ExecutorService;

import javax.swing.JFrame;

import ru.torteza.configurator.ScanHardwareDialog;
import ru.torteza.configurator.app.LazyInitializator;
import ru.torteza.configurator.panels.FiscalControllerPanel;
import ru.torteza.configurator.resources.B;
import ru.torteza.hardware.api.ApiFactory;
import ru.torteza.hardware.api.DeviceApi;
import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hardware.device.DeviceType;

public class ScanFiscalControllerListener implements ActionListener {

    private final JFrame owner;
    private final FiscalControllerPanel panel;
    private final LazyInitializator initializator;
    private final ExecutorService executorService;
    /**
     * Created on first use and reused across scans.
     */
    private ScanHardwareDialog dialog;

    public ScanFiscalControllerListener(JFrame owner, FiscalControllerPanel panel,
                                        final LazyInitializator initializator, ExecutorService executorService) {
        this.owner = owner;
        this.panel = panel;
        this.initializator = initializator;
        this.executorService = executorService;
    }

    private ScanHardwareDialog getDialog() {
        if (dialog == null) {
            dialog = new ScanHardwareDialog(owner, true);
            dialog.setLocationRelativeTo(null);
        }
        return dialog;
    }

    public void actionPerformed(ActionEvent e) {
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                getDialog().getInfoLabel().setText(B.get("ScanFiscalControllerListener.wait"));
                getDialog().getModeLabel().setText(B.get("listener.test-connection.result.wait"));
                getDialog().getCloseButton().setEnabled(false);
                getDialog().setVisible(true);
            }
        });
        executorService.submit(new LocalScanner());
    }

    private class LocalScanner implements Runnable {

        /**
         * Written on the worker thread and read later by the event-thread runnable in the finally
         * block. It keeps the "not found" text unless some type answers.
         */
        private String res;

        public void run() {
            // Reset on every run so that a success from an earlier scan is not shown again.
            res = B.get("main.scan.notfound");
            // The serial number field is cleared before probing so no number from an earlier
            // device is left in it.
            panel.getSerialSNTextField().setText("");
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    getDialog().getCloseButton().setEnabled(false);
                    getDialog().getProgressBar().setIndeterminate(true);
                }
            });
            try {
            // the first fiscal controller type that answers is taken
            for (DeviceType type : DeviceType.getByDeviceClass(DeviceClass.FiscalController)) {
                // Types for which the factory returns no API are skipped.
                DeviceApi api = ApiFactory.createDeviceApi(type);
                if (api != null) {
                    try {
                        // NoSuchDeviceException means this type did not answer. The
                        // FiscalController entry is then removed, so only a type that answered is
                        // ever left in the map. Example: with types A, B and C, A throws and the
                        // entry is removed; B answers, so B is stored, the loop breaks and C is
                        // never tried. If every type throws, the map has no FiscalController entry
                        // and res stays "not found".
                        api.look(true);
                        res = B.get("main.scan.found") + " " + api.getDeviceType().getName();
                        initializator.getDeviceTypes().put(DeviceClass.FiscalController, api.getDeviceType());
                        break;
                    } catch (NoSuchDeviceException ignored) {
                        initializator.getDeviceTypes().remove(DeviceClass.FiscalController);
                    }
                }
            }
            } finally {
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    getDialog().getCloseButton().setEnabled(true);
                    getDialog().getProgressBar().setIndeterminate(false);
                    getDialog().getInfoLabel().setText(res);
                    getDialog().getModeLabel().setText(B.get("listener.scan-hardware.finish-thread"));
                    initializator.updateGui();
                }
            });
            }
        }
    }
}
