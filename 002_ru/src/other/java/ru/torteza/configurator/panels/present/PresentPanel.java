/*
 * Provides the top-level editing screen: a type combo box on the right decides which sub-panel
 * fills the content area below it, and a left action column holds save and exit buttons. The three
 * sub-panels are built once in the constructor. The combo box's item listener swaps them in and
 * out of the content area, then asks the LazyInitializator to update the GUI. Save and exit get no
 * handlers here; callers obtain the buttons and sub-panels through the getters.
 */
package ru.torteza.configurator.panels.present;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.LinkedList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;
import javax.swing.border.TitledBorder;

import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

import ru.torteza.configurator.app.LazyInitializator;
import ru.torteza.configurator.app.NameExtractor;
import ru.torteza.configurator.elements.ComboBoxItem;

public class PresentPanel extends JPanel {
	private final NetworkPresentPanel npp;
	private final ExternalPresentPanel epp;
	private final InternalPresentPanel ipp;
	/**
	 * Used by the type-change handler, so it is assigned before initComponents registers that
	 * handler.
	 */
	private final LazyInitializator initializator;

	public PresentPanel(LazyInitializator initializator) {
		this.initializator = initializator;
		// initComponents creates the combo box and registers its listener, so it must run before
		// the model is set below.
		initComponents();
		ResourceMap resMap = Application.getInstance(Application.class).getContext().getResourceMap(
				PresentPanel.class);

		List<ComboBoxItem> cbiList = new LinkedList<ComboBoxItem>();
		// Each item's value is the string the change handler compares against. The first value is
		// null, meaning no type, and makes the handler leave the content area empty. Titles come
		// from resource keys passed through NameExtractor.
		cbiList.add(new ComboBoxItem(null, NameExtractor.getUndefinedName()));
		cbiList.add(new ComboBoxItem("NetworkModule", NameExtractor.getComboBoxTitle(resMap
				.getString("PrinterPanel.type.network"))));
		cbiList.add(new ComboBoxItem("InternalModule", NameExtractor.getComboBoxTitle(resMap
				.getString("PrinterPanel.type.internal"))));
		cbiList.add(new ComboBoxItem("ExternalModule", NameExtractor.getComboBoxTitle(resMap
				.getString("PrinterPanel.type.external"))));
		typeComboBox.setModel(new DefaultComboBoxModel(cbiList.toArray(new ComboBoxItem[cbiList.size()])));

		// Index 0 holds the null-valued entry, so even if this selection reaches the listener it
		// adds no sub-panel. That matters because the sub-panels are created only after this
		// point. The listener would still call updateGui.
		typeComboBox.setSelectedIndex(0);

		// Each sub-panel is created once and kept; switching types re-adds the same instance, so
		// its contents are not rebuilt.
		npp = new NetworkPresentPanel();
		epp = new ExternalPresentPanel();
		ipp = new InternalPresentPanel();
	}

	/**
	 * @return the epp
	 */
	public ExternalPresentPanel getExternalPresentPanel() {
		return epp;
	}

	/**
	 * @return the ipp
	 */
	public InternalPresentPanel getInternalPresentPanel() {
		return ipp;
	}

	/**
	 * @return the exitButton
	 */
	public JButton getExitButton() {
		return exitButton;
	}

	/**
	 * @return the npp
	 */
	public NetworkPresentPanel getNetworkPresentPanel() {
		return npp;
	}

	/**
	 * @return the saveButton
	 */
	public JButton getSaveButton() {
		return saveButton;
	}

	/**
	 * @return the typeComboBox
	 */
	public JComboBox getTypeComboBox() {
		return typeComboBox;
	}

	private void typeComboBoxItemStateChanged(ItemEvent evt) {
		// JComboBox fires a DESELECTED event for the old item and a SELECTED one for the new item.
		// Reacting only to SELECTED keeps the swap from running twice per change. A null event is
		// ignored.
		if (evt != null && evt.getStateChange() == ItemEvent.SELECTED) {
			// The content area stays hidden while its children change and is shown again only
			// after updateGui, so it reappears once with the new sub-panel.
			contentPanel.setVisible(false);
			contentPanel.removeAll();
			// Item values are cast to String. A null value, or one matching none of the three
			// names, leaves the area empty. For example, choosing the InternalModule item adds
			// only ipp, since removeAll above already cleared the previous sub-panel.
			ComboBoxItem cbi = (ComboBoxItem) evt.getItem();
			if (cbi != null) {
				String type = (String) cbi.getObject();
				if (type != null)
					if ("NetworkModule".equals(type))
						contentPanel.add(npp);
					else if ("InternalModule".equals(type))
						contentPanel.add(ipp);
					else if ("ExternalModule".equals(type))
						contentPanel.add(epp);
			}
			initializator.updateGui();
			contentPanel.setVisible(true);
		}
	}

	private void initComponents() {
		actionPanel = new JPanel();
		saveButton = new JButton();
		exitButton = new JButton();
		typeLabel = new JLabel();
		typeComboBox = new JComboBox();
		contentPanel = new JPanel();

		ResourceMap resMap = Application.getInstance(Application.class).getContext().getResourceMap(
				PresentPanel.class);

		// The action column gets a titled border with its title from the resource map, in 15-point
		// plain Tahoma.
		actionPanel.setBorder(BorderFactory.createTitledBorder(null,
				resMap.getString("actions.title"), TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, new Font("Tahoma", Font.PLAIN, 15)));

		saveButton.setFont(new Font("Tahoma", 0, 15));
		saveButton.setText(resMap.getString("actions.saveButton.text"));

		exitButton.setFont(new Font("Tahoma", 0, 15));
		exitButton.setText(resMap.getString("actions.exitButton.text"));

		GroupLayout actionPanelLayout = new GroupLayout(actionPanel);
		actionPanel.setLayout(actionPanelLayout);
		// The save button is fixed at 228 pixels wide. The exit button prefers 228 but may stretch
		// to 32767, the same value as Short.MAX_VALUE. Both are left-aligned between container
		// gaps.
		actionPanelLayout.setHorizontalGroup(actionPanelLayout
				.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
						GroupLayout.Alignment.TRAILING,
						actionPanelLayout.createSequentialGroup().addContainerGap().addGroup(
								actionPanelLayout.createParallelGroup(GroupLayout.Alignment.TRAILING).addComponent(
										saveButton, GroupLayout.Alignment.LEADING, GroupLayout.PREFERRED_SIZE, 228,
										GroupLayout.PREFERRED_SIZE).addComponent(exitButton,
										GroupLayout.Alignment.LEADING, -1, 228, 32767)).addContainerGap()));
		// A leading container gap that prefers 374 pixels and grows to 32767 pushes both 35-pixel
		// buttons to the bottom of the action column, save above exit.
		actionPanelLayout.setVerticalGroup(actionPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(
						GroupLayout.Alignment.TRAILING,
						actionPanelLayout.createSequentialGroup().addContainerGap(374, 32767).addComponent(saveButton,
								GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE).addPreferredGap(
								LayoutStyle.ComponentPlacement.RELATED).addComponent(exitButton,
								GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE).addContainerGap()));

		typeLabel.setFont(new Font("Tahoma", Font.PLAIN, 15));
		typeLabel.setText(resMap.getString("PresentPanel.typeLabel.text"));

		typeComboBox.setFont(new Font("Tahoma", Font.PLAIN, 15));
		// The anonymous listener only forwards to typeComboBoxItemStateChanged; it is registered
		// before the constructor sets the model.
		typeComboBox.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent evt) {
				typeComboBoxItemStateChanged(evt);
			}
		});

		contentPanel.setLayout(new BorderLayout());

		GroupLayout layout = new GroupLayout(this);
		setLayout(layout);
		// Horizontally the action column keeps its preferred size on the left, followed by an
		// 18-pixel gap. The label, combo box and content area share a right column that prefers
		// 418 pixels and takes all extra width.
		layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
				layout.createSequentialGroup().addContainerGap().addComponent(actionPanel, GroupLayout.PREFERRED_SIZE,
						-1, GroupLayout.PREFERRED_SIZE).addGap(18, 18, 18).addGroup(
						layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(this.contentPanel,
								GroupLayout.DEFAULT_SIZE, 418, Short.MAX_VALUE).addComponent(typeComboBox, 0, 418,
								Short.MAX_VALUE).addComponent(typeLabel, -1, 418, Short.MAX_VALUE)).addContainerGap()));

		// Vertically the right column stacks the label, a 35-pixel combo box, an 18-pixel gap and
		// the content area. The content area prefers 411 pixels and absorbs extra height, while
		// the action column runs the full height beside it.
		layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
				layout.createSequentialGroup()
						.addContainerGap()
						.addGroup(
								layout
										.createParallelGroup(GroupLayout.Alignment.LEADING)
										.addGroup(
												layout
														.createSequentialGroup()
														.addComponent(typeLabel)
														.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
														.addComponent(typeComboBox, GroupLayout.PREFERRED_SIZE, 35,
																GroupLayout.PREFERRED_SIZE).addGap(18, 18, 18).addComponent(
																this.contentPanel, GroupLayout.DEFAULT_SIZE, 411,
																Short.MAX_VALUE)).addComponent(actionPanel, -1, -1,
												Short.MAX_VALUE)).addContainerGap()));
	}

	private JPanel actionPanel;

	private JPanel contentPanel;

	private JButton exitButton;

	private JButton saveButton;

	private JComboBox typeComboBox;

	private JLabel typeLabel;

}
