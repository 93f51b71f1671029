package ru.torteza.configurator.app.listeners;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComboBox;

import org.junit.jupiter.api.Test;

import ru.torteza.configurator.app.LazyInitializator;
import ru.torteza.configurator.app.NameExtractor;
import ru.torteza.configurator.elements.ComboBoxItem;
import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hardware.lookup.DeviceDescription;

/**
 * The card reader tab's list holds the readers' descriptions: choosing one records it as the
 * reader the save writes (the view's device names), not as a device type.
 */
class TypeSelectedListenerTest {

    @Test
    void choosingACardReaderRecordsItsDescription() {
        Map<DeviceClass, DeviceDescription> names = new HashMap<>();
        LazyInitializator view = (LazyInitializator) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {LazyInitializator.class},
                (p, m, a) -> "getDeviceNames".equals(m.getName()) ? names : "getDeviceTypes".equals(m.getName()) ? new HashMap<>() : null);
        JComboBox<ComboBoxItem> types = new JComboBox<>(NameExtractor.getModelByCategoryDeviceDescription("crd").toArray(new ComboBoxItem[0]));
        types.addItemListener(new TypeSelectedListener(view, DeviceClass.CardReader));

        types.setSelectedIndex(1);

        assertEquals(((ComboBoxItem) types.getItemAt(1)).getObject(), names.get(DeviceClass.CardReader));
    }
}
