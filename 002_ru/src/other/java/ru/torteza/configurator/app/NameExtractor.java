/*
 * Turns device types, device classes, hardware descriptions and watchdog channels into display
 * strings and combo-box item lists. Labels come from the "devices" resource bundle under keys
 * built from the value's toString; most lookups fall back to toString when the lookup throws. Each
 * model builder starts its list with an item whose object is null and whose title is the
 * "undefined" label, then adds one item per entry. Combo-box titles are wrapped by
 * getComboBoxTitle in a single HTML table cell.
 */
package ru.torteza.configurator.app;

import java.util.LinkedList;
import java.util.List;
import java.util.ResourceBundle;

import ru.torteza.configurator.elements.ComboBoxItem;
import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.watchdog.EventListener;
import ru.torteza.hardware.device.watchdog.WatchDogDescriptor;
import ru.torteza.hardware.lookup.DeviceDescription;
import ru.torteza.hardware.lookup.HardwareLookup;
import ru.torteza.hardware.scanner.DTFImpl;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;

public class NameExtractor {

    /**
     * The key is "device." plus the type's toString; any exception, such as a missing bundle or
     * key, returns the plain toString instead.
     */
    public static String getDeviceName(DeviceType deviceType) {
        try {
            return ResourceBundle.getBundle("ru.torteza.configurator.resources.devices").getString("device." + deviceType);
        } catch (Exception ex) {
            return deviceType.toString();
        }
    }

    public static String getDeviceClassName(DeviceClass deviceClass) {
        try {
            return ResourceBundle.getBundle("ru.torteza.configurator.resources.devices").getString("class." + deviceClass);
        } catch (Exception ex) {
            return deviceClass.toString();
        }
    }

    /**
     * The bundle text is returned already wrapped by getComboBoxTitle; the "<?>" fallback is
     * returned unwrapped.
     */
    public static String getUndefinedName() {
        try {
            return getComboBoxTitle(ResourceBundle.getBundle("ru.torteza.configurator.resources.devices").getString("undefined"));
        } catch (Exception ex) {
            return "<?>";
        }
    }

    public static List<ComboBoxItem> getModelByType(DeviceClass deviceClass) {
        List<ComboBoxItem> model = new LinkedList<ComboBoxItem>();
        // getUndefinedName's result goes through getComboBoxTitle a second time here, so the HTML
        // wrapper is nested.
        model.add(new ComboBoxItem(null, getComboBoxTitle(getUndefinedName())));
        for (DeviceType dt : DeviceType.getByDeviceClass(deviceClass, true)) {
            // Only types that the DTFImpl singleton allows become items.
            if (DTFImpl.getInstance().isDeviceAllowed(dt)) {
                model.add(new ComboBoxItem(dt, getComboBoxTitle(getDeviceName(dt))));
            }
        }
        return model;
    }

    public static List<ComboBoxItem> getModelByCategoryDeviceDescription(String category) {
        List<ComboBoxItem> model = new LinkedList<ComboBoxItem>();
        model.add(new ComboBoxItem(null, getComboBoxTitle(getUndefinedName())));
        for (DeviceDescription dd : HardwareLookup.lookup(category)) {
            // Hardware description names are used as titles without the HTML wrapper.
            model.add(new ComboBoxItem(dd, dd.getName()));
        }
        return model;
    }

    public static List<ComboBoxItem> getWatchDogChannelsModel(WatchDogDescriptor watchDogDescriptor) {
        List<ComboBoxItem> eventsModel = new LinkedList<ComboBoxItem>();
        eventsModel.add(new ComboBoxItem(null, getComboBoxTitle(getUndefinedName())));
        for (EventListener.Event.Channel ev : watchDogDescriptor.getChannels()) {
            eventsModel.add(new ComboBoxItem(ev, getComboBoxTitle(ev.toString())));
        }
        return eventsModel;
    }


    /**
     * Falls back to the "device.null.description" text. That fallback lookup is not inside a try,
     * so if its key is missing a MissingResourceException reaches the caller.
     */
    public static String getDeviceDescription(DeviceType deviceType) {
        try {
            return ResourceBundle.getBundle("ru.torteza.configurator.resources.devices")
                    .getString("device." + deviceType + ".description");
        } catch (Exception ex) {
            return ResourceBundle.getBundle("ru.torteza.configurator.resources.devices")
                    .getString("device.null.description");
        }
    }

    /**
     * A null description yields null rather than an exception.
     */
    public static String getDeviceDescription(DeviceDescription dd) {
        return dd == null ? null : dd.getDescription();
    }

    /**
     * A null port yields an empty string; otherwise the text is the toString of the port's serial
     * parameters.
     */
    public static String getPortDescription(SerialPort port) {
        if (port == null) return "";
        SerialParams sp = port.getParams();
        return sp.toString();
    }

    /**
     * For example, "COM1" becomes "<html><table><td style=...>COM1</td></table>" with a 25px-high,
     * left-aligned, vertically centred cell. The title is inserted without escaping, so any markup
     * inside it is rendered.
     */
    public static String getComboBoxTitle(String title) {
        return "<html><table>" +
                "<td style=\"height:25px;" +
                "text-align:left;vertical-align:middle\">" +
                title +
                "</td></table>";
    }
}
