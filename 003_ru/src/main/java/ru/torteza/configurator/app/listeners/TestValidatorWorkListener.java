/*
 * Runs a live test of a cash validator from the configurator. On action it builds a validator for
 * the configured device type and serial port, attaches a storage that permits everything and
 * observers for status and statistics, starts the validator on its own daemon thread and shows the
 * test dialog. The observers write accepted cash, status changes and statistic events into the
 * dialog's text area. When the validator reports Init, the status observer enables it for the
 * configured currency's coins. Closing the dialog disables the validator and then interrupts its
 * thread.
 */
package ru.torteza.configurator.app.listeners;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.TreeSet;

import ru.torteza.cash.CashSchemeRegistry;
import ru.torteza.cash.Sum;
import ru.torteza.cash.control.CashPermitter;
import ru.torteza.cash.unit.CashBackCard;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.configurator.TestCashinDialog;
import ru.torteza.configurator.TestCashinDialogListener;
import ru.torteza.configurator.app.LazyInitializator;
import ru.torteza.configurator.resources.Messages;
import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.cashin.CashAcceptorFactory;
import ru.torteza.hardware.device.cashin.validator.BaseCashValidator;
import ru.torteza.hardware.device.cashin.validator.statistics.Event;
import ru.torteza.hardware.device.cashin.validator.statistics.StatisticsListener;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatus;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatusListener;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.system.util.ThreadUtil;

public class TestValidatorWorkListener implements ActionListener {

    private final LazyInitializator initializator;
    private final DeviceClass deviceClass;

    /**
     * Replaced on every action and read by the inner listeners, which act on whatever run was
     * started last.
     */
    private Thread thread;

    private BaseCashValidator validator;
    private TestCashinDialog dialog;

    public TestValidatorWorkListener(LazyInitializator initializator, DeviceClass deviceClass) {
        this.initializator = initializator;
        this.deviceClass = deviceClass;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        DeviceType dt = initializator.getDeviceTypes().get(deviceClass);
        SerialPort sp = initializator.getSerialPort(deviceClass);
        // Storage and observers are attached before the thread starts, so the first status report,
        // including Init, reaches TestStatusObserver.
        validator = CashAcceptorFactory.createValidator(dt, sp);
        validator.setCashStorage(new TestSessionCashStorage());
        validator.addStatusObserver(new TestStatusObserver());
        validator.addStatisticsObserver(new LocalStatisticListener());
        //做测试界面
        dialog = initializator.getCashinDialog();
        dialog.getTextArea().setText(Messages.get("listener.testcashin.init.wait") + "\n");
        dialog.setListener(new LocalDialogListener());
        // The validator is itself the Runnable. As a daemon thread it does not keep the JVM alive
        // if the dialog is never closed.
        thread = new Thread(validator, "TestValidator");
        thread.setDaemon(true);
        thread.start();
        dialog.setVisible(true);
    }

    //为了测试模块提供的
    private class TestSessionCashStorage implements CashPermitter {

        /**
         * Keeps nothing. The current sum is always a fresh empty Sum, so the session starts at
         * zero for every check.
         */
        @Override
        public Sum getCurrentSum() {
            return new Sum();
        }

        @Override
        public Sum getMaximumSum() {
            // Maximum and allowed sums return the same fixed value, so limits do not get in the
            // way of a test insertion.
            return new Sum(10000000);
        }

        @Override
        public Sum getAllowedSum() {
            return new Sum(10000000);
        }

        @Override
        public boolean cashPermit(final CashUnit cashUnit) {
            return true;
        }

        @Override
        public void addCash(final CashUnit cashUnit) {
            // Called from the validator's thread, so the text area update is handed to the Swing
            // event thread through invokeLater.
            EventQueue.invokeLater(new Runnable() {

                @Override
                public void run() {
                    dialog.getTextArea().append(MessageFormat.format(Messages.get("listener.testcashin.oncash"), cashUnit) + "\n");
                }
            });
        }

        /**
         * Cards reported by the validator are ignored in this test.
         */
        @Override
        public void addCbc(CashBackCard cbc) {

        }

        @Override
        public boolean sumPermit(Sum sum) {
            return true;
        }
    }

    /**
     * Echoes every status to the dialog and starts accepting once the device reports Init.
     */
    private class TestStatusObserver implements ValidatorStatusListener {

        @Override
        public void update(final ValidatorStatus status) {
            EventQueue.invokeLater(new Runnable() {

                @Override
                public void run() {
                    dialog.getTextArea().append(MessageFormat.format(Messages.get("listener.testcashin.onstate"), status) + "\n");
                }
            });
            if (status == ValidatorStatus.Init) {
                // Enabling waits for Init so the device is set up first. The TreeSet sorts the
                // configured currency's coins and drops duplicates before they are passed in.
                validator.enable(null, new TreeSet<>(Arrays.asList(CashSchemeRegistry.forConfiguredCurrency().getCoins())));
                dialog.getTextArea().append(Messages.get("listener.testcashin.init.ready") + "\n");
            }
        }
    }

    /**
     * The validator is disabled first, and the pause gives its thread time to act on that before
     * the interrupt stops it.
     */
    private class LocalDialogListener implements TestCashinDialogListener {

        @Override
        public void onClose() {
            validator.disable();
            ThreadUtil.sleep(500);
            thread.interrupt();
        }

    }

    private class LocalStatisticListener implements StatisticsListener {

        /**
         * Statistic events use the same message pattern as status changes.
         */
        @Override
        public void notify(Event event) {
            dialog.getTextArea().append(MessageFormat.format(Messages.get("listener.testcashin.onstate"), event) + "\n");
        }
    }
}
