package ru.torteza.configurator.app.listeners;

import ru.torteza.configurator.app.LazyInitializator;
import ru.torteza.configurator.serial.PortConfiguratorListener;
import ru.torteza.io.serial.SerialPort;

/**
 * After the port dialog saved new parameters into a port: keeps the port, marks the configuration
 * as modified and refreshes the panels, which show the port parameters.
 */
public class PortConfListener implements PortConfiguratorListener {
    private final LazyInitializator initializator;

    public PortConfListener(LazyInitializator initializator) {
        this.initializator = initializator;
    }

    @Override
    public void onResult(SerialPort port) {
        // The view keeps the port, so its parameters are shown and saved.
        initializator.getPorts().put(port.getName(), port);
        initializator.setModifyState(true);
        initializator.updateGui();
    }
}
