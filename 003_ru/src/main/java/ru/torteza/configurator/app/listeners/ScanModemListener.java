package ru.torteza.configurator.app.listeners;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import ru.torteza.configurator.resources.Messages;
import ru.torteza.configurator.task.Task;
import ru.torteza.configurator.task.TaskExecutor;
import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.ppp.ConnectionManager;

/**
 * The modem scan button. The modem shares its port with the dial-up connection, so the
 * connections are dropped first (under the wait box), then the hardware scan runs for the modem.
 */
public class ScanModemListener implements ActionListener {
    private final ScanAllHardwareListener scanner;
    private final TaskExecutor taskExecutor;
    private final ConnectionManager manager;

    public ScanModemListener(ScanAllHardwareListener scanner, TaskExecutor taskExecutor, ConnectionManager manager) {
        this.scanner = scanner;
        this.taskExecutor = taskExecutor;
        this.manager = manager;
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        taskExecutor.execute(new Task(Messages.get("ScanAllHardwareListener.disconnetion.wait")) {
            @Override
            public Object execute() {
                return manager.disconnectAll();
            }

            @Override
            public void onResult(Object result) {
                scanner.init(DeviceClass.Modem);
                scanner.actionPerformed(e);
            }
        });
    }
}
