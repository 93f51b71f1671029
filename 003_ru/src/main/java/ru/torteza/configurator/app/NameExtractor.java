/*
 * Produces display names and combo-box models for the configurator. Names come from the
 * ru.torteza.configurator.resources.devices bundle, falling back to the enum's toString when a key
 * is missing. Each model list starts with an "undefined" entry whose object is null, followed by
 * one entry per device type, hardware description or watchdog channel. Titles are wrapped for
 * display by getComboBoxTitle.
 */
package ru.torteza.configurator.app;

import java.util.LinkedList;
import java.util.List;
import java.util.ResourceBundle;

import ru.torteza.configurator.elements.ComboBoxItem;
import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.watchdog.EventListener;
import ru.torteza.hardware.device.watchdog.SwitchMap;
import ru.torteza.hardware.lookup.DeviceDescription;
import ru.torteza.hardware.lookup.HardwareLookup;
import ru.torteza.hardware.scan.ConfigDeviceFilter;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;

public class NameExtractor {

    /**
     * Looks up the key "device." plus the type's string. A missing bundle or key is caught, and
     * the type's own toString is shown instead.
     */
    public static String getDeviceName(DeviceType deviceType){
        try{
            return ResourceBundle.getBundle("ru.torteza.configurator.resources.devices").getString("device."+deviceType);
        }catch(Exception e){
            return deviceType.toString();
        }
    }

    public static String getDeviceClassName(DeviceClass deviceClass) {
        try{
            return ResourceBundle.getBundle("ru.torteza.configurator.resources.devices").getString("class."+deviceClass);
        }catch(Exception e){
            return deviceClass.toString();
        }
    }

    /**
     * Returns the bundle's "undefined" text already wrapped as a combo title. If the lookup fails,
     * it returns the plain "<?>" instead.
     */
    public static String getUndefinedName() {
        try{
        return getComboBoxTitle(ResourceBundle.getBundle("ru.torteza.configurator.resources.devices").getString("undefined"));
        }catch(Exception e){
            return "<?>";
        }
    }

    /**
     * The leading item's object is null, so choosing it makes getObject() return null; callers
     * such as InitKkmListener test for that. Types are kept only when ConfigDeviceFilter allows
     * them.
     */
    public static List<ComboBoxItem> getModelByType(DeviceClass deviceClass) {
        List<ComboBoxItem> model = new LinkedList<>();
        model.add(new ComboBoxItem(null, getComboBoxTitle(getUndefinedName())));
        for (DeviceType dt : DeviceType.getByDeviceClass(deviceClass, true))
            if (ConfigDeviceFilter.getInstance().isAllowed(dt))
                model.add(new ComboBoxItem(dt, getComboBoxTitle(getDeviceName(dt))));
        return model;
    }

    /**
     * Entries carry the DeviceDescription itself, and their title is its name without HTML
     * wrapping.
     */
    public static List<ComboBoxItem> getModelByCategoryDeviceDescription(String category) {
        List<ComboBoxItem> model = new LinkedList<>();
        model.add(new ComboBoxItem(null, getComboBoxTitle(getUndefinedName())));
        for (DeviceDescription dd : HardwareLookup.lookup(category))
            model.add(new ComboBoxItem(dd, dd.getName()));
        return model;
    }

    public static List<ComboBoxItem> getWatchDogChannelsModel(SwitchMap watchDogDescriptor) {
        List<ComboBoxItem> eventsModel = new LinkedList<>();
        eventsModel.add(new ComboBoxItem(null, getComboBoxTitle(getUndefinedName())));
        for (EventListener.Event.Channel ev : watchDogDescriptor.getChannels())
            eventsModel.add(new ComboBoxItem(ev, getComboBoxTitle(ev.toString())));
        return eventsModel;
    }

    /**
     * Falls back to the "device.null.description" key. That second lookup is outside the try, so
     * if it is missing too, the exception reaches the caller.
     */
    public static String getDeviceDescription(DeviceType deviceType) {
        try {
            return ResourceBundle.getBundle("ru.torteza.configurator.resources.devices").getString("device." + deviceType + ".description");
        } catch (Exception e) {
            return ResourceBundle.getBundle("ru.torteza.configurator.resources.devices").getString("device.null.description");
        }
    }

    /**
     * A null description yields null rather than throwing.
     */
    public static String getDeviceDescription(DeviceDescription dd) {
        if (dd == null) {
            return null;
        }
        return dd.getDescription();
    }

    /**
     * A null port gives an empty string; otherwise the port's SerialParams are shown through their
     * toString.
     */
    public static String getPortDescription(SerialPort port) {
        if (port == null) {
            return "";
        }
        SerialParams sp = port.getParams();
        return sp.toString();
    }

    /**
     * Wraps a title in a one-cell HTML table with a 25-pixel, left-aligned, vertically centred
     * row. For example, "COM1" becomes "<html><table><td style=...>COM1</td></table>". The title
     * is inserted without escaping.
     */
    public static String getComboBoxTitle(String title) {
        return new StringBuilder("<html><table><td style=\"height:25px;text-align:left;vertical-align:middle\">").append(title).append("</td></table>").toString();
    }

}
