/*
 * Swing form for serial port settings: a port title and name label, four combo boxes for speed,
 * data bits, stop bits and parity, and Cancel and Save buttons. The constructor first builds the
 * generated layout with placeholder lists, then swaps in ComboBoxItem lists whose first entry
 * holds a null value shown under the undefined name. One shared item listener recomputes whether
 * Save is enabled, which happens only when every box holds a non-null value. The panel wires no
 * button actions itself; its owner fetches the components through the getters, sets the selections
 * and handles the clicks.
 */
package ru.torteza.configurator.serial;

import java.awt.Font;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.LinkedList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;

import org.jdesktop.application.ResourceMap;

import ru.torteza.configurator.app.NameExtractor;
import ru.torteza.configurator.elements.ComboBoxItem;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.StopBits;

public class PortPanel extends JPanel {
	private JButton cancelButton;
	private JComboBox dataBitsComboBox;
	private JLabel dataBitsLabel;
	private JSeparator jSeparator1;
	private JSeparator jSeparator2;
	private JComboBox parityComboBox;
	private JLabel parityLabel;
	/**
	 * Shows the port name; the owner replaces its text, which starts as ">".
	 */
	private JLabel portLabel;
	private JLabel portTitleLabel;
	private JButton saveButton;
	private JComboBox speedComboBox;
	private JLabel speedLabel;
	private JComboBox stopBitsComboBox;
	private JLabel stopBitsLabel;

	/**
	 * initComponents must run first because it creates the combo boxes that the model setup below
	 * dereferences.
	 */
	public PortPanel() {
		initComponents();
		// A single ValidateListener instance serves all four boxes, since a change in any one
		// selection can alter whether Save should be enabled.
		final ValidateListener vl = new ValidateListener();
				
		final List<ComboBoxItem> speedModel = new LinkedList<ComboBoxItem>();
		// The first entry carries a null value; a DefaultComboBoxModel built from a non-empty
		// array selects its first element, so each box opens on this undefined entry.
		speedModel.add(new ComboBoxItem(null, NameExtractor.getUndefinedName()));
		// Speeds are autoboxed Integers; each visible title comes from
		// NameExtractor.getComboBoxTitle keyed by the speed written as digits, so 9600 uses the
		// key "9600".
		speedModel.add(new ComboBoxItem(2400, NameExtractor.getComboBoxTitle("2400")));
		speedModel.add(new ComboBoxItem(4800, NameExtractor.getComboBoxTitle("4800")));
		speedModel.add(new ComboBoxItem(9600, NameExtractor.getComboBoxTitle("9600")));
		speedModel.add(new ComboBoxItem(19200, NameExtractor.getComboBoxTitle("19200")));
		speedModel.add(new ComboBoxItem(38400, NameExtractor.getComboBoxTitle("38400")));
		speedModel.add(new ComboBoxItem(57600, NameExtractor.getComboBoxTitle("57600")));
		speedModel.add(new ComboBoxItem(115200, NameExtractor.getComboBoxTitle("115200")));
		this.speedComboBox.setModel(new DefaultComboBoxModel<ComboBoxItem>(speedModel.toArray(new ComboBoxItem[speedModel.size()])));
		this.speedComboBox.addItemListener(vl);

		final List<ComboBoxItem> dataModel = new LinkedList<ComboBoxItem>();
		dataModel.add(new ComboBoxItem(null, NameExtractor.getUndefinedName()));
		// Data bits map to the DataBits constants, with titles under the keys "5" to "8".
		dataModel.add(new ComboBoxItem(DataBits.Five, NameExtractor.getComboBoxTitle("5")));
		dataModel.add(new ComboBoxItem(DataBits.Six, NameExtractor.getComboBoxTitle("6")));
		dataModel.add(new ComboBoxItem(DataBits.Seven, NameExtractor.getComboBoxTitle("7")));
		dataModel.add(new ComboBoxItem(DataBits.Eight, NameExtractor.getComboBoxTitle("8")));
		this.dataBitsComboBox.setModel(new DefaultComboBoxModel<ComboBoxItem>(dataModel.toArray(new ComboBoxItem[dataModel.size()])));
		this.dataBitsComboBox.addItemListener(vl);
		
		final List<ComboBoxItem> stopModel = new LinkedList<ComboBoxItem>();
		stopModel.add(new ComboBoxItem(null, NameExtractor.getUndefinedName()));
		// Stop bits map to StopBits.One, OneHalf and Two, titled under the keys "1", "1.5" and
		// "2".
		stopModel.add(new ComboBoxItem(StopBits.One, NameExtractor.getComboBoxTitle("1")));
		stopModel.add(new ComboBoxItem(StopBits.OneHalf, NameExtractor.getComboBoxTitle("1.5")));
		stopModel.add(new ComboBoxItem(StopBits.Two, NameExtractor.getComboBoxTitle("2")));
		this.stopBitsComboBox.setModel(new DefaultComboBoxModel<ComboBoxItem>(stopModel.toArray(new ComboBoxItem[stopModel.size()])));
		this.stopBitsComboBox.addItemListener(vl);
		
		final List<ComboBoxItem> parityModel = new LinkedList<ComboBoxItem>();
		parityModel.add(new ComboBoxItem(null, NameExtractor.getUndefinedName()));
		// Parity titles are keyed by the upper-case name of each Parity constant, from "NONE" to
		// "MARK".
		parityModel.add(new ComboBoxItem(Parity.None, NameExtractor.getComboBoxTitle("NONE")));
		parityModel.add(new ComboBoxItem(Parity.Even, NameExtractor.getComboBoxTitle("EVEN")));
		parityModel.add(new ComboBoxItem(Parity.Odd, NameExtractor.getComboBoxTitle("ODD")));
		parityModel.add(new ComboBoxItem(Parity.Space, NameExtractor.getComboBoxTitle("SPACE")));
		parityModel.add(new ComboBoxItem(Parity.Mark, NameExtractor.getComboBoxTitle("MARK")));
		this.parityComboBox.setModel(new DefaultComboBoxModel<ComboBoxItem>(parityModel.toArray(new ComboBoxItem[parityModel.size()])));
		this.parityComboBox.addItemListener(vl);
		// This direct call comes only after all four models are set, because validateSaveButtton
		// casts every selection to ComboBoxItem and would fail on the placeholder strings from
		// initComponents; with each box on its undefined entry, Save starts disabled.
		validateSaveButtton();
	}
	
	/**
	 * Reads the value inside each box's selected ComboBoxItem and enables Save only if all four
	 * are non-null. For example, 9600, 8, 1 and the undefined parity leave Save disabled; choosing
	 * NONE for parity then enables it. A selection that is not a ComboBoxItem throws
	 * ClassCastException, and a null selection throws NullPointerException.
	 */
	private void validateSaveButtton(){
		ComboBoxItem cbi;
		Integer speed = (Integer) (cbi = (ComboBoxItem) this.speedComboBox.getSelectedItem()).getObject();
		DataBits dataBits = (DataBits) (cbi = (ComboBoxItem) this.dataBitsComboBox.getSelectedItem()).getObject();
		StopBits stopBits = (StopBits) (cbi = (ComboBoxItem) this.stopBitsComboBox.getSelectedItem()).getObject();
		Parity parity = (Parity) (cbi = (ComboBoxItem) this.parityComboBox.getSelectedItem()).getObject();
		this.saveButton.setEnabled(speed != null && dataBits != null && stopBits != null
				&& parity != null);
	}
	
	/**
	 * Each getter returns the field itself, so callers that add listeners or change selections act
	 * on this panel's live components.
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

	/**
	 * This method is called from within the constructor to init the form.
	 */
	@SuppressWarnings("unchecked")
	// <editor-fold defaultstate="collapsed" desc="Generated Code">                          
    private void initComponents() {

        // Components start with placeholder content; the constructor later replaces the four combo
        // box models.
        portTitleLabel = new JLabel();
        portLabel = new JLabel();
        speedLabel = new JLabel();
        speedComboBox = new JComboBox();
        dataBitsLabel = new JLabel();
        dataBitsComboBox = new JComboBox();
        stopBitsLabel = new JLabel();
        stopBitsComboBox = new JComboBox();
        parityLabel = new JLabel();
        parityComboBox = new JComboBox();
        cancelButton = new JButton();
        saveButton = new JButton();
        jSeparator1 = new JSeparator();
        jSeparator2 = new JSeparator();

        // Label and button fonts are fixed Tahoma sizes, 18 for the two port labels and 15 for
        // everything else.
        portTitleLabel.setFont(new Font("Tahoma", 0, 18)); // NOI18N
        
        // Texts come from the application framework's ResourceMap for PortPanel, looked up under
        // keys of the form "PortPanel.<component>.text" via the
        // ru.torteza.configurator.Application instance.
        ResourceMap resourceMap = org.jdesktop.application.Application.getInstance(ru.torteza.configurator.Application.class).getContext().getResourceMap(PortPanel.class);
        portTitleLabel.setText(resourceMap.getString("PortPanel.portTitleLabel.text")); // NOI18N

        portLabel.setFont(new Font("Tahoma", 0, 18)); // NOI18N
        // Placeholder shown until the owner's init writes the port name, or an empty string when
        // there is no port.
        portLabel.setText(">");
        portLabel.setVerticalTextPosition(SwingConstants.TOP);

        speedLabel.setFont(new Font("Tahoma", 0, 15)); // NOI18N
        speedLabel.setText(resourceMap.getString("PortPanel.speedLabel.text")); // NOI18N

        speedComboBox.setFont(new Font("Tahoma", 0, 15)); // NOI18N
        // The speed list can show ten rows without scrolling, more than its eight entries once the
        // constructor sets its model.
        speedComboBox.setMaximumRowCount(10);
        // These "Item n" strings never reach the user; the constructor swaps in ComboBoxItem
        // models right after initComponents returns.
        speedComboBox.setModel(new DefaultComboBoxModel(new String[] { "Item 1", "Item 2", "Item 3", "Item 4", "Item 1", "Item 2", "Item 3", "Item 4", "Item 1", "Item 2", "Item 3", "Item 4"}));

        dataBitsLabel.setFont(new Font("Tahoma", 0, 15)); // NOI18N
        dataBitsLabel.setText(resourceMap.getString("PortPanel.dataBitsLabel.text")); // NOI18N

        dataBitsComboBox.setFont(new Font("Tahoma", 0, 15)); // NOI18N
        dataBitsComboBox.setModel(new DefaultComboBoxModel(new String[] { "Item 1", "Item 2", "Item 3", "Item 4"}));

        stopBitsLabel.setFont(new Font("Tahoma", 0, 15)); // NOI18N
        stopBitsLabel.setText(resourceMap.getString("PortPanel.stopBitsLabel.text")); // NOI18N

        stopBitsComboBox.setFont(new Font("Tahoma", 0, 15)); // NOI18N
        stopBitsComboBox.setModel(new DefaultComboBoxModel(new String[] { "Item 1", "Item 2", "Item 3", "Item 4"}));

        parityLabel.setFont(new Font("Tahoma", 0, 15)); // NOI18N
        parityLabel.setText(resourceMap.getString("PortPanel.parityLabel.text")); // NOI18N

        parityComboBox.setFont(new Font("Tahoma", 0, 15)); // NOI18N
        parityComboBox.setModel(new DefaultComboBoxModel(new String[] { "Item 1", "Item 2", "Item 3", "Item 4"}));

        cancelButton.setFont(new Font("Tahoma", 0, 15)); // NOI18N
        cancelButton.setText(resourceMap.getString("PortPanel.cancelButton.text")); // NOI18N

        saveButton.setFont(new Font("Tahoma", 0, 15)); // NOI18N
        saveButton.setText(resourceMap.getString("PortPanel.saveButton.text")); // NOI18N

        // Horizontally, a two-column grid about 226 and 222 px wide with an 18 px gap: speed and
        // data bits on the left, stop bits and parity on the right, Cancel under the left column
        // and Save under the right, separators spanning both; the title label is fixed at 57 px
        // and the port label at 401 px.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(cancelButton, GroupLayout.DEFAULT_SIZE, 226, Short.MAX_VALUE)
                        .addGap(18, 18, 18)
                        .addComponent(saveButton, GroupLayout.DEFAULT_SIZE, 222, Short.MAX_VALUE))
                    .addComponent(jSeparator1, GroupLayout.DEFAULT_SIZE, 466, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(Alignment.LEADING)
                            .addComponent(speedComboBox, 0, 226, Short.MAX_VALUE)
                            .addComponent(speedLabel, GroupLayout.DEFAULT_SIZE, 226, Short.MAX_VALUE))
                        .addGap(18, 18, 18)
                        .addGroup(layout.createParallelGroup(Alignment.TRAILING)
                            .addComponent(stopBitsComboBox, GroupLayout.Alignment.LEADING, 0, 222, Short.MAX_VALUE)
                            .addComponent(stopBitsLabel, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 222, Short.MAX_VALUE)))
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(Alignment.TRAILING)
                            .addComponent(dataBitsComboBox, GroupLayout.Alignment.LEADING, 0, 226, Short.MAX_VALUE)
                            .addComponent(dataBitsLabel, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 226, Short.MAX_VALUE))
                        .addGap(18, 18, 18)
                        .addGroup(layout.createParallelGroup(Alignment.TRAILING)
                            .addComponent(parityComboBox, GroupLayout.Alignment.LEADING, 0, 222, Short.MAX_VALUE)
                            .addComponent(parityLabel, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 222, Short.MAX_VALUE)))
                    .addComponent(jSeparator2, GroupLayout.DEFAULT_SIZE, 466, Short.MAX_VALUE)
                    .addGroup(Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(portTitleLabel, GroupLayout.PREFERRED_SIZE, 57, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(portLabel, GroupLayout.PREFERRED_SIZE, 401, GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );
        // Vertically, the top container gap can grow up to Short.MAX_VALUE, so extra height lands
        // above the title row while the combo boxes and buttons keep a fixed 35 px height and the
        // port label 55 px.
        layout.setVerticalGroup(
            layout.createParallelGroup(Alignment.LEADING)
            .addGroup(Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(layout.createParallelGroup(Alignment.LEADING)
                    .addComponent(portLabel, GroupLayout.PREFERRED_SIZE, 55, GroupLayout.PREFERRED_SIZE)
                    .addComponent(portTitleLabel))
                .addGap(4, 4, 4)
                .addComponent(jSeparator1, GroupLayout.PREFERRED_SIZE, 10, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(Alignment.LEADING)
                    .addGroup(Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(stopBitsLabel)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(stopBitsComboBox, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE))
                    .addGroup(Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(speedLabel)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(speedComboBox, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE)))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(Alignment.TRAILING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(parityLabel)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(parityComboBox, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(dataBitsLabel)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(dataBitsComboBox, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE)))
                .addGap(18, 18, 18)
                .addComponent(jSeparator2, GroupLayout.PREFERRED_SIZE, 10, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(cancelButton, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE)
                    .addComponent(saveButton, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
        );
    }    
	// </editor-fold>
	private class ValidateListener implements ItemListener {
		/**
		 * Runs on every item event, including the deselect and select pair that one change
		 * produces; recomputing twice gives the same result.
		 */
		@Override
		public void itemStateChanged(ItemEvent e) {
			validateSaveButtton();
		}		
	}
}
