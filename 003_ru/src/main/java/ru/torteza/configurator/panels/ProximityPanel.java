/*
 * Builds the proximity reader tab on the DevicePanel base from the reader's device model, with one
 * scan action and an extra row: a label, then a text field with a button to its right. The path
 * row is visible from the start, as Swing components are, until a caller hides it through
 * setMppkPathElementsVisible.
 */
package ru.torteza.configurator.panels;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import ru.torteza.configurator.app.NameExtractor;
import ru.torteza.hardware.device.DeviceClass;

/**
 * The proximity reader tab: scan, then the port and type fields. A reader that works through the
 * MPPK software needs its path instead of a port; those fields show only when asked.
 */
@SuppressWarnings("serial")
public class ProximityPanel extends DevicePanel {
    private final JButton scanReaderButton;
    private final JLabel mppkPathLabel;
    private final JTextField mppkPathTextField = new JTextField();
    private final JButton mppkPathButton;
    private final JPanel mppkPathPanel = new JPanel(new BorderLayout(5, 0));

    public ProximityPanel() {
        super(NameExtractor.getModelByType(DeviceClass.ProximityReader));
        scanReaderButton = button("ProximityPanel.scanReaderButton.text");
        mppkPathLabel = label("ProximityPanel.mppkPathLabel.text");
        mppkPathButton = button("ProximityPanel.mppkPathButton.text");
        // The text field takes the font of the label built by label(), so both parts of the row
        // match.
        mppkPathTextField.setFont(mppkPathLabel.getFont());
        // The field in CENTER takes all the width the button in EAST leaves.
        mppkPathPanel.add(mppkPathTextField, BorderLayout.CENTER);
        mppkPathPanel.add(mppkPathButton, BorderLayout.EAST);
        addExtra(mppkPathLabel);
        addExtra(mppkPathPanel);
        layoutActions(scanReaderButton);
    }

    /**
     * Hides or shows the label and the row holding field and button together; the text in the
     * field is kept either way.
     */
    public void setMppkPathElementsVisible(boolean visible) {
        mppkPathLabel.setVisible(visible);
        mppkPathPanel.setVisible(visible);
    }

    public JButton getScanReaderButton() {
        return scanReaderButton;
    }

    public JTextField getMppkPathTextField() {
        return mppkPathTextField;
    }

    public JButton getMppkPathButton() {
        return mppkPathButton;
    }
}
