/*
 * Converts between the "sensor" element of the "hardware" group and an SnrConfiguration. parse
 * reads the active, driver and port attributes into a new configuration with default
 * SensorOptions. generate writes those attributes back, leaving out port when it is null. A port
 * string is read as a serial port with line settings when it matches the serial pattern. Otherwise
 * it becomes a parallel or USB port, depending on what PortScanner suggests for the name.
 */
package ru.torteza.hdw.dev.sensors;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ru.torteza.config.BaseSection;
import ru.torteza.config.ParseException;
import ru.torteza.io.Port;
import ru.torteza.io.PortScanner;
import ru.torteza.io.PortType;
import ru.torteza.io.parallel.ParallelPort;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;
import ru.torteza.io.usb.UsbPort;

public class SnrSection extends BaseSection {

    // КОНФИГУРАЦИЯ //
    private SnrConfiguration conf;

    /**
     * По умолчанию
     */
    public SnrSection() {
    }

    /**
     * Создание конфигурации из настроечной записи
     *
     * @param conf - конфигурация
     */
    public SnrSection(SnrConfiguration conf) {
        // A null configuration is rejected here; the no-argument constructor instead leaves conf
        // null until parse runs.
        if (conf == null) {
            throw new NullPointerException("SensorConfiguration is null");
        }

        this.conf = conf;
    }

    /**
     * Получение родительской секции
     * 
     * @return - родилельская секции
     */
    @Override
    public String getGroup() {
        return "hardware";
    }

    /**
     * Наименование секции сенсора
     * 
     * @return - наименование секции
     */
    @Override
    public String getKey() {
        return "sensor";
    }

    /**
     * Парсинг
     * 
     * @param element - элемент секции
     * @throws ParseException - ошибка разбора порта
     */
    @Override
    public void parse(Element element) throws ParseException {

        boolean enable = getEnable(element);
        String driver = getDriver(element);
        Port port = getPort(element);

        // This replaces any configuration given to the constructor. Options are always fresh
        // defaults because the element carries none.
        conf = new SnrConfiguration(enable, driver, port, new SensorOptions());
    }

    @Override
    protected String getDriver(Element element) {
        // DOM returns an empty string for a missing attribute, so the driver name can be empty but
        // never null.
        return element.getAttribute("driver");
    }

    @Override
    protected boolean getEnable(Element element) {
        // A missing attribute reads as an empty string, and true is passed as the fallback value.
        return readBoolean(element.getAttribute("active"), true);
    }

    /**
     * Генерация ресурса
     *
     * @return - ресурс или null
     */
    @Override
    public Node generate(Document doc) {
        // Проверка
        if (conf == null) {
            // With no configuration yet (default constructor, no parse), nothing is emitted.
            return null;
        }

        Element root = doc.createElement(getKey());

        // Доступность. По умолчанию, если не указано в файле, то true
        root.setAttribute("active", Boolean.toString(conf.isEnable()));
        // Тип
        root.setAttribute("driver", conf.getDriver());

        if (conf.getPort() != null) {
            // Порт
            root.setAttribute("port", conf.getPort().asStr());
        }

        return root;
    }

    /**
     * Получение конфигурации сенсора
     *
     * @return - конфигурация сенсора
     */
    public SnrConfiguration getConfiguration() {
        return conf;
    }

    /**
     * 
     * Получение порта сенсора
     *
     * @param element - элемент
     * @return - порт
     */
    protected Port getPort(Element element) throws ParseException {
        String port = element.getAttribute("port");
        // A missing or empty port attribute gives a null port, which generate also leaves out.
        if (port.isEmpty()) {
            return null;
        }

        // Example: "COM1:9600,8,1,none" lowercases to a match, giving path "COM1" and parts 9600,
        // 8, 1, "none". Data and stop bits must be one digit each. A path containing characters
        // such as '.' or '_' does not match and falls through to the bare-name handling below. The
        // parts are split from the original, not the lowercased, text.
        if (port.toLowerCase().matches("[a-z0-9/]+:\\d+,\\d,\\d,(none|odd|even|mark|space)")) {
            String[] paths = port.split(":");
            String[] pr = paths[1].split(",");
            if (PortScanner.suggestType(paths[0]) != PortType.SerialPort) {
                throw new ParseException("Wrong port type, needs serial " + paths[0]);
            }

            // The baud part is any run of digits, so a value beyond int range throws
            // NumberFormatException rather than ParseException.
            return new SerialPort(paths[0],
                    new SerialParams(Integer.parseInt(pr[0]),
                            DataBits.value(pr[1]),
                            StopBits.value(pr[2]),
                            Parity.valueOf(pr[3])
                    ));
        }

        // Strings without serial settings, including a bare serial device name, end up here.
        PortType pt = PortScanner.suggestType(port);
        if (pt == PortType.ParallelPort) {
            return new ParallelPort(port);
        }
        // Every type other than parallel, serial included, is treated as USB.
        return new UsbPort(port);
    }
}
