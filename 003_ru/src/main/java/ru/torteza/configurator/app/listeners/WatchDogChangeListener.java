/*
 * Keeps the shared watchdog switch map in step with the selected watchdog device type. When a
 * non-null type is selected, it gets that type's SwitchMap from WatchDogFactory. If the type's
 * switch ids differ from the map's keys, it rebuilds the map with one combo item per switch,
 * titled by its channel, and then refreshes the GUI. The map comes from the caller and is changed
 * in place, so every holder of it sees the new entries.
 */
package ru.torteza.configurator.app.listeners;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Map;

import ru.torteza.configurator.app.LazyInitializator;
import ru.torteza.configurator.app.NameExtractor;
import ru.torteza.configurator.elements.ComboBoxItem;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.watchdog.EventListener;
import ru.torteza.hardware.device.watchdog.SwitchMap;
import ru.torteza.hardware.device.watchdog.WatchDogFactory;

/**
 * Listener on change WatchDog DeviceType
 *
 */
public class WatchDogChangeListener implements ItemListener {

    private final LazyInitializator initializator;
    private final Map<Integer, ComboBoxItem> watchDogSwitchMap;

    public WatchDogChangeListener(LazyInitializator init, Map<Integer, ComboBoxItem> switchMap) {
        this.watchDogSwitchMap = switchMap;
        this.initializator = init;
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        // A selection change also fires DESELECTED for the old item, which is ignored here.
        if (e.getStateChange() == ItemEvent.SELECTED) {
            if ((DeviceType) ((ComboBoxItem) e.getItem()).getObject() != null) {
                SwitchMap wdtdesc;
                // The two containsAll checks together test that the id sets are equal. For
                // example, keys {1,2} against ids {1,2,3} fail the second check and cause a
                // rebuild, while equal sets leave the map as it is.
                if ((wdtdesc = WatchDogFactory.createState((DeviceType) ((ComboBoxItem) e.getItem()).getObject())).getSwitchIds().containsAll(watchDogSwitchMap.keySet()) && watchDogSwitchMap.keySet().containsAll(wdtdesc.getSwitchIds())) {
                } else {
                    watchDogSwitchMap.clear();
                    // Iterates the keys of channelBySwitch. A switch mapped to a null channel gets
                    // an item with a null value, titled with NameExtractor.getDeviceName(null).
                    for (Integer id : wdtdesc.getChannelBySwitch().keySet()) {
                        EventListener.Event.Channel chan;
                        if ((chan = wdtdesc.getChannelBySwitch().get(id)) != null) {
                            watchDogSwitchMap.put(id, new ComboBoxItem(wdtdesc.getChannelBySwitch().get(id), NameExtractor.getComboBoxTitle(chan.toString())));
                        } else {
                            watchDogSwitchMap.put(id, new ComboBoxItem(wdtdesc.getChannelBySwitch().get(id), NameExtractor.getComboBoxTitle(NameExtractor.getDeviceName(null))));
                        }
                    }
                }
                // Runs for every non-null selection, even when the map was left as it is.
                initializator.updateGui();
            }
        }
    }
}
