package ru.torteza.configurator.panels;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

import ru.torteza.configurator.elements.ComboBoxItem;

/**
 * A device tab laid out like ValidatorPanel: an action column on the left (the device's own
 * buttons, then port setup and port scan, save and exit at the bottom) and the type and port
 * fields on the right, with room below them for a tab's own controls.
 */
@SuppressWarnings({"serial", "rawtypes"})
public abstract class DevicePanel extends JPanel {
    private final DeviceFieldsPanel fields;
    private final JPanel extraPanel = new JPanel();
    private final JButton portConfButton;
    private final JButton scanPortsButton;
    private final JButton saveButton;
    private final JButton exitButton;
    protected final ResourceMap resourceMap;

    protected DevicePanel(List<ComboBoxItem> typesModel) {
        super(new BorderLayout(18, 0));
        resourceMap = Application.getInstance(Application.class).getContext().getResourceMap(getClass());
        fields = new DeviceFieldsPanel(typesModel);
        portConfButton = button("actions.portConfButton.text");
        scanPortsButton = button("actions.scanPortsButton.text");
        saveButton = button("actions.saveButton.text");
        exitButton = button("actions.exitButton.text");
        extraPanel.setLayout(new BoxLayout(extraPanel, BoxLayout.Y_AXIS));
        JPanel right = new JPanel(new BorderLayout(0, 18));
        right.add(fields, BorderLayout.NORTH);
        right.add(extraPanel, BorderLayout.CENTER);
        add(right, BorderLayout.CENTER);
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    }

    /**
     * Lays out the action column: the given device buttons first. Subclasses call this once at the
     * end of their constructor.
     */
    protected final void layoutActions(JButton... deviceButtons) {
        JButton[] buttons = new JButton[deviceButtons.length + 2];
        System.arraycopy(deviceButtons, 0, buttons, 0, deviceButtons.length);
        buttons[deviceButtons.length] = portConfButton;
        buttons[deviceButtons.length + 1] = scanPortsButton;
        add(DeviceFieldsPanel.actionColumn(resourceMap.getString("actions.title"), buttons, saveButton, exitButton),
                BorderLayout.WEST);
    }

    protected final JButton button(String key) {
        JButton b = new JButton(resourceMap.getString(key));
        b.setFont(DeviceFieldsPanel.FONT);
        return b;
    }

    protected final JLabel label(String key) {
        JLabel l = new JLabel(resourceMap.getString(key));
        l.setFont(DeviceFieldsPanel.FONT);
        return l;
    }

    /**
     * Adds a tab's own control below the type and port fields.
     */
    protected final void addExtra(JComponent c) {
        c.setAlignmentX(LEFT_ALIGNMENT);
        extraPanel.add(c);
        extraPanel.add(Box.createVerticalStrut(5));
    }

    public JComboBox getTypesComboBox() {
        return fields.getTypesComboBox();
    }

    public JComboBox getPortsComboBox() {
        return fields.getPortsComboBox();
    }

    public JLabel getTypeDescriptionLabel() {
        return fields.getTypeDescriptionLabel();
    }

    public JLabel getPortParamsLabel() {
        return fields.getPortParamsLabel();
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
