/*
 * Builds the settings tab for rendering mode, screen size, cursor display and always-on-top, plus
 * save and exit buttons, with all visible texts taken from keys in this class's resource map. The
 * constructor fills both combos with ComboBoxItem entries. It stacks the fields in one column on
 * the right and puts the buttons in a titled column on the left. The panel only holds the
 * components: callers read, set and listen to them through the getters.
 */
package ru.torteza.configurator.panels;

import java.awt.BorderLayout;
import java.awt.DisplayMode;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

import ru.torteza.configurator.app.NameExtractor;
import ru.torteza.configurator.elements.ComboBoxItem;
import ru.torteza.gui.Rendering;

/**
 * The "other" tab: rendering quality, screen size (the first entry, with no value, keeps the
 * screen's own resolution; the others are the display modes of the default screen, as "WxH"),
 * cursor and always-on-top.
 */
@SuppressWarnings({"serial", "rawtypes", "unchecked"})
public class OtherPanel extends JPanel {
    private final JComboBox renderingComboBox = new JComboBox();
    private final JComboBox screenSizeComboBox = new JComboBox();
    private final JCheckBox showCursorCheckBox;
    private final JCheckBox onTopCheckBox;
    private final JButton saveButton;
    private final JButton exitButton;

    public OtherPanel() {
        super(new BorderLayout(18, 0));
        ResourceMap resourceMap = Application.getInstance(Application.class).getContext().getResourceMap(OtherPanel.class);
        // The two rendering items carry Rendering constants as their values, Quality first, so
        // Quality is the selection once the model is set.
        renderingComboBox.setModel(new DefaultComboBoxModel(new ComboBoxItem[] {
                new ComboBoxItem(Rendering.Quality, NameExtractor.getComboBoxTitle(resourceMap.getString("OtherPanel.rendering.quality"))),
                new ComboBoxItem(Rendering.Performance, NameExtractor.getComboBoxTitle(resourceMap.getString("OtherPanel.rendering.performance")))}));
        // A LinkedHashSet keeps insertion order, so the no-value entry stays first and the display
        // modes follow in the order the device reports them.
        Set<ComboBoxItem> sizes = new LinkedHashSet<ComboBoxItem>();
        // Added before any display mode, so it becomes the default selection when the model is
        // set.
        sizes.add(new ComboBoxItem(null, NameExtractor.getUndefinedName()));
        try {
            for (DisplayMode dm : GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDisplayModes()) {
                // Only width and height go into the text: a 1920x1080 mode at 60 Hz and one at 75
                // Hz both give "1920x1080", because bit depth and refresh rate are dropped.
                String size = dm.getWidth() + "x" + dm.getHeight();
                sizes.add(new ComboBoxItem(size, NameExtractor.getComboBoxTitle(size)));
            }
        } catch (Exception ex) {
            // Without a display only the screen's own resolution is offered.
        }
        // The set is copied into an array for DefaultComboBoxModel, which selects its first
        // element, the null entry.
        screenSizeComboBox.setModel(new DefaultComboBoxModel(sizes.toArray(new ComboBoxItem[sizes.size()])));
        showCursorCheckBox = new JCheckBox(resourceMap.getString("OtherPanel.showCursorCheckBox.text"));
        onTopCheckBox = new JCheckBox(resourceMap.getString("OtherPanel.onTopCheckBox.text"));
        saveButton = new JButton(resourceMap.getString("actions.saveButton.text"));
        exitButton = new JButton(resourceMap.getString("actions.exitButton.text"));

        // With zero rows and one column, GridLayout makes one row per component, all of the same
        // height and 5 pixels apart.
        JPanel fields = new JPanel(new GridLayout(0, 1, 0, 5));
        fields.add(new JLabel(resourceMap.getString("OtherPanel.renderingLabel.text")));
        fields.add(renderingComboBox);
        fields.add(new JLabel(resourceMap.getString("OtherPanel.screenSizeLabel.text")));
        fields.add(screenSizeComboBox);
        fields.add(showCursorCheckBox);
        fields.add(onTopCheckBox);
        // The loop runs after all six components are added, so every label, combo and check box
        // gets the shared font.
        for (java.awt.Component c : fields.getComponents()) {
            c.setFont(DeviceFieldsPanel.FONT);
        }
        JPanel actions = new JPanel();
        actions.setLayout(new BoxLayout(actions, BoxLayout.Y_AXIS));
        actions.setBorder(BorderFactory.createTitledBorder(resourceMap.getString("actions.title")));
        // Glue before the buttons takes the spare height, so the buttons sit at the bottom of the
        // column.
        actions.add(Box.createVerticalGlue());
        for (JButton b : new JButton[] {saveButton, exitButton}) {
            b.setFont(DeviceFieldsPanel.FONT);
            // BoxLayout stretches a component only up to its maximum size, so this lets each
            // button fill the column's width while capping its height at 35 pixels.
            b.setMaximumSize(new java.awt.Dimension(Short.MAX_VALUE, 35));
            actions.add(b);
            // A 5-pixel strut follows each button, the last one included.
            actions.add(Box.createVerticalStrut(5));
        }
        // In the WEST slot BorderLayout uses only the preferred width, so 260 fixes the column's
        // width while its height follows the panel.
        actions.setPreferredSize(new java.awt.Dimension(260, 100));
        JPanel right = new JPanel(new BorderLayout());
        // In the NORTH slot the fields keep their preferred height instead of being stretched over
        // the whole tab.
        right.add(fields, BorderLayout.NORTH);
        add(actions, BorderLayout.WEST);
        add(right, BorderLayout.CENTER);
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    }

    // The getters return the live components, so a caller's changes and listeners act directly on
    // what the tab shows.
    public JComboBox getRenderingComboBox() {
        return renderingComboBox;
    }

    public JComboBox getScreenSizeComboBox() {
        return screenSizeComboBox;
    }

    public JCheckBox getShowCursorCheckBox() {
        return showCursorCheckBox;
    }

    public JCheckBox getOnTopCheckBox() {
        return onTopCheckBox;
    }

    public JButton getSaveButton() {
        return saveButton;
    }

    public JButton getExitButton() {
        return exitButton;
    }
}
