/*
 * Shows a modal dialog for editing one serial port's speed, data bits, stop bits and parity, with
 * a PortPanel as its whole content. The caller first calls init to load a port's current
 * SerialParams into the panel's combo boxes, and then shows the dialog. Save reads the four
 * selections back into a new SerialParams, stores it on that same port, passes the port to every
 * registered listener and hides the dialog. Cancel and Escape hide it without touching the port.
 */
package ru.torteza.configurator.serial;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.HashSet;
import java.util.Set;

import javax.swing.GroupLayout;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.KeyStroke;

import ru.torteza.configurator.app.LazyInitializator;
import ru.torteza.configurator.elements.ComboBoxItem;
import ru.torteza.gui.utils.Scaler;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;

public class PortConfigurator extends JDialog {

    private final PortPanel portPanel;
    private SerialPort port;
    private final LazyInitializator initializator;
    private final Set<PortConfiguratorListener> listeners;

    /**
     * initComponents runs first and installs a placeholder GroupLayout and size on the content
     * pane; the constructor then replaces that layout with a BorderLayout so the PortPanel fills
     * the dialog.
     */
    public PortConfigurator(java.awt.Frame parent, boolean modal, LazyInitializator initializator) {
        super(parent, modal);
        this.initializator = initializator;
        initComponents();
        setMinimumSize(new Dimension(500,280));
        this.portPanel = new PortPanel();
        getContentPane().setLayout(new BorderLayout() );
        getContentPane().add(portPanel);
        // Registered on the root pane with WHEN_IN_FOCUSED_WINDOW, so Escape hides the dialog
        // whichever child has focus, just as Cancel does.
        getRootPane().registerKeyboardAction(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                setVisible(false);
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
        JComponent.WHEN_IN_FOCUSED_WINDOW);
        portPanel.getCancelButton().addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                setVisible(false);
            }
        });
        portPanel.getSaveButton().addActionListener(new LocalSaveListener());
        listeners = new HashSet<PortConfiguratorListener>();
    }

    /**
     * A null port blanks the label and moves every combo box to its undefined entry, which leaves
     * Save disabled through the panel's validation.
     */
    public void init(SerialPort port) {
        this.port = port;
        if (port != null) {
            // The name is wrapped in an HTML paragraph of fixed width with break-all, so a long
            // port name wraps inside the label and does not widen the dialog.
            portPanel.getPortLabel().setText(
                    "<html><p style='width:" + Scaler.x(300) + "px; word-break: break-all;'>"
                    + port.getName()
                    + "</p></html>");
            portPanel.getPortLabel().setVerticalAlignment(JLabel.TOP);
            portPanel.getPortLabel().setVerticalTextPosition(JLabel.TOP);
            SerialParams sp = port.getParams();
            // JComboBox selects only a model entry that equals the probe item, so this depends on
            // ComboBoxItem's equals matching the stored value. If no entry matches, the selection
            // stays as it was, and each change that does happen triggers the panel's item
            // listener.
            portPanel.getSpeedComboBox().setSelectedItem(
                    new ComboBoxItem(sp.getSpeed(), null));
            portPanel.getDataBitsComboBox().setSelectedItem(
                    new ComboBoxItem(sp.getDataBits(), null));
            portPanel.getStopBitsComboBox().setSelectedItem(
                    new ComboBoxItem(sp.getStopBits(), null));
            portPanel.getParityComboBox().setSelectedItem(
                    new ComboBoxItem(sp.getParity(), null));
        } else {
            portPanel.getPortLabel().setText("");
            portPanel.getSpeedComboBox().setSelectedItem(
                    new ComboBoxItem(null, null));
            portPanel.getDataBitsComboBox().setSelectedItem(
                    new ComboBoxItem(null, null));
            portPanel.getStopBitsComboBox().setSelectedItem(
                    new ComboBoxItem(null, null));
            portPanel.getParityComboBox().setSelectedItem(
                    new ComboBoxItem(null, null));
        }
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        // The title-bar close button does nothing, so the dialog is dismissed only by Cancel,
        // Escape or Save.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setModal(true);
        setResizable(false);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 400, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 300, Short.MAX_VALUE)
        );

        pack();
    }

    /**
     * Null listeners are ignored. The set drops duplicates and notifies in no fixed order.
     */
    public void addListener(PortConfiguratorListener listener) {
        if (listener != null) listeners.add(listener);
    }

    private class LocalSaveListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            // Save is enabled only when all four boxes hold a non-null value, so each cast below
            // receives a real Integer or enum value.
            ComboBoxItem cbi = ((ComboBoxItem)portPanel.getSpeedComboBox().getSelectedItem());
            Integer speed = (Integer)cbi.getObject();

            cbi = ((ComboBoxItem)portPanel.getDataBitsComboBox().getSelectedItem());
            DataBits db = (DataBits)cbi.getObject();

            cbi = ((ComboBoxItem)portPanel.getStopBitsComboBox().getSelectedItem());
            StopBits sb = (StopBits)cbi.getObject();

            cbi = ((ComboBoxItem)portPanel.getParityComboBox().getSelectedItem());
            Parity pt = (Parity)cbi.getObject();

            SerialParams sp = new SerialParams(speed, db, sb, pt);
            port.putParams(sp);

            // Listeners receive the port only after putParams, so they see the new parameters.
            for (PortConfiguratorListener pcl : listeners) pcl.onResult(port);
            setVisible(false);
        }
    }

}
