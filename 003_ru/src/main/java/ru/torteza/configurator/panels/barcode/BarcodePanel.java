/*
 * Builds the barcode scanner tab: a kind combo at the top, a card area under it and an action
 * column on the left. Choosing a kind switches the card area to the serial fields, the input-event
 * fields or an empty card, then asks the LazyInitializator to refresh the GUI. The two field
 * panels are separate DeviceFieldsPanel instances made from the same barcode scanner model, so
 * each keeps its own values. Callers read and drive everything through the getters.
 */
package ru.torteza.configurator.panels.barcode;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.LinkedList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;

import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

import ru.torteza.configurator.app.LazyInitializator;
import ru.torteza.configurator.app.NameExtractor;
import ru.torteza.configurator.elements.ComboBoxItem;
import ru.torteza.configurator.panels.DeviceFieldsPanel;
import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hardware.device.scanner.BarcodeScannerType;

/**
 * The barcode scanner tab: the scanner kind chosen in the type combo (none, serial, keyboard,
 * smart card, keyboard events) shows the type and port fields of a serial scanner or of an
 * input-event scanner; the other kinds need no fields.
 */
@SuppressWarnings({"serial", "rawtypes", "unchecked"})
public class BarcodePanel extends JPanel {
    private final JComboBox typeComboBox = new JComboBox();
    private final DeviceFieldsPanel serialBarcodePanel;
    private final DeviceFieldsPanel eventBarcodePanel;
    private final JButton scanButton;
    private final JButton portConfButton;
    private final JButton scanPortsButton;
    private final JButton saveButton;
    private final JButton exitButton;

    public BarcodePanel(final LazyInitializator initializator) {
        super(new BorderLayout(18, 0));
        ResourceMap resourceMap = Application.getInstance(Application.class).getContext().getResourceMap(BarcodePanel.class);
        // A null entry goes first, ahead of every BarcodeScannerType value in declaration order,
        // so "no scanner" is the initial selection.
        List<ComboBoxItem> kinds = new LinkedList<ComboBoxItem>();
        kinds.add(new ComboBoxItem(null, NameExtractor.getUndefinedName()));
        for (BarcodeScannerType t : BarcodeScannerType.values()) {
            // The enum constant is the item's value, and its plain name is what goes to
            // getComboBoxTitle for the shown text.
            kinds.add(new ComboBoxItem(t, NameExtractor.getComboBoxTitle(t.name())));
        }
        typeComboBox.setModel(new DefaultComboBoxModel(kinds.toArray(new ComboBoxItem[kinds.size()])));
        typeComboBox.setFont(DeviceFieldsPanel.getDefaultFont());
        serialBarcodePanel = new DeviceFieldsPanel(NameExtractor.getModelByType(DeviceClass.BarcodeScanner));
        eventBarcodePanel = new DeviceFieldsPanel(NameExtractor.getModelByType(DeviceClass.BarcodeScanner));
        scanButton = button(resourceMap, "BarcodePanel.scanButton.text");
        portConfButton = button(resourceMap, "actions.portConfButton.text");
        scanPortsButton = button(resourceMap, "actions.scanPortsButton.text");
        saveButton = button(resourceMap, "actions.saveButton.text");
        exitButton = button(resourceMap, "actions.exitButton.text");

        // CardLayout shows the first card added, "none", until the first selection event. That
        // matches the null entry chosen by setModel, which fires no event because the listener is
        // added only afterwards.
        final CardLayout cards = new CardLayout();
        final JPanel fields = new JPanel(cards);
        fields.add(new JPanel(), "none");
        fields.add(serialBarcodePanel, BarcodeScannerType.Serial.name());
        // The card names are the enum names, so the listener can pick a card straight from the
        // selected constant.
        fields.add(eventBarcodePanel, BarcodeScannerType.KeyboardEvent.name());
        typeComboBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                // JComboBox fires DESELECTED for the old item and SELECTED for the new one; acting
                // only on SELECTED runs the switch and the refresh once per change.
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    // The cast holds because the model contains only ComboBoxItem entries; a null
                    // value means no scanner.
                    Object t = ((ComboBoxItem) e.getItem()).getObject();
                    // Only Serial and KeyboardEvent have cards of their own; null and every other
                    // kind show the empty "none" card.
                    cards.show(fields, t == BarcodeScannerType.Serial || t == BarcodeScannerType.KeyboardEvent
                            ? ((BarcodeScannerType) t).name() : "none");
                    // The action buttons depend on the kind chosen.
                    initializator.updateGui();
                }
            }
        });
        JPanel right = new JPanel(new BorderLayout(0, 18));
        right.add(typeComboBox, BorderLayout.NORTH);
        right.add(fields, BorderLayout.CENTER);
        // actionColumn gets scan, port settings and port scan as one group, with save and exit
        // passed apart.
        add(DeviceFieldsPanel.actionColumn(resourceMap.getString("actions.title"),
                new JButton[] {scanButton, portConfButton, scanPortsButton}, saveButton, exitButton), BorderLayout.WEST);
        add(right, BorderLayout.CENTER);
    }

    // Gives every button its text from the resource key and the shared default font.
    private static JButton button(ResourceMap resourceMap, String key) {
        JButton b = new JButton(resourceMap.getString(key));
        b.setFont(DeviceFieldsPanel.getDefaultFont());
        return b;
    }

    public JComboBox getTypeComboBox() {
        return typeComboBox;
    }

    public DeviceFieldsPanel getSerialBarcodePanel() {
        return serialBarcodePanel;
    }

    public DeviceFieldsPanel getEventBarcodePanel() {
        return eventBarcodePanel;
    }

    public JButton getScanButton() {
        return scanButton;
    }

    public JButton getPortConfButton() {
        return portConfButton;
    }

    public JButton getScanPortsButton() {
        return scanPortsButton;
    }

    public JButton getSaveButton() {
        return saveButton;
    }

    public JButton getExitButton() {
        return exitButton;
    }
}
