/*
 * Base for hardware sections kept under the "hardware" group. It turns a SerialDevConfig into an
 * element and reads a serial port back from its port attribute. The port is stored as
 * "name:speed,dataBits,stopBits,parity", and getSerialPort accepts it only when it splits cleanly
 * into two parts, the name is detected as a serial port and the rest matches the pattern.
 */
package ru.torteza.config;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.torteza.hdw.base.SerialDevConfig;
import ru.torteza.io.PortScanner;
import ru.torteza.io.PortType;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;

/**
 * Файл конфигурации подсистемы аппаратуры
 *
 */
public abstract class HardwareSection extends OptionSection {

    public static final String PORT = "port";

    @Override
    public String getGroup() {
        return "hardware";
    }

    protected abstract void generateOptions(Document doc, Element node);

    public final Element generate(Document doc, SerialDevConfig sdc) {
        if (sdc == null) {
            return null;
        }

        Element root = doc.createElement(getKey());
        // The enable attribute is written only for a disabled device; getEnable treats a missing
        // attribute as true.
        if (!sdc.isEnable()) {
            root.setAttribute(ENABLE, Boolean.toString(sdc.isEnable()));
        }
        root.setAttribute(DRIVER, sdc.getType());
        root.setAttribute(PORT, formatSerial(sdc.getPort()));
        generateOptions(doc, root);
        return root;
    }

    protected String formatSerial(SerialPort port) {
        if (port == null) {
            // A missing port is written as an empty attribute; getSerialPort later returns null
            // for it because splitting "" on ":" yields one part.
            return "";
        }
        return port.getName() + ":"
                + port.getParams().getSpeed() + ","
                + port.getParams().getDataBits().getCode() + ","
                + port.getParams().getStopBits().getName() + ","
                + port.getParams().getParity();
    }

    protected SerialPort getSerialPort(Element element) {
        String port = element.getAttribute(PORT);
        String[] paths = port.split(":");
        if (paths.length != 2) {
            return null;
        }
        if (!PortType.SerialPort.equals(PortScanner.detectPortType(paths[0]))) {
            return null;
        }
        // Example: "COM1:9600,8,1,Even" gives paths[1] "9600,8,1,Even", which matches; a two-digit
        // data or stop bits field or another parity name gives null. Speed digits too long for an
        // int still make parseInt throw NumberFormatException.
        if (!paths[1].matches("\\d+,\\d,\\d,(None|Odd|Even|Mark|Space)")) {
            return null;
        }
        String[] pr = paths[1].split(",");
        return new SerialPort(paths[0], new SerialParams(
                Integer.parseInt(pr[0]),
                DataBits.value(pr[1]),
                StopBits.value(pr[2]),
                Parity.valueOf(pr[3])));
    }
}
