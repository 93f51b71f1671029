/*
 * Builds the form that the port dialog embeds: a title, a label for the port name, four labelled
 * combo boxes for speed, data bits, stop bits and parity, and Cancel and Save buttons.
 * initComponents creates the widgets with placeholder string models, and the constructor then
 * replaces each model with ComboBoxItem entries that pair a value with a display title. The first
 * entry of every list carries a null value and stands for "undefined". A single ValidateListener,
 * shared by all four boxes, runs validateSaveButtton on every selection change, so Save is enabled
 * only while all four values are defined. The getters hand out the live components so the owning
 * dialog can set selections, read them and attach button handlers.
 */
package ru.torteza.configurator.serial;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.LinkedList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.LayoutStyle;

import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

import ru.torteza.configurator.app.NameExtractor;
import ru.torteza.configurator.elements.ComboBoxItem;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.StopBits;

public class PortPanel extends javax.swing.JPanel {

    /** Creates new form PortPanel */
    public PortPanel() {
        // Must run first, because the code below calls setModel and addItemListener on the combo
        // box fields that initComponents creates.
        initComponents();
        ValidateListener vl = new ValidateListener();
        List<ComboBoxItem> speedModel = new LinkedList<ComboBoxItem>();
        // The undefined entry comes first. A DefaultComboBoxModel built from an array selects its
        // first element, so each box starts with a null value.
        speedModel.add(new ComboBoxItem(null, NameExtractor.getUndefinedName()));
        speedModel.add(new ComboBoxItem(2400, NameExtractor.getComboBoxTitle("2400")));
        speedModel.add(new ComboBoxItem(4800, NameExtractor.getComboBoxTitle("4800")));
        speedModel.add(new ComboBoxItem(9600, NameExtractor.getComboBoxTitle("9600")));
        speedModel.add(new ComboBoxItem(19200, NameExtractor.getComboBoxTitle("19200")));
        speedModel.add(new ComboBoxItem(38400, NameExtractor.getComboBoxTitle("38400")));
        speedModel.add(new ComboBoxItem(57600, NameExtractor.getComboBoxTitle("57600")));
        speedModel.add(new ComboBoxItem(115200, NameExtractor.getComboBoxTitle("115200")));
        // The new model discards the placeholder "Item N" strings set in initComponents. Without
        // this step, the ComboBoxItem casts in validateSaveButtton and in the dialog would fail.
        speedComboBox.setModel(new DefaultComboBoxModel(
                speedModel.toArray(new ComboBoxItem [speedModel.size()])));
        // The listener is added after setModel, so building the models fires no validation. The
        // explicit call at the end of the constructor sets the initial state instead.
        speedComboBox.addItemListener(vl);

        List<ComboBoxItem> dataModel = new LinkedList<ComboBoxItem>();
        dataModel.add(new ComboBoxItem(null, NameExtractor.getUndefinedName()));
        dataModel.add(new ComboBoxItem(DataBits.Five, NameExtractor.getComboBoxTitle("5")));
        dataModel.add(new ComboBoxItem(DataBits.Six, NameExtractor.getComboBoxTitle("6")));
        dataModel.add(new ComboBoxItem(DataBits.Seven, NameExtractor.getComboBoxTitle("7")));
        dataModel.add(new ComboBoxItem(DataBits.Eight, NameExtractor.getComboBoxTitle("8")));
        dataBitsComboBox.setModel(new DefaultComboBoxModel(
                dataModel.toArray(new ComboBoxItem [dataModel.size()])));
        dataBitsComboBox.addItemListener(vl);

        List<ComboBoxItem> stopModel = new LinkedList<ComboBoxItem>();
        stopModel.add(new ComboBoxItem(null, NameExtractor.getUndefinedName()));
        stopModel.add(new ComboBoxItem(StopBits.One, NameExtractor.getComboBoxTitle("1")));
        stopModel.add(new ComboBoxItem(StopBits.OneHalf, NameExtractor.getComboBoxTitle("1.5")));
        stopModel.add(new ComboBoxItem(StopBits.Two, NameExtractor.getComboBoxTitle("2")));
        stopBitsComboBox.setModel(new DefaultComboBoxModel(
                stopModel.toArray(new ComboBoxItem [stopModel.size()])));
        stopBitsComboBox.addItemListener(vl);

        List<ComboBoxItem> parityModel = new LinkedList<ComboBoxItem>();
        parityModel.add(new ComboBoxItem(null, NameExtractor.getUndefinedName()));
        parityModel.add(new ComboBoxItem(Parity.None, NameExtractor.getComboBoxTitle("NONE")));
        parityModel.add(new ComboBoxItem(Parity.Even, NameExtractor.getComboBoxTitle("EVEN")));
        parityModel.add(new ComboBoxItem(Parity.Odd, NameExtractor.getComboBoxTitle("ODD")));
        parityModel.add(new ComboBoxItem(Parity.Space, NameExtractor.getComboBoxTitle("SPACE")));
        parityModel.add(new ComboBoxItem(Parity.Mark, NameExtractor.getComboBoxTitle("MARK")));
        parityComboBox.setModel(new DefaultComboBoxModel(
                parityModel.toArray(new ComboBoxItem [parityModel.size()])));
        parityComboBox.addItemListener(vl);
        // At this point every box shows its undefined entry, so this call disables Save. For
        // example, a null speed makes the whole condition false.
        validateSaveButtton();
    }

    /**
     * Reads the ComboBoxItem selected in each box and unwraps its value. Save is enabled only when
     * none of the four values is null. For example, speed 9600, data bits Eight and stop bits One
     * with an undefined parity gives false, so Save stays disabled. Every selected item must be a
     * ComboBoxItem, which holds only after the constructor has replaced the models.
     */
    private void validateSaveButtton() {
        ComboBoxItem cbi = ((ComboBoxItem)speedComboBox.getSelectedItem());
        Integer speed = (Integer)cbi.getObject();

        cbi = ((ComboBoxItem)dataBitsComboBox.getSelectedItem());
        DataBits dataBits = (DataBits)cbi.getObject();

        cbi = ((ComboBoxItem)stopBitsComboBox.getSelectedItem());
        StopBits stopBits = (StopBits)cbi.getObject();

        cbi = ((ComboBoxItem)parityComboBox.getSelectedItem());
        Parity parity = (Parity)cbi.getObject();

        saveButton.setEnabled(speed != null && dataBits != null && stopBits != null
                && parity != null);
    }

    /**
     * These return the panel's own components and not copies, so whatever the caller changes on
     * them (selection, listeners, text) takes effect in the form directly.
     */
    public JButton getCancelButton() {
        return cancelButton;
    }

    public JButton getSaveButton() {
        return saveButton;
    }

    public JComboBox getParityComboBox() {
        return parityComboBox;
    }

    public JLabel getPortLabel() {
        return portLabel;
    }

    public JComboBox getSpeedComboBox() {
        return speedComboBox;
    }

    public JComboBox getStopBitsComboBox() {
        return stopBitsComboBox;
    }

    public JComboBox getDataBitsComboBox() {
        return dataBitsComboBox;
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        portTitleLabel = new javax.swing.JLabel();
        portLabel = new javax.swing.JLabel();
        speedLabel = new javax.swing.JLabel();
        speedComboBox = new javax.swing.JComboBox();
        dataBitsLabel = new javax.swing.JLabel();
        dataBitsComboBox = new javax.swing.JComboBox();
        stopBitsLabel = new javax.swing.JLabel();
        stopBitsComboBox = new javax.swing.JComboBox();
        parityLabel = new javax.swing.JLabel();
        parityComboBox = new javax.swing.JComboBox();
        cancelButton = new javax.swing.JButton();
        saveButton = new javax.swing.JButton();
        jSeparator1 = new javax.swing.JSeparator();
        jSeparator2 = new javax.swing.JSeparator();

        portTitleLabel.setFont(new java.awt.Font("Tahoma", 0, 18));
        // Label and button texts come from the Swing Application Framework resource map for this
        // class, looked up by key. The call requires an Application instance to be available when
        // the panel is built.
        ResourceMap resourceMap = Application.getInstance(
            Application.class
        ).getContext().getResourceMap(PortPanel.class);
        portTitleLabel.setText(resourceMap.getString("PortPanel.portTitleLabel.text", new Object[0])); // NOI18N

        portLabel.setFont(new java.awt.Font("Tahoma", 0, 18));
        portLabel.setText(">");
        portLabel.setVerticalTextPosition(javax.swing.SwingConstants.TOP);

        speedLabel.setFont(new java.awt.Font("Tahoma", 0, 15));
        speedLabel.setText(resourceMap.getString("PortPanel.speedLabel.text", new Object[0])); // NOI18N

        speedComboBox.setFont(new java.awt.Font("Tahoma", 0, 15));
        // Ten visible rows are enough for the eight speed entries the constructor installs, so
        // that list opens without a scrollbar.
        speedComboBox.setMaximumRowCount(10);
        // These string lists are placeholders that the constructor overwrites. The real entries
        // are defined there.
        speedComboBox.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "Item 1", "Item 2", "Item 3", "Item 4", "Item 1", "Item 2", "Item 3", "Item 4", "Item 1", "Item 2", "Item 3", "Item 4" }));

        dataBitsLabel.setFont(new java.awt.Font("Tahoma", 0, 15));
        dataBitsLabel.setText(resourceMap.getString("PortPanel.dataBitsLabel.text", new Object[0])); // NOI18N

        dataBitsComboBox.setFont(new java.awt.Font("Tahoma", 0, 15));
        dataBitsComboBox.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));

        stopBitsLabel.setFont(new java.awt.Font("Tahoma", 0, 15));
        stopBitsLabel.setText(resourceMap.getString("PortPanel.stopBitsLabel.text", new Object[0])); // NOI18N

        stopBitsComboBox.setFont(new java.awt.Font("Tahoma", 0, 15));
        stopBitsComboBox.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));

        parityLabel.setFont(new java.awt.Font("Tahoma", 0, 15));
        parityLabel.setText(resourceMap.getString("PortPanel.parityLabel.text", new Object[0])); // NOI18N

        parityComboBox.setFont(new java.awt.Font("Tahoma", 0, 15));
        parityComboBox.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));

        cancelButton.setFont(new java.awt.Font("Tahoma", 0, 15));
        cancelButton.setText(resourceMap.getString("PortPanel.cancelButton.text", new Object[0])); // NOI18N

        saveButton.setFont(new java.awt.Font("Tahoma", 0, 15));
        saveButton.setText(resourceMap.getString("PortPanel.saveButton.text", new Object[0])); // NOI18N

        // The horizontal layout is a two-column grid: speed over data bits on the left at 226 px,
        // stop bits over parity on the right at 222 px, with an 18 px gap between them, so 226 +
        // 18 + 222 = 466, the width of both separators. Cancel and Save follow the same column
        // widths, and the title and port label share the top row.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(cancelButton, GroupLayout.DEFAULT_SIZE, 226, Short.MAX_VALUE)
                        .addGap(18, 18, 18)
                        .addComponent(saveButton, GroupLayout.DEFAULT_SIZE, 222, Short.MAX_VALUE))
                    .addComponent(jSeparator1, GroupLayout.DEFAULT_SIZE, 466, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(speedComboBox, 0, 226, Short.MAX_VALUE)
                            .addComponent(speedLabel, GroupLayout.DEFAULT_SIZE, 226, Short.MAX_VALUE))
                        .addGap(18, 18, 18)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                            .addComponent(stopBitsComboBox, GroupLayout.Alignment.LEADING, 0, 222, Short.MAX_VALUE)
                            .addComponent(stopBitsLabel, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 222, Short.MAX_VALUE)))
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                            .addComponent(dataBitsComboBox, GroupLayout.Alignment.LEADING, 0, 226, Short.MAX_VALUE)
                            .addComponent(dataBitsLabel, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 226, Short.MAX_VALUE))
                        .addGap(18, 18, 18)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                            .addComponent(parityComboBox, GroupLayout.Alignment.LEADING, 0, 222, Short.MAX_VALUE)
                            .addComponent(parityLabel, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 222, Short.MAX_VALUE)))
                    .addComponent(jSeparator2, GroupLayout.DEFAULT_SIZE, 466, Short.MAX_VALUE)
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(portTitleLabel, GroupLayout.PREFERRED_SIZE, 57, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(portLabel, GroupLayout.PREFERRED_SIZE, 401, GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );
        // The top container gap is flexible (DEFAULT_SIZE to Short.MAX_VALUE), so extra height in
        // the dialog goes above the content and pushes the form down. The combo boxes and buttons
        // keep a fixed height of 35 px, and the separators are 10 px high.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(portLabel, GroupLayout.PREFERRED_SIZE, 55, GroupLayout.PREFERRED_SIZE)
                    .addComponent(portTitleLabel))
                .addGap(4, 4, 4)
                .addComponent(jSeparator1, GroupLayout.PREFERRED_SIZE, 10, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(stopBitsLabel)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(stopBitsComboBox, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE))
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(speedLabel)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(speedComboBox, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE)))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(parityLabel)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(parityComboBox, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(dataBitsLabel)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(dataBitsComboBox, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE)))
                .addGap(18, 18, 18)
                .addComponent(jSeparator2, GroupLayout.PREFERRED_SIZE, 10, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(cancelButton, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE)
                    .addComponent(saveButton, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
        );
    }

    /**
     * Swing fires itemStateChanged twice for one user choice, once for the deselected item and
     * once for the selected one. Re-running the validation both times is harmless, because it only
     * recomputes the same enabled flag.
     */
    private class ValidateListener implements ItemListener {

        public void itemStateChanged(ItemEvent e) {
            validateSaveButtton();
        }
    }

    /**
     * These fields are assigned only in initComponents, so they stay null until the constructor
     * has called it.
     */
    private javax.swing.JButton cancelButton;
    private javax.swing.JComboBox dataBitsComboBox;
    private javax.swing.JLabel dataBitsLabel;
    private javax.swing.JSeparator jSeparator1;
    private javax.swing.JSeparator jSeparator2;
    private javax.swing.JComboBox parityComboBox;
    private javax.swing.JLabel parityLabel;
    private javax.swing.JLabel portLabel;
    private javax.swing.JLabel portTitleLabel;
    private javax.swing.JButton saveButton;
    private javax.swing.JComboBox speedComboBox;
    private javax.swing.JLabel speedLabel;
    private javax.swing.JComboBox stopBitsComboBox;
    private javax.swing.JLabel stopBitsLabel;

}
