/*
 * An entry of a list or combo box. It keeps its own text, icon and user object, and delegates
 * rendering and every other property to an inner Label. Selection switches between two property
 * maps. Selecting applies the selected map, then any normal property it does not override;
 * deselecting applies the normal map. revalidate writes the item back into the ListDataModel that
 * owns it, at its current index.
 */
package org.syvovio.gui.widgets;

import java.awt.Component;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

import org.apache.log4j.Logger;
import org.syvovio.gui.GUIException;
import org.syvovio.gui.Widget;
import org.syvovio.gui.model.ListDataModel;
import org.syvovio.gui.swing.IconElement;

@SuppressWarnings("serial")
public class Item extends Widget implements IconElement {
	
	private String text;
	private ImageIcon icon = null;
	private ListDataModel owningDataModel = null;
	private Object object = null;
	/**
	 * The Label that getWidget, getProperty and all other properties go through.
	 */
	private Label label;
	private Map<String, Object> itemProperties;
	private Map<String, Object> itemSelectedProperties;
	/**
	 * Starts true, so a first setSelected(true) applies nothing, while a first setSelected(false)
	 * applies the normal properties.
	 */
	private boolean selected = true;
	
	public Item(Widget parent, String name) throws GUIException {
		super(parent, name);
		text = "";
		label = new Label(parent, name);
	}

	@Override
	public void setProperty(String name, Object value) throws GUIException {
		
		// Text and icon are handled here so getText and getIcon stay in step with the label. No
		// value is stored in this Item's own properties.
		if ("icon".equals(name)) {
			setIcon((ImageIcon)value);
			return;
		} else 
			if ("text".equals(name)) {
				setText((String)value);
				return;
			} 
		
		label.setProperty(name, value);
	}
	
	@Override
	public Object getProperty(String key) {
		return label.getProperty(key);
	}

	public Map<String, Object> getItemProperties() {
		return itemProperties;
	}

	public boolean isSelected() {
		return selected;
	}

	/**
	 * Only an actual change applies anything. The border is reset before each map is applied, so a
	 * border from the other state does not linger. Example: selected map {foreground: red}, normal
	 * map {foreground: black, font: F}. Selecting applies red, then F. Deselecting applies black
	 * and F. With no selected map, selecting applies nothing from the normal map. If a property
	 * throws, the error is logged and selected keeps its old value.
	 */
	public void setSelected(boolean nSelected) {
		try{
			if (selected != nSelected) {
				if (itemSelectedProperties != null && nSelected) {
					((JLabel)label.getWidget()).setBorder(null);
					for (String key : itemSelectedProperties.keySet()) {
						setProperty(key, itemSelectedProperties.get(key));
					}
				}
				if (itemProperties != null) {
					if (!nSelected) {
						((JLabel)label.getWidget()).setBorder(null);
					}
					for (String key : itemProperties.keySet()) {
						// When selected, only properties without a selected override are applied
						if (!nSelected || (itemSelectedProperties != null && !itemSelectedProperties.containsKey(key)))
							setProperty(key, itemProperties.get(key));
					}
				}
			}
			selected = nSelected;
		}catch(Exception ex) {
			Logger.getLogger("gui").warn(ex, ex);
		}
	}

	public void setItemProperties(Map<String, Object> itemProperties) {
		this.itemProperties = itemProperties;
	}
	
	public Map<String, Object> getItemSelectedProperties() {
		return itemSelectedProperties;
	}

	public void setItemSelectedProperties(Map<String, Object> itemSelectedProperties) {
		this.itemSelectedProperties = itemSelectedProperties;
	}

	public void setOwningDataModel(ListDataModel owningDataModel) {
		this.owningDataModel = owningDataModel;
	}
	
	public void setText(String text) {
		try {
			this.text = text;
			label.setProperty("text", text);
		}catch(GUIException ex) {
			Logger.getLogger("gui").error(ex, ex);
		}
	}

	@Override
	public String getText() {
		return text;
	}

	public void setIcon(ImageIcon icon) {
		try{
			this.icon = icon;
			((JLabel)label.getWidget()).setIcon(icon);
		}catch(Exception ex) {
			Logger.getLogger("gui").error(ex, ex);
		}
	}

	@Override
	public ImageIcon getIcon () {
		return icon;
	}
	
	/**
	 * The text doubles as the string form of the item.
	 */
	@Override
	public String toString() {
		return text;
	}

	public void setUserObject(Object object) {
		this.object = object;
	}

	public Object getUserObject() {
		return object;
	}

	@Override
	public void revalidate() throws GUIException {
		if (owningDataModel != null) {
			int index = owningDataModel.indexOf(this);
			if (index != -1) {
				// Re-set the item so the owning model reloads it
				owningDataModel.setValue(this, index, this);
			}
		}
	}

	@Override
	public Component getWidget() {
		if (label != null)
			return label.getWidget();
		return null;
	}
}
