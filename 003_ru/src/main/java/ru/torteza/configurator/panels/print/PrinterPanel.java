/*
 * Builds the printer tab: a printing-system combo with the paper-near-end check box under it, a
 * card area holding one panel per system and an action column on the left. Choosing an entry shows
 * the matching card and asks the LazyInitializator to refresh the GUI. The POS, IPP and fiscal
 * panels are created once, with the fields, and kept while their cards are hidden. Their values
 * therefore survive a change of type and stay readable through the getters. Callers attach all
 * behaviour through those getters too.
 */
package ru.torteza.configurator.panels.print;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;

import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

import ru.torteza.configurator.app.LazyInitializator;
import ru.torteza.configurator.app.NameExtractor;
import ru.torteza.configurator.elements.ComboBoxItem;
import ru.torteza.configurator.panels.DeviceFieldsPanel;
import ru.torteza.hardware.device.DeviceClass;

/**
 * The printer tab: the printing system (POS, IPP or fiscal printer, or none) chosen in the type
 * combo shows its own panel; the action column holds scan, test print, KKM init and the port
 * buttons, and the paper-near-end sensor option sits under the type.
 */
@SuppressWarnings({"serial", "rawtypes", "unchecked"})
public class PrinterPanel extends JPanel {
    private final JComboBox typeComboBox = new JComboBox();
    private final JCheckBox usePaperNearEndSensor;
    // Field initializers run before the constructor body, so these panels already exist when the
    // cards are added below.
    private final PosPrinterPanel posPrinterPanel = new PosPrinterPanel();
    private final IppPrinterPanel ippPrinterPanel = new IppPrinterPanel();
    private final FiscalPrinterPanel fiscalPrinterPanel = new FiscalPrinterPanel();
    private final JButton scanPrinterButton;
    private final JButton testButton;
    private final JButton initKkmButton;
    private final JButton portConfButton;
    private final JButton scanPortsButton;
    private final JButton saveButton;
    private final JButton exitButton;

    public PrinterPanel(final LazyInitializator initializator) {
        super(new BorderLayout(18, 0));
        final ResourceMap resourceMap = Application.getInstance(Application.class).getContext().getResourceMap(PrinterPanel.class);
        // The null entry comes first and is selected when the model is set. Each other item's
        // value is a DeviceClass, whose name() is also its card name.
        typeComboBox.setModel(new DefaultComboBoxModel(new ComboBoxItem[] {
                new ComboBoxItem(null, NameExtractor.getUndefinedName()),
                new ComboBoxItem(DeviceClass.PosPrinter, NameExtractor.getComboBoxTitle(NameExtractor.getDeviceClassName(DeviceClass.PosPrinter))),
                new ComboBoxItem(DeviceClass.IppPrinter, NameExtractor.getComboBoxTitle(NameExtractor.getDeviceClassName(DeviceClass.IppPrinter))),
                new ComboBoxItem(DeviceClass.FiscalPrinter, NameExtractor.getComboBoxTitle(NameExtractor.getDeviceClassName(DeviceClass.FiscalPrinter)))}));
        typeComboBox.setFont(DeviceFieldsPanel.getDefaultFont());
        // The check box sits outside the cards, so it stays visible and keeps its state for every
        // printing system, "none" included.
        usePaperNearEndSensor = new JCheckBox(resourceMap.getString("PrinterPanel.usePaperNearEndSensor.text"));
        usePaperNearEndSensor.setFont(DeviceFieldsPanel.getDefaultFont());
        scanPrinterButton = button(resourceMap, "PrinterPanel.scanPrinterButton.text");
        testButton = button(resourceMap, "PrinterPanel.testButton.text");
        initKkmButton = button(resourceMap, "PrinterPanel.initKkmButton.text");
        portConfButton = button(resourceMap, "actions.portConfButton.text");
        scanPortsButton = button(resourceMap, "actions.scanPortsButton.text");
        saveButton = button(resourceMap, "actions.saveButton.text");
        exitButton = button(resourceMap, "actions.exitButton.text");

        // As with any CardLayout, the first card added, "none", is shown at the start; that
        // matches the null entry, which setModel selects before the listener is added.
        final CardLayout cards = new CardLayout();
        final JPanel printers = new JPanel(cards);
        printers.add(new JPanel(), "none");
        printers.add(posPrinterPanel, DeviceClass.PosPrinter.name());
        printers.add(ippPrinterPanel, DeviceClass.IppPrinter.name());
        // Every non-null value in the combo has a card of the same name. CardLayout.show does
        // nothing for a name without a card, so a new printer class in the combo needs a matching
        // card here.
        printers.add(fiscalPrinterPanel, DeviceClass.FiscalPrinter.name());
        // The shown panel follows the chosen printing system.
        typeComboBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                // Only SELECTED is handled, because a change also fires DESELECTED for the old
                // item and the switch and refresh would otherwise run twice.
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    Object dc = ((ComboBoxItem) e.getItem()).getObject();
                    // For example, choosing the FiscalPrinter item shows the card named
                    // "FiscalPrinter", that is fiscalPrinterPanel; null shows the empty card.
                    cards.show(printers, dc == null ? "none" : ((DeviceClass) dc).name());
                    // The action buttons depend on the kind chosen.
                    initializator.updateGui();
                }
            }
        });
        // The combo and the check box are stacked 5 pixels apart in their preferred heights.
        JPanel top = new JPanel(new BorderLayout(0, 5));
        top.add(typeComboBox, BorderLayout.NORTH);
        top.add(usePaperNearEndSensor, BorderLayout.SOUTH);
        // The type block stays at its natural height at the top, and the printer card fills the
        // rest, 10 pixels below it.
        JPanel right = new JPanel(new BorderLayout(0, 10));
        right.add(top, BorderLayout.NORTH);
        right.add(printers, BorderLayout.CENTER);
        // The five device and port buttons form one group, with save and exit passed apart, in the
        // order given.
        add(DeviceFieldsPanel.actionColumn(resourceMap.getString("actions.title"),
                new JButton[] {scanPrinterButton, testButton, initKkmButton, portConfButton, scanPortsButton},
                saveButton, exitButton), BorderLayout.WEST);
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

    public JCheckBox getUsePaperNearEndSensor() {
        return usePaperNearEndSensor;
    }

    public PosPrinterPanel getPosPrinterPanel() {
        return posPrinterPanel;
    }

    public IppPrinterPanel getIppPrinterPanel() {
        return ippPrinterPanel;
    }

    public FiscalPrinterPanel getFiscalPrinterPanel() {
        return fiscalPrinterPanel;
    }

    public JButton getScanPrinterButton() {
        return scanPrinterButton;
    }

    public JButton getTestButton() {
        return testButton;
    }

    public JButton getInitKkmButton() {
        return initKkmButton;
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
