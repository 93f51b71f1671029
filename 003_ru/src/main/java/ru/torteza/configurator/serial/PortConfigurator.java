/*
 * Modal dialog that shows and edits a serial port's speed, data bits, stop bits and parity through
 * an embedded PortPanel. The caller registers listeners, calls init with the port to fill the
 * label and selections from its current SerialParams, then shows the dialog. Save reads the four
 * selections, writes a new SerialParams into the port given to the last init, hands that port to
 * every listener and hides the dialog; Cancel and Escape only hide it. Save uses that port, so
 * init must have received a non-null port before Save is pressed.
 */
package ru.torteza.configurator.serial;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.HashSet;
import java.util.Set;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

import ru.torteza.configurator.app.LazyInitializator;
import ru.torteza.configurator.elements.ComboBoxItem;
import ru.torteza.gui.utils.Scaler;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;
import ru.torteza.io.serial.SerialParams;

public class PortConfigurator extends JDialog {
	
	private final PortPanel portPanel;
	private SerialPort port;
	private final LazyInitializator initializator;
	private final Set<PortConfiguratorListener> listeners;
	
    /**
     * initComponents runs first and installs a placeholder GroupLayout; the BorderLayout set below
     * replaces it, so the PortPanel, added without constraints, fills the center of the content
     * pane.
     */
    public PortConfigurator(java.awt.Frame parent, boolean modal, LazyInitializator initializator) {
        super(parent, modal);
        this.initializator = initializator;
        initComponents();
        this.setMinimumSize(new Dimension(500, 280));
        this.portPanel = new PortPanel();
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(this.portPanel);
        // Escape anywhere in the focused window hides the dialog like Cancel, leaving the port's
        // params unchanged.
        this.getRootPane().registerKeyboardAction(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		}, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        this.portPanel.getCancelButton().addActionListener(new ActionListener() {
            @Override
        	public void actionPerformed(ActionEvent e) {
        		setVisible(false);
        	}
        });
        this.portPanel.getSaveButton().addActionListener(new LocalSaveListener());
        // A HashSet, so registering the same listener twice keeps one entry, and the order in
        // which listeners are notified is not defined.
        this.listeners = new HashSet<PortConfiguratorListener>();
    }

    /**
     * Each probe ComboBoxItem carries only a value; a non-editable JComboBox selects the list
     * entry equal to it, or keeps its current selection when none is equal, so matching rests on
     * ComboBoxItem.equals.
     */
    public void init(SerialPort port){
        this.port = port;
        if (port != null){
                this.portPanel.getPortLabel().setText(
                    "<html><p style='width:" + Scaler.x(300)
                            + "px; word-break: break-all;'>" + port.getName() + "</p></html>");
                this.portPanel.getPortLabel().setVerticalAlignment(SwingConstants.TOP);
                this.portPanel.getPortLabel().setVerticalTextPosition(SwingConstants.TOP);
                SerialParams sp = port.getParams();
                this.portPanel.getSpeedComboBox().setSelectedItem(new ComboBoxItem(sp.getSpeed(), null));
                this.portPanel.getDataBitsComboBox().setSelectedItem(new ComboBoxItem(sp.getDataBits(), null));
                this.portPanel.getStopBitsComboBox().setSelectedItem(new ComboBoxItem(sp.getStopBits(), null));
                this.portPanel.getParityComboBox().setSelectedItem(new ComboBoxItem(sp.getParity(), null));
        } else {
                // With no port, probes holding a null value target the undefined first entries,
                // which keeps Save disabled through the panel's validation.
                this.portPanel.getPortLabel().setText("");
                this.portPanel.getSpeedComboBox().setSelectedItem(new ComboBoxItem(null, null));
                this.portPanel.getDataBitsComboBox().setSelectedItem(new ComboBoxItem(null, null));
                this.portPanel.getStopBitsComboBox().setSelectedItem(new ComboBoxItem(null, null));
                this.portPanel.getParityComboBox().setSelectedItem(new ComboBoxItem(null, null));
        }
    }
    
    @SuppressWarnings("unchecked")
    private void initComponents() {
    	// The title-bar close button does nothing, and the setModal call here makes the dialog
    	// modal whatever flag the constructor passed to super.
    	this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    	this.setModal(true);
    	this.setResizable(false);
        
		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(layout.createParallelGroup(Alignment.LEADING).addGap(0, 400, Short.MAX_VALUE));
		layout.setVerticalGroup(layout.createParallelGroup(Alignment.LEADING).addGap(0, 300, Short.MAX_VALUE));
		
        pack();
    }
    
    public void addListener(PortConfiguratorListener listener){
    	if (listener != null) {
    		listeners.add(listener);
    	}
    }
    
    /**
     * Слушатель нажатия на кнопку 'Сохранить'. Слушатель управляет отсылкой 
     * полученного набора параметров последовательного порта всем интересующим 
     * слушателям.
     * 
     */
	private class LocalSaveListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
        	ComboBoxItem cbi;
            // Save is enabled only when all four selections hold a non-null value, so these casts
            // receive the list items' Integer and enum objects.
            Integer speed     = (Integer) (cbi = (ComboBoxItem) portPanel.getSpeedComboBox().getSelectedItem()).getObject();
            DataBits db       = (DataBits) (cbi = (ComboBoxItem) portPanel.getDataBitsComboBox().getSelectedItem()).getObject();
            StopBits sb       = (StopBits) (cbi = (ComboBoxItem) portPanel.getStopBitsComboBox().getSelectedItem()).getObject();
            Parity pt         = (Parity) (cbi = (ComboBoxItem) portPanel.getParityComboBox().getSelectedItem()).getObject();
            SerialParams sp = new SerialParams(speed, db, sb, pt);
            port.putParams(sp);
            // Every listener receives the same port object that putParams has just updated.
            for (PortConfiguratorListener listener: listeners) {
            	(listener).onResult(port);
            }
            setVisible(false);
        }
    }
}
