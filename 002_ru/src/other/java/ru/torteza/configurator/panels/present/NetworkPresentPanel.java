/*
 * Builds a form with a driver choice plus three label, text field and button rows for cost, host
 * and port. All labels and inputs use 15-point Tahoma, and the label texts come from the
 * application resource map. The constructor first lays out the widgets, then swaps in
 * DigitalDocument models for the cost and port fields and fills the driver combo box. The panel
 * attaches no listeners itself; callers reach every widget through the getters to read values and
 * wire the buttons. PresentPanel creates one instance and re-adds it each time the network type is
 * selected, so entered values are not reset by switching.
 */
package ru.torteza.configurator.panels.present;

import java.awt.Font;
import java.util.LinkedList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

import ru.torteza.configurator.app.NameExtractor;
import ru.torteza.configurator.elements.ComboBoxItem;
import ru.torteza.configurator.elements.DigitalDocument;

public class NetworkPresentPanel extends javax.swing.JPanel {

	public NetworkPresentPanel() {
		initComponents();

		// This must run after initComponents because the fields have to exist first. setDocument
		// installs a new document, so any text set earlier would be lost. The cost document is
		// built with 4 and the port document with 5.
		costTextField.setDocument(new DigitalDocument(4));
		portTextField.setDocument(new DigitalDocument(5));
		List<ComboBoxItem> cbiList = new LinkedList<ComboBoxItem>();
		// The first entry carries a null value and the undefined-name title, standing for no
		// driver chosen. The second carries the string "Leader" with a title derived from the same
		// word.
		cbiList.add(new ComboBoxItem(null, NameExtractor.getUndefinedName()));
		cbiList.add(new ComboBoxItem("Leader", NameExtractor.getComboBoxTitle("Leader")));
		// The list is copied into an array for DefaultComboBoxModel. Its order fixes the item
		// indexes, so index 0 is the undefined entry.
		driverComboBox.setModel(new DefaultComboBoxModel(cbiList.toArray(new ComboBoxItem[cbiList.size()])));

		// Index 0 selects the null-valued undefined entry, so the form starts with no driver.
		driverComboBox.setSelectedIndex(0);
	}

	/**
	 * @return the costButton
	 */
	public JButton getCostButton() {
		return costButton;
	}

	/**
	 * @return the costLabel
	 */
	public JLabel getCostLabel() {
		return costLabel;
	}

	/**
	 * @return the costTextField
	 */
	public JTextField getCostTextField() {
		return costTextField;
	}

	/**
	 * @return the driverComboBox
	 */
	public JComboBox getDriverComboBox() {
		return driverComboBox;
	}

	/**
	 * @return the driverLabel
	 */
	public JLabel getDriverLabel() {
		return driverLabel;
	}

	/**
	 * @return the hostButton
	 */
	public JButton getHostButton() {
		return hostButton;
	}

	/**
	 * @return the hostLabel
	 */
	public JLabel getHostLabel() {
		return hostLabel;
	}

	/**
	 * @return the hostTextField
	 */
	public JTextField getHostTextField() {
		return hostTextField;
	}

	/**
	 * @return the portButton
	 */
	public JButton getPortButton() {
		return portButton;
	}

	/**
	 * @return the portLabel
	 */
	public JLabel getPortLabel() {
		return portLabel;
	}

	/**
	 * @return the portTextField
	 */
	public JTextField getPortTextField() {
		return portTextField;
	}

	/**
	 * Creates all eleven widgets first, then sets fonts and resource texts, then builds the
	 * GroupLayout; the getters and the constructor rely on every field being set here. The three
	 * buttons receive no text or font in this method.
	 */
	private void initComponents() {
		this.driverLabel = new JLabel();
		this.driverComboBox = new JComboBox();
		this.costLabel = new JLabel();
		this.costTextField = new JTextField();
		this.costButton = new JButton();
		this.hostLabel = new JLabel();
		this.hostTextField = new JTextField();
		this.hostButton = new JButton();
		this.portLabel = new JLabel();
		this.portTextField = new JTextField();
		this.portButton = new JButton();

		driverLabel.setFont(new Font("Tahoma", 0, 15));

		ResourceMap resourceMap = Application.getInstance(Application.class).getContext()
				.getResourceMap(NetworkPresentPanel.class);
		driverLabel.setText(resourceMap.getString("NetworkPresentPanel.driverLabel.text"));

		driverComboBox.setFont(new Font("Tahoma", 0, 15));

		costLabel.setFont(new Font("Tahoma", 0, 15));
		costLabel.setText(resourceMap.getString("NetworkPresentPanel.costLabel.text"));

		costTextField.setFont(new Font("Tahoma", 0, 15));

		hostLabel.setFont(new Font("Tahoma", 0, 15));
		hostLabel.setText(resourceMap.getString("hostLabel.text"));

		hostTextField.setFont(new Font("Tahoma", 0, 15));

		portLabel.setFont(new Font("Tahoma", 0, 15));
		portLabel.setText(resourceMap.getString("NetworkPresentPanel.portLabel.text"));

		portTextField.setFont(new Font("Tahoma", 0, 15));

		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		// Horizontally, all labels and the combo box share one column preferring 392 pixels. Here
		// -1 is GroupLayout.DEFAULT_SIZE, and the combo box's minimum of 0 lets it shrink fully.
		// Each text field prefers 346 pixels and stretches, while its button is fixed at 40 with a
		// related gap between them, so extra width goes to the field and the button stays at the
		// right edge.
		layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(driverLabel,
				-1, 392, Short.MAX_VALUE).addComponent(driverComboBox, 0, 392, Short.MAX_VALUE).addComponent(costLabel,
				-1, 392, Short.MAX_VALUE).addGroup(
				GroupLayout.Alignment.TRAILING,
				layout.createSequentialGroup().addComponent(costTextField, -1, 346, Short.MAX_VALUE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(this.costButton,
								GroupLayout.PREFERRED_SIZE, 40, GroupLayout.PREFERRED_SIZE)).addGroup(
				GroupLayout.Alignment.TRAILING,
				layout.createSequentialGroup().addComponent(hostTextField, -1, 346, Short.MAX_VALUE).addPreferredGap(
						LayoutStyle.ComponentPlacement.RELATED).addComponent(hostButton, GroupLayout.PREFERRED_SIZE, 40,
						GroupLayout.PREFERRED_SIZE)).addComponent(hostLabel, -1, 392, Short.MAX_VALUE).addComponent(
				portLabel, -1, 392, Short.MAX_VALUE).addGroup(
				GroupLayout.Alignment.TRAILING,
				layout.createSequentialGroup().addComponent(portTextField, -1, 346, Short.MAX_VALUE).addPreferredGap(
						LayoutStyle.ComponentPlacement.RELATED).addComponent(portButton, GroupLayout.PREFERRED_SIZE,
						40, GroupLayout.PREFERRED_SIZE)));

		// Vertically the widgets stack in order: driver label, combo box, then the cost, host and
		// port groups. The groups are separated by fixed 18-pixel gaps and end with a fixed
		// 30-pixel gap. Field, button and combo box heights are fixed at 35, and the host label at
		// 19. The host row aligns its field and button on their baselines, while the cost and port
		// rows align their tops.
		layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
				layout.createSequentialGroup().addComponent(driverLabel).addPreferredGap(
						LayoutStyle.ComponentPlacement.RELATED).addComponent(driverComboBox, GroupLayout.PREFERRED_SIZE,
						35, GroupLayout.PREFERRED_SIZE).addGap(18, 18, 18).addComponent(costLabel).addPreferredGap(
						LayoutStyle.ComponentPlacement.RELATED).addGroup(
						layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(this.costButton,
								GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE).addComponent(costTextField,
								GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE)).addGap(18, 18, 18)
						.addComponent(hostLabel, GroupLayout.PREFERRED_SIZE, 19, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addGroup(
								layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(hostTextField,
										GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE).addComponent(
										hostButton, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE))
						.addGap(18, 18, 18).addComponent(portLabel).addPreferredGap(
								LayoutStyle.ComponentPlacement.RELATED).addGroup(
								layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(portTextField,
										GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE).addComponent(
										portButton, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE)).addGap(
								30, 30, 30)));
	}

	/**
	 * The widget fields are assigned only in initComponents and exposed through the getters.
	 */
	private JButton costButton;

	private JLabel costLabel;

	private JTextField costTextField;

	private JComboBox driverComboBox;

	private JLabel driverLabel;

	private JButton hostButton;

	private JLabel hostLabel;

	private JTextField hostTextField;

	private JButton portButton;

	private JLabel portLabel;

	private JTextField portTextField;
}
