/*
 * A Widget that wraps a JLabel and is configured through named properties. setProperty stores each
 * raw value in the shared properties map, applies the known keys to the label, and hands unknown
 * keys to Widget. A listener on "enabled" switches the text colour. On enable it restores the
 * configured foreground. On disable it installs a UI that paints the text in disabledForegraund.
 * Borders are kept as a compound of an outer border and an inner padding. "border" and
 * "clickborder" record the unselected and selected forms, and setFocused swaps between them. For
 * the padding to be kept inside those borders, "contentPadding" must be applied before them.
 */
package org.syvovio.gui.widgets;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JToolTip;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.metal.MetalLabelUI;

import org.syvovio.gui.GUIException;
import org.syvovio.gui.ImageIconFactory;
import org.syvovio.gui.Widget;
import org.syvovio.gui.XMLGuiConfig;
import org.syvovio.gui.XMLUtils;
import org.syvovio.gui.util.ColorFactory;
import org.syvovio.gui.util.FontFactory;

import ru.torteza.gui.utils.Scaler;

import sun.swing.SwingUtilities2;

public class Label extends Widget {

	private JLabel label;
	private String localizationKey = null;

	private Border selectedBorder;
	private Border unselectedBorder;

	private Color foregraund;
	/**
	 * Light grey is used for disabled text until a "disabledforegraund" property replaces it.
	 */
	private Color disabledForegraund = new Color(170, 170, 170);

	public Label(Widget parent, String name) throws GUIException {
		super(parent, name);

		this.label = new JLabel() {

			public JToolTip createToolTip() {
				return new JToolTip();
			}
		};

		this.label.setForeground(Color.black);
		this.label.addPropertyChangeListener("enabled", new PropertyChangeListener() {

			public void propertyChange(PropertyChangeEvent evt) {

				if ((Boolean)evt.getNewValue()) {
					if (foregraund != null) {
						label.setForeground(foregraund);
					}
				} else {
					if (disabledForegraund != null) {
						// Each time the label is disabled, a fresh label UI is installed in place
						// of the current one.
						setDisabledFontColor();
					}
				}
				label.revalidate();
				label.repaint();
			}
		});
	}

	@Override
	public Component getWidget() {

		return this.label;
	}

	public void setIcon(ImageIcon icon) {
		this.label.setIcon(icon);
	}

	public String getLocalizationKey() {
		return this.localizationKey;
	}

	@Override
	public Object getProperty(String key) {
		// Returns the raw value given to setProperty, such as a localization key, not the text or
		// object that was applied.
		return this.properties.get(key);
	}

	@Override
	public void setProperty(String name, Object value) throws GUIException {
		this.properties.put(name, value);
		switch (name) {
		case "text":

			String text = null;
			// Only non-empty strings without "<html>" that are not all digits are candidates for
			// lookup. "Save file" contains a space and is shown as is. "menu.save" is looked up,
			// and its key is kept only when the lookup yields non-empty text. "42" skips lookup
			// entirely.
			if ((value != null) && (!((String)value).isEmpty()) && !((String)value).contains("<html>") && !((String)value).matches("\\d+")) {
				if (((String)value).contains(" ")) {
					text = (String)value;
				} else {
					// A value without spaces is treated as a localization key
					text = XMLGuiConfig.getString((String)value);
					if ((text != null) && (!text.isEmpty())) {
						this.localizationKey = (String)value;
					}
				}
			}

			// The raw value is used when lookup found nothing. Multi-line text is turned into HTML
			// so the label breaks lines: "a\nb" becomes "<html>a<br>b</html>".
			if (text == null) {
				text = (String)value;
				if ((text != null)
						&& (text.contains("\n"))
						&& (!text.contains("<html>"))) {

					text = "<html>" + XMLUtils.replace(text, "\n", "<br>") + "</html>";
				}
			}
			this.label.setText(text);

			break;
		case "contentPadding":
			// The value has the form "top,left,bottom,right". Top and bottom are scaled with
			// Scaler.y and left and right with Scaler.x, so "4,8,4,8" yields scaled insets of
			// 4/8/4/8.
			String[] paddings = ((String)value).split(",");
			Border currentBorder = this.label.getBorder();

			EmptyBorder emptyBorder= (EmptyBorder) BorderFactory.createEmptyBorder(Scaler.y(Integer.parseInt(paddings[0])),
					Scaler.x(Integer.parseInt(paddings[1])),
					Scaler.y(Integer.parseInt(paddings[2])),
					Scaler.x(Integer.parseInt(paddings[3])));
			if (currentBorder == null) {
				currentBorder = BorderFactory.createEmptyBorder();
			}
			// A plain border becomes the outer part around the padding. For a compound border,
			// only the old inner part is replaced, so setting padding again swaps it rather than
			// nesting another layer.
			if (!(currentBorder instanceof CompoundBorder)) {
				CompoundBorder compoundBorder = BorderFactory.createCompoundBorder(currentBorder, emptyBorder);
				this.label.setBorder(compoundBorder);
			} else {
				CompoundBorder compoundBorder = (CompoundBorder) currentBorder;
				Border outSideBorder = compoundBorder.getOutsideBorder();
				this.label.setBorder(BorderFactory.createCompoundBorder(outSideBorder, emptyBorder));
			}
			break;
		case "border":
			// An existing compound keeps its inner padding under the new outer border. Otherwise
			// the whole border is replaced. The result is remembered as unselectedBorder for
			// setFocused.
			Border outSideBorder = (Border) value;
			Border currentBorder2;
			if ((currentBorder2 = this.label.getBorder()) == null) {
				this.label.setBorder(outSideBorder);
				this.unselectedBorder = outSideBorder;
			} else {
				if (!(currentBorder2 instanceof CompoundBorder)) {
					this.label.setBorder(outSideBorder);
					this.unselectedBorder = outSideBorder;
				} else {
					Border insideBorder = ((CompoundBorder)currentBorder2).getInsideBorder();
					this.label.setBorder(BorderFactory.createCompoundBorder(outSideBorder, insideBorder));
					this.unselectedBorder = BorderFactory.createCompoundBorder(outSideBorder, insideBorder);
				}
			}
			break;
		case "clickborder":
			outSideBorder = (Border) value;
			// Only computes selectedBorder, wrapped around the current inner padding; the visible
			// border is left unchanged until setFocused(true).
			if ((currentBorder2 = this.label.getBorder()) == null) {
				this.selectedBorder = outSideBorder;
			} else {
				if (!(currentBorder2 instanceof CompoundBorder)) {
					this.selectedBorder = outSideBorder;
				} else {
					Border insideBorder = ((CompoundBorder)currentBorder2).getInsideBorder();
					this.selectedBorder = BorderFactory.createCompoundBorder(outSideBorder, insideBorder);
				}
			}
			break;
		case "textVPosition":
			this.label.setVerticalTextPosition(parsePosition(value));
			break;
		case "textHPosition":
			this.label.setHorizontalTextPosition(parsePosition(value));
			break;
		case "contentVAlignment":
			this.label.setVerticalAlignment(parsePosition(value));
			break;
		case "contentHAlignment":
			this.label.setHorizontalAlignment(parsePosition(value));
			break;
		case "icon":
			ImageIcon icon;
			icon = ImageIconFactory.getIcon((String)value);
			this.label.setIcon(icon);
			break;
		case "fontSize":
			this.label.setFont(FontFactory.getInstance().createFont(Integer.parseInt((String)value)));
			break;
		case "fontBoldSize":
			this.label.setFont(FontFactory.getInstance().createBoldFont(Integer.parseInt((String)value)));
			break;
		case "fontSemiBoldSize":
			this.label.setFont(FontFactory.getInstance().createSemiBoldFont(Integer.parseInt((String)value)));
			break;
		case "fontSemiBoldCapSize":
			this.label.setFont(FontFactory.getInstance().createSemiBoldCapFont(Integer.parseInt((String)value)));
			break;
		case "background":
			// A colour from the configuration takes priority, and ColorFactory parses the string
			// otherwise. Opaque is forced on because a JLabel does not paint its background while
			// transparent.
			if (XMLGuiConfig.getColor(value) != null) {
				this.label.setBackground(XMLGuiConfig.getColor(value));
			} else {
				this.label.setBackground(ColorFactory.getColor((String) value));
			}
			this.label.setOpaque(true);
			break;
		case "foregraund":
			// The colour is remembered so the enabled listener can restore it after the label was
			// disabled.
			this.foregraund = XMLGuiConfig.getColor(value);
			if (this.foregraund == null) {
				this.foregraund = ColorFactory.getColor((String)value);
			}
			this.label.setForeground(this.foregraund);
			break;
		case "disabledforegraund":
			Color resultColor;
			if ((resultColor = XMLGuiConfig.getColor(value)) != null) {
				this.disabledForegraund = resultColor;
			} else {
				this.disabledForegraund = ColorFactory.getColor((String)value);
			}
			break;
		case "size":
			this.label.setSize((Dimension)value);
			break;
		case "prefsize":
			this.label.setPreferredSize((Dimension)value);
			break;
		case "maxsize":
			this.label.setMaximumSize((Dimension)value);
			break;
		case "iconTextGap":
			// The gap between icon and text is horizontal, so it is scaled with Scaler.x.
			this.label.setIconTextGap(Scaler.x(Integer.parseInt((String) value)));
			break;
		case "opaque":
			this.label.setOpaque(((Boolean) value));
			break;
		case "custom-font":
			if (XMLGuiConfig.getFont(value) != null) {
				this.label.setFont(XMLGuiConfig.getFont(value));
			}
			break;
		default:
			super.setProperty(name, value);
			break;
		}
	}

	public void setFocused(boolean flag) {
		// Without a clickborder, every call sets unselectedBorder, which is null until a "border"
		// property has been set.
		if ((flag) && (this.selectedBorder != null)) {
			this.label.setBorder(selectedBorder);
		} else {
			this.label.setBorder(unselectedBorder);
		}
	}

	/**
	 * Casts whatever Widget finds under the name to Label; returns null when nothing is found.
	 */
	public static Label findOptionWidgetInParent(String widgetName, Widget parent) {
		Widget widget;
		if ((widget = Widget.findOptionWidgetInParent(widgetName, parent)) != null) {
			return (Label) widget;
		}
		return null;
	}

	public static JLabel findOptionComponentInParent(String widgetName, Widget parent) {
		Label widget;
		if ((widget = findOptionWidgetInParent(widgetName, parent)) != null) {
			return (JLabel) widget.getWidget();
		}
		return null;
	}

	private void setDisabledFontColor() {

		this.label.setUI(new MetalLabelUI() {
			// Replaces the default disabled-text painting so the string, with its mnemonic
			// underline, is drawn in disabledForegraund.
			protected void paintDisabledText(JLabel l, Graphics g, String s, int textX, int textY) {

				int mnemIndex = l.getDisplayedMnemonicIndex();

				g.setColor(disabledForegraund);
				SwingUtilities2.drawStringUnderlineCharAt(l, g, s, mnemIndex, textX, textY);
			}
		});
	}

	/**
	 * Every mouse and property-change listener on the label is removed, including the "enabled"
	 * listener added in the constructor, so later enable changes no longer switch the text colour.
	 */
	@Override
	public void cleanListeners() {
		MouseListener[] mouseListeners;
		for (MouseListener mouseListener : mouseListeners = this.label.getMouseListeners()) {

			label.removeMouseListener(mouseListener);
		}

		PropertyChangeListener[] propertyChangeListeners;
		for (PropertyChangeListener changeListener : propertyChangeListeners = this.label.getPropertyChangeListeners()) {

			label.removePropertyChangeListener(changeListener);
		}
	}
}
