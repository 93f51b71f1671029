/*
 * Wraps a Swing JCheckBox as a Widget whose checked state is bound to one Boolean entry of the
 * widget's MapDataModel, named by the "key" property. setProperty maps property names onto the
 * JCheckBox and passes unknown names on to Widget. modelChanged decides how the box and the model
 * sync. An event raised by this widget, or a MapChangeEvent with a null key, runs reload, which
 * prefers the model's value and otherwise writes the box's state into the model. A MapChangeEvent
 * for the bound key sets the box directly. The checked and unchecked images are rescaled to the
 * preferred size whenever that size or either image name changes.
 */
package org.syvovio.gui.widgets;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.border.Border;

import org.syvovio.gui.GUIException;
import org.syvovio.gui.ImageIconFactory;
import org.syvovio.gui.Widget;
import org.syvovio.gui.XMLGuiConfig;
import org.syvovio.gui.model.MapChangeEvent;
import org.syvovio.gui.model.MapDataModel;
import org.syvovio.gui.model.ModelChangeEvent;
import org.syvovio.gui.util.ColorFactory;
import org.syvovio.gui.util.FontFactory;

import ru.torteza.gui.utils.Scaler;

@SuppressWarnings("serial")
public class CheckBox extends Widget {

	/**
	 * The Swing component returned by getWidget; every property handled here is applied to it.
	 */
	private JCheckBox checkBox;
	/**
	 * Stays null until a "key" property arrives. While it is null, reload does nothing and no
	 * keyed MapChangeEvent can match it.
	 */
	private String key = null;
	/**
	 * Cleared while reload writes into the model, so the change event that write raises is ignored
	 * by modelChanged instead of being handled again.
	 */
	private boolean processEvents = true;
	
	/**
	 * The image names are kept so resizing can fetch the original images from ImageIconFactory
	 * again, rather than scaling an icon that was already scaled.
	 */
	private String checkedImageName;
	private String unCheckedImageName;

	public CheckBox(Widget parent, String name) throws GUIException {
		super(parent, name);
		checkBox = new JCheckBox();
	}
	
	public void setSelected(boolean value) {
		checkBox.setSelected(value);
	}
	
	/**
	 * Returns without change unless the preferred size has a positive width and height. Only an
	 * image name that is non-empty and resolves to an icon replaces the current icon. Otherwise
	 * the icon set earlier is left as it was.
	 */
	private void resizeLocalImagesByPrefSize() {
		if (checkBox.getPreferredSize() == null)
			return;
		if (checkBox.getPreferredSize().height > 0 && checkBox.getPreferredSize().width > 0 ) {
			
			// Scale both the selected and the unselected icon to the preferred size
			ImageIcon ii;
			if (checkedImageName != null && !checkedImageName.isEmpty()) {
				ii = ImageIconFactory.getIcon(checkedImageName);
				if (ii != null) 
					checkBox.setSelectedIcon(ImageIconFactory.resizeImageIconBySize(checkBox.getPreferredSize(), ii));
			}
			if (unCheckedImageName != null && !unCheckedImageName.isEmpty()) {
				ii = ImageIconFactory.getIcon(unCheckedImageName);
				if (ii != null) 
					checkBox.setIcon(ImageIconFactory.resizeImageIconBySize(checkBox.getPreferredSize(), ii));
			}

		}
	}
	
	@Override
	public void setProperty(String name, Object value) throws GUIException {
		
		// Every value is recorded first, so names handled by the switch below also end up in
		// properties.
		properties.put(name, value);

		switch (name) {
		case "key":	key = (String)value;
			return;
		// The color is looked up in XMLGuiConfig first. If that finds nothing, the value is
		// treated as a String name for ColorFactory.
		case "foregraund":
			if (XMLGuiConfig.getColor(value) != null)
				checkBox.setForeground(XMLGuiConfig.getColor(value));
			else
				checkBox.setForeground(ColorFactory.getColor((String)value));
			return;
		case "background":
			if (XMLGuiConfig.getColor(value) != null)
				checkBox.setBackground(XMLGuiConfig.getColor(value));
			else
				checkBox.setBackground(ColorFactory.getColor((String)value));
			return;
		case "opaque":
			checkBox.setOpaque((Boolean)value);
			return;
		case "prefsize":
			// The size must be set before resizing, because resizeLocalImagesByPrefSize reads it
			// back from the checkbox.
			checkBox.setPreferredSize((java.awt.Dimension)value);
			resizeLocalImagesByPrefSize();
			return;

		case "unchecked-icon":
				
				unCheckedImageName = (String)value;
				// The unscaled image is shown at once. The resize call below replaces it only when
				// a usable preferred size is already known.
				ImageIcon unCheckedIncoming = ImageIconFactory.getIcon(unCheckedImageName);
				checkBox.setIcon(unCheckedIncoming);
				
				resizeLocalImagesByPrefSize();
			
				return;
		case "checked-icon":
				checkedImageName = (String)value;
				// Same order as the unchecked icon: set unscaled first, then rescale if a
				// preferred size exists.
				ImageIcon checkedIncoming = ImageIconFactory.getIcon(checkedImageName);
				checkBox.setSelectedIcon(checkedIncoming);

   				resizeLocalImagesByPrefSize();
			return;
		case "border":
			checkBox.setBorder((Border)value);
			return;
		case "textVPosition":
			checkBox.setVerticalTextPosition(
					parsePosition(value));
			return;
		case "textHPosition":
			checkBox.setHorizontalTextPosition(
								parsePosition(value));
			return;

		case "contentVAlignment":
			checkBox.setVerticalAlignment(
					parsePosition(value));
			return;
		case "contentHAlignment":
			checkBox.setHorizontalAlignment(
					parsePosition(value));
			return;

		case "iconTextGap":
			// The value is a String holding a whole number, scaled by Scaler.x. Text that is not
			// numeric throws NumberFormatException.
			checkBox.setIconTextGap(Scaler.x(Integer.parseInt((String)value)));
			return;
		case "custom-font":
			if (XMLGuiConfig.getFont(value) != null) {
				checkBox.setFont(XMLGuiConfig.getFont(value));
				return;
			}
			// A font name that XMLGuiConfig does not know leaves the switch without changing the
			// font or reaching Widget; the value is only kept in properties.
			break;
		case "fontSize":
			checkBox.setFont(FontFactory.getInstance().createFont(Integer.parseInt((String)value)));
			return;
		case "fontBoldSize":
			checkBox.setFont(FontFactory.getInstance().createBoldFont(Integer.parseInt((String)value)));
			return;
		case "fontSemiBoldSize":
			checkBox.setFont(FontFactory.getInstance().createSemiBoldFont(Integer.parseInt((String)value)));
			return;
		case "fontSemiBoldCapSize":
			checkBox.setFont(FontFactory.getInstance().createSemiBoldCapFont(Integer.parseInt((String)value)));
			return;
		default:
			super.setProperty(name, value);
			return;
		}
	}
	
	/**
	 * The model wins when it already holds a value under key. When it holds none, the current
	 * checked state is pushed into the model instead. A stored value that is not a Boolean fails
	 * the cast.
	 */
	private void reload() throws GUIException {
		MapDataModel model = getDataModel();
		if (model != null && key != null) {
			Boolean value = (Boolean)model.getValue(key);
			if (value != null) {
				checkBox.setSelected(value);
			} else {
				try {
					// Events are suppressed before writing, and restored in finally even if
					// setValue throws.
					processEvents = false;
					model.setValue(key, checkBox.isSelected());
				} finally {
					processEvents = true;
				}
			}
		}
	}

	@Override
	public void modelChanged(ModelChangeEvent e) throws GUIException {
		
		if (!processEvents)
			return;
		
		// An event raised by this widget triggers a full reload.
		if (e.getSource() == this) {
			reload();
		} else 
			if (e instanceof MapChangeEvent) {
				MapChangeEvent event = (MapChangeEvent)e;
				// A null key is handled as a change to the whole map.
				if (event.getKey() == null)
					reload();
				else if (event.getKey().equals(key)) {
					checkBox.setSelected((Boolean)event.getNewValue());
				}
			}
	}
	
	@Override
	public Component getWidget() {
		return checkBox;
	}

	@Override
	public void cleanListeners() {
		// Mouse listeners whose class name contains BasicButtonListener are kept, because that
		// listener from Swing's basic look and feel turns presses into toggles. Every other mouse
		// listener is removed.
		for (MouseListener ml : checkBox.getMouseListeners()) 
			if (!(ml.getClass().toString().contains("BasicButtonListener")))
				checkBox.removeMouseListener(ml);

		// Every action listener is removed, with no exceptions.
		for (ActionListener al : checkBox.getActionListeners()) 
			checkBox.removeActionListener(al);
	} 
}
