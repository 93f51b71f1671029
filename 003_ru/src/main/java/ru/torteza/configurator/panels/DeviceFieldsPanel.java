/*
 * Builds the right side of a device tab as one column of six equal rows: type caption, type combo,
 * type description, port caption, port parameters and port combo, all in the shared font. Its
 * static actionColumn builds the matching left button column that DevicePanel places on the west;
 * NetworkPanel builds its own column with the same sizes.
 */
package ru.torteza.configurator.panels;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

import ru.torteza.configurator.elements.ComboBoxItem;

/**
 * The type and port fields of a device tab: type combo with its description, port combo with its
 * parameters. The panel attaches no listeners; callers wire the widgets through the getters.
 */
@SuppressWarnings({"serial", "rawtypes", "unchecked"})
public class DeviceFieldsPanel extends JPanel {
    // Package-wide font used by DevicePanel, ModemPanel and NetworkPanel for captions, buttons,
    // check boxes and fields.
    static final Font FONT = new Font("Tahoma", 0, 15);

    private final JComboBox typesComboBox = new JComboBox();
    private final JComboBox portsComboBox = new JComboBox();
    private final JLabel typeDescriptionLabel = new JLabel();
    private final JLabel portParamsLabel = new JLabel();

    public DeviceFieldsPanel(List<ComboBoxItem> typesModel) {
        // Zero rows and one column: the grid adds a row per component, all rows the same height, 5
        // pixels apart.
        super(new GridLayout(0, 1, 0, 5));
        ResourceMap resourceMap = Application.getInstance(Application.class).getContext()
                .getResourceMap(DeviceFieldsPanel.class);
        JLabel typeLabel = new JLabel(resourceMap.getString("content.typeLabel.text"));
        JLabel portLabel = new JLabel(resourceMap.getString("content.portLabel.text"));
        // The list is copied into the combo model once, so later changes to it do not reach the
        // combo; the first item, if any, starts selected.
        typesComboBox.setModel(new DefaultComboBoxModel(typesModel.toArray(new ComboBoxItem[typesModel.size()])));
        portParamsLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        for (javax.swing.JComponent c : new javax.swing.JComponent[] {typeLabel, typesComboBox, typeDescriptionLabel,
                portLabel, portParamsLabel, portsComboBox}) {
            c.setFont(FONT);
            add(c);
        }
    }

    public static Font getDefaultFont() {
        return FONT;
    }

    /**
     * A tab's action column: the tab's buttons from the top, save and exit at the bottom.
     */
    public static JPanel actionColumn(String title, JButton[] buttons, JButton saveButton, JButton exitButton) {
        JPanel actions = new JPanel();
        actions.setLayout(new BoxLayout(actions, BoxLayout.Y_AXIS));
        actions.setBorder(BorderFactory.createTitledBorder(title));
        // In a BorderLayout west slot only the preferred width, 260, is used; the height 100 is
        // stretched to the panel's height.
        actions.setPreferredSize(new Dimension(260, 100));
        for (JButton b : buttons) {
            addAction(actions, b);
        }
        // Glue takes all spare height, pushing save and exit to the bottom of the column.
        actions.add(Box.createVerticalGlue());
        addAction(actions, saveButton);
        addAction(actions, exitButton);
        return actions;
    }

    private static void addAction(JPanel actions, JButton b) {
        // Unbounded width with a 35-pixel cap lets BoxLayout stretch each button to the column
        // width without making it taller.
        b.setMaximumSize(new Dimension(Short.MAX_VALUE, 35));
        // Every child must share one X alignment, or BoxLayout shifts them against each other.
        b.setAlignmentX(LEFT_ALIGNMENT);
        actions.add(b);
        // A 5-pixel gap follows each button, the last one included.
        actions.add(Box.createVerticalStrut(5));
    }

    public JComboBox getTypesComboBox() {
        return typesComboBox;
    }

    public JComboBox getPortsComboBox() {
        return portsComboBox;
    }

    public JLabel getTypeDescriptionLabel() {
        return typeDescriptionLabel;
    }

    public JLabel getPortParamsLabel() {
        return portParamsLabel;
    }
}
