/*
 * Holds the shared configurator context that the listener classes work through: dialogs and
 * keyboards, maps from device class to port, type and description, a modified flag, scan-result
 * handling and GUI refresh. ScanFiscalControllerListener calls put and remove on the map from
 * getDeviceTypes directly, so that map must be mutable and shared with the rest of the
 * configurator.
 */
package ru.torteza.configurator.app;

import java.util.List;
import java.util.Map;

import ru.torteza.configurator.InfoDialog;
import ru.torteza.configurator.LoadKeyDialog;
import ru.torteza.configurator.SelectKeyStoreDialog;
import ru.torteza.configurator.TerminalKey;
import ru.torteza.configurator.TestCashinDialog;
import ru.torteza.configurator.TestModemDialog;
import ru.torteza.configurator.keyboard.DigitalKeyboardDialog;
import ru.torteza.configurator.keyboard.LetterKeyboardDialog;
import ru.torteza.configurator.serial.PortConfigurator;
import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.lookup.DeviceDescription;
import ru.torteza.io.BasePort;
import ru.torteza.io.serial.SerialPort;

public interface LazyInitializator {

    DigitalKeyboardDialog getDigitalKeyboard();

    LetterKeyboardDialog getLetterKeyboard();

    PortConfigurator getPortConfigurator();

    /**
     * The listeners here ignore the returned dialog and always pass modal as true.
     */
    InfoDialog getDialog(String text, boolean modal);

    TestModemDialog getModemDialog();

    TestCashinDialog getCashinDialog();

    SelectKeyStoreDialog getSelectKeyStoreDialog();

    LoadKeyDialog getLoadKeyDialog();

    void loadTerminalKey(TerminalKey key);

    SerialPort getSerialPort(DeviceClass deviceClass);

    Map<DeviceClass, String> getDevicePorts();

    Map<String, SerialPort> getPorts();

    Map<DeviceClass, DeviceType> getDeviceTypes();

    Map<DeviceClass, DeviceDescription> getDeviceNames();

    void setModifyState(boolean modified);

    /**
     * ScanAllHardwareListener passes null for deviceClasses when the scan covered every device
     * class.
     */
    void processScanResult(List<DeviceClass> deviceClasses, Map<BasePort, DeviceType> devices);

    void updateGui();

}
