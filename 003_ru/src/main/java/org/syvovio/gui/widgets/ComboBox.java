/*
 * Wraps a JComboBox as a Widget bound to two optional MapDataModel entries: the selected index
 * under "indexkey" and the selected item under "valuekey". Static choices come from Item children.
 * These are gathered in a ListDataModel created on the first Item and shown to Swing through
 * ComboBoxDataModelAdapter. Whenever the model changes one key, the combo is updated, and the
 * other key is rewritten from the combo's resulting selection. processEvents is cleared during
 * that write so the change does not loop back through modelChanged.
 */
package org.syvovio.gui.widgets;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;

import org.syvovio.gui.GUIException;
import org.syvovio.gui.Widget;
import org.syvovio.gui.XMLGuiConfig;
import org.syvovio.gui.model.ListDataModel;
import org.syvovio.gui.model.MapChangeEvent;
import org.syvovio.gui.model.MapDataModel;
import org.syvovio.gui.model.ModelChangeEvent;
import org.syvovio.gui.util.ColorFactory;
import org.syvovio.gui.util.FontFactory;

@SuppressWarnings("serial")
public class ComboBox extends Widget {
	
	/**
	 * Adds the single selected item that ComboBoxModel needs on top of List.ListDataModelAdapter.
	 * The selection lives only in this field and is not stored in the ListDataModel. The shown
	 * setSelectedItem fires no list event of its own.
	 */
	public static class ComboBoxDataModelAdapter extends
			List.ListDataModelAdapter implements ComboBoxModel {

		private Object selectedItem = null;
		
		public ComboBoxDataModelAdapter(ListDataModel model) {
			super(model);
		}

		@Override
		public void setSelectedItem(Object anItem) {
			selectedItem = anItem;
		}

		@Override
		public Object getSelectedItem() {
			return selectedItem;
		}
	}
	
	/**
	 * The Swing component returned by getWidget and styled by setProperty.
	 */
	private JComboBox comboBox;
	// Используется когда комбобокс содержит статичные значения
	private ListDataModel listDataModel = null;
		
	/**
	 * Either key may be null. That side of the binding is then neither read nor written.
	 */
	private String indexKey = null;
	private String valueKey = null;

	private boolean processEvents = true;

	public ComboBox(Widget parent, String name) throws GUIException {
		super(parent, name);
		comboBox = new JComboBox<>();
		// Starts with a preferred height of 21 and a preferred width of 32767.
		comboBox.setPreferredSize(new Dimension(32767, 21));		
	}
	
	@Override
	public void addChild(Widget widget, Object constraint) throws GUIException {
		// Only Item children are allowed. The first one creates the static model and installs the
		// adapter, replacing the combo's current model. Items appear in the order they are added.
		if (widget instanceof Item) {
			if (listDataModel == null) {
				listDataModel = new ListDataModel();
				comboBox.setModel(new ComboBoxDataModelAdapter(listDataModel));
			}
			listDataModel.addValue(this, widget);
			// The item is also registered as an ordinary child, so removeChildWidget can later
			// detach it from both places.
			addChild(widget);
			return;
		} else {
			throw new GUIException("Only Item children are allowed inside a ComboBox");
		}
	}
	
	@Override
	public void removeChildWidget(Widget widget) throws GUIException {
		// Removal needs the static model. Without any Item children there is nothing that can be
		// removed.
		if (listDataModel != null) {
			listDataModel.removeValue(this, widget);
			super.removeChildWidget(widget);
			return;
		} else {
			throw new GUIException("There are no static items to remove");
		}
	}
	
	@Override
	public void setProperty(String name, Object value) throws GUIException {
		// Every value is recorded before dispatch, as in the other widgets here.
		properties.put(name, value);
		
		switch (name) {
		case "indexkey":
			indexKey = (String)value;
			return;
		case "valuekey":
			valueKey = (String)value;
			return;
		// The color comes from XMLGuiConfig if it is known there. Otherwise the value is read as a
		// ColorFactory name.
		case "foregraund":
			if (XMLGuiConfig.getColor(value) != null)
				comboBox.setForeground(XMLGuiConfig.getColor(value));
			else
				comboBox.setForeground(ColorFactory.getColor((String)value));
			return;
		case "background":
			if (XMLGuiConfig.getColor(value) != null)
				comboBox.setBackground(XMLGuiConfig.getColor(value));
			else
				comboBox.setBackground(ColorFactory.getColor((String)value));
			return;
		case "opaque":
			comboBox.setOpaque((Boolean)value);
			return;
		case "custom-font":
			if (XMLGuiConfig.getFont(value) != null) {
				comboBox.setFont(XMLGuiConfig.getFont(value));
				return;
			}
			// An unknown custom font is only kept in properties; it neither changes the font nor
			// reaches Widget.
			break;
		case "fontSize":
			comboBox.setFont(FontFactory.getInstance().createFont(Integer.parseInt((String)value)));
			return;
		case "fontBoldSize":
			comboBox.setFont(FontFactory.getInstance().createBoldFont(Integer.parseInt((String)value)));
			return;
		case "fontSemiBoldSize":
			comboBox.setFont(FontFactory.getInstance().createSemiBoldFont(Integer.parseInt((String)value)));
			return;
		case "fontSemiBoldCapSize":
			comboBox.setFont(FontFactory.getInstance().createSemiBoldCapFont(Integer.parseInt((String)value)));
			return;
		default:
			super.setProperty(name, value);
			return;
		}
	}
	
	/**
	 * Reads both keys and selects by index when one is stored, otherwise by value. It then fills
	 * in whichever key the model lacked. Example: the model holds index 2 but no value, so item 2
	 * is selected and written under valuekey. If both are stored, nothing is written back. If
	 * neither is stored, the combo's current index and item are written.
	 */
	private void reload() throws GUIException {
		MapDataModel model = getDataModel(); 
		if (model != null) {
			try {
				processEvents = false;
				// A stored index that is not an Integer fails this cast.
				Integer index = indexKey == null ? null : (Integer)model.getValue(indexKey);
				Object value = valueKey == null ? null : model.getValue(valueKey);
				if (index != null) {
					// JComboBox rejects an index outside the list with IllegalArgumentException.
					comboBox.setSelectedIndex(index);
					comboBox.repaint();
				} else if (value != null) {
					comboBox.setSelectedItem(value);
					comboBox.repaint();
				}
				// This test reduces to index == null: the index key is written back only when the
				// model had no index.
				if (((value != null) && (index == null)) ||
					((value == null) && (index == null))) {
					if (indexKey != null)
						model.setValue(this, indexKey, comboBox.getSelectedIndex());
				}
				// This test reduces to value == null: the value key is written back only when the
				// model had no value.
				if (((index != null) && (value == null)) ||
					((index == null) && (value == null))) {
					if (valueKey != null)
						model.setValue(this, valueKey, comboBox.getSelectedItem());
				}
			} finally {
				processEvents = true;
			}
		} else
			return;
	}

	@Override
	public void modelChanged(ModelChangeEvent e) throws GUIException {
		if (!processEvents)
			return;
		
		// For an event this widget raised, a bad stored index or value leaves the combo unchanged.
		// The finally block in reload has already restored processEvents.
		if (e.getSource() == this) {
			try {
				reload();
			} catch (IllegalArgumentException | ArrayIndexOutOfBoundsException ex) {
				// ignored
			}

		} else 
			if (e instanceof MapChangeEvent) {
				MapChangeEvent event = (MapChangeEvent)e;
				// A null-key reload is not guarded, so its exceptions reach the caller.
				if (event.getKey() == null)
					reload();
				else if (event.getKey().equals(indexKey)) {
					// The new index is selected first, then the matching item is mirrored into
					// valuekey of the model that raised the event. Events are suppressed during
					// the write.
					try {
						comboBox.setSelectedIndex((Integer)event.getNewValue());
						comboBox.repaint();
						try {
							processEvents = false;
							if (valueKey != null) {
								((MapDataModel)event.getModel()).setValue(this, valueKey, comboBox.getSelectedItem());
							}
						} finally {
							processEvents = true;
						}
					} catch (IllegalArgumentException ex) {
						// An index the combo rejects becomes a GUIException, with the cause
						// attached.
						throw new GUIException("Changed data model has a bad selection index", ex);
					}
						
				} else if (event.getKey().equals(valueKey)) {
					// The new value is selected, then the index the combo ends up on is mirrored
					// into indexkey. Events are suppressed during the write, as in the index
					// branch.
					try {
						comboBox.setSelectedItem(event.getNewValue());
						comboBox.repaint();
						try {
							processEvents = false;
							if (indexKey != null) {
								((MapDataModel)event.getModel()).setValue(this, indexKey, comboBox.getSelectedIndex());
							}
						} finally {
							processEvents = true;
						}
					} catch (IllegalArgumentException ex) {
						throw new GUIException("Changed data model has a bad selection value", ex);
					}
					
				}
			}
	}
	
	@Override
	public Component getWidget() {
		return comboBox;
	}

	@Override
	public void cleanListeners() {
		// Mouse listeners whose class name contains BasicComboPopup are kept, since the basic look
		// and feel uses them to open the popup. All other mouse listeners and every action
		// listener are removed.
		for (MouseListener ml : comboBox.getMouseListeners()) 
			if (!(ml.getClass().toString().contains("BasicComboPopup")))
				comboBox.removeMouseListener(ml);

		for (ActionListener al : comboBox.getActionListeners()) 
			comboBox.removeActionListener(al);
	} 
}
