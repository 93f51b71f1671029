package org.syvovio.gui.widgets;

import info.clearthought.layout.TableLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.plaf.metal.MetalButtonUI;

import org.apache.log4j.Logger;
import org.syvovio.gui.GUIException;
import org.syvovio.gui.ImageIconFactory;
import org.syvovio.gui.InternationalizationManager;
import org.syvovio.gui.Widget;
import org.syvovio.gui.XMLGuiConfig;
import org.syvovio.gui.XMLUtils;
import org.syvovio.gui.util.ColorFactory;
import org.syvovio.gui.util.CustomClassStorage;
import org.syvovio.gui.util.FontFactory;

import ru.torteza.gui.components.button.ClickButton;
import ru.torteza.gui.utils.Scaler;

/**
 *  Specifies the button tag wrapper is used for defining button in the GUI XML.
 * tag has different propertyes which could be setted in the attributes of
 * <code>button</code> tag.
 *
 * <table class="paramDescriptionTable">
 * <tr><th>Attribute</th><th>Description</th><th>Default value</th></tr>
 * <tr><td>name</td><td> Unique name of the widget </td><td> null </td></tr>
 * <tr><td>disabledforegraund</td><td> Specifies the color of text label
 * disabled component </td><td>
 * The default value is new Color(99, 99, 99) </td></tr>
 * <tr><td>foregraund</td><td> Specifies the color of text label </td>
 * <td>  </td></tr>
 * <tr><td>clickforegraund</td><td> Specifies the color of text label when
 * component is pressed </td>
 * <td>  </td></tr>
 * <tr><td>background</td><td> Specifies the color of background of
 * component </td><td>  </td></tr>
 * <tr><td>clickbackground</td><td> Specifies the color of background of
 * component when the component is pressed </td>
 * <td>  </td></tr>
 * <tr><td>icon</td><td> Specifies the path of the image icon </td>
 * <td>  </td></tr>
 * <tr><td>clickicon</td><td> Specifies the path of the image icon when the
 * component is pressed </td><td>  </td></tr>
 * <tr><td>disabledicon</td><td> Specifies the path of the image icon when the
 * component is disabled </td><td>  </td></tr>
 * <tr><td>opaque</td><td> Specifies the background color of component should
 * be drawn </td><td>  </td></tr>
 * <tr><td>label</td><td> Specifies the text of label of the button </td>
 * <td>  </td></tr>
 * <tr><td>fontSize</td><td> Specifies the size font of label of the button </td>
 * <td>  </td></tr>
 * <tr><td>fontBoldSize</td><td> Specifies the bold size font of label of the button </td>
 * <td>  </td></tr>
 * <tr><td>fontSemiBoldSize</td><td> Specifies the semibold size font of label of the button </td>
 * <td>  </td></tr>
 * <tr><td>fontSemiBoldCapSize</td><td> Specifies the semibold cap size font of label of the button </td>
 * <td>  </td></tr>
 * <tr><td>mnemonic</td><td> Specifies the mnemonic key of the button </td>
 * <td>  </td></tr>
 * <tr><td>attributes</td><td> Specifies the attributes of the button </td>
 * <td>  </td></tr>
 * <tr><td>size</td><td> Specifies the size of the widget
 * component </td><td>  </td></tr>
 * <tr><td>prefsize</td><td> Specifies the preferred size of the widget
 * component </td><td>  </td></tr>
 * <tr><td>textVPosition</td><td> Specifies the vertical position of the text of label of the widget
 * component </td><td>  </td></tr>
 * <tr><td>textHPosition</td><td> Specifies the horizontal position of the text of label of the widget
 * component </td><td>  </td></tr>
 * <tr><td>iconTextGap</td><td> Specifies the gap between the icon
 * and the text label of the widget</td>
 * <td>  </td></tr>
 * <tr><td>className</td><td> Specifies the name of the custom button
 * class to instantiate</td><td>  </td></tr>
 *
 * </table>
 *
 *
 * @see Widget
 *
 */
public class Button extends Widget {
	
	private String className = null;
	private String localizationKey = null;
	/**
	 * LookAndFeel button instance.
	 */
	private JButton button;
	/**
	 * Selection state falg.
	 */
	private boolean selected = false;
	/**
	 * Background color of button when button is clicked etc.
	 */
	private Color clickbackground = null;
	/**
	 * Background color of button default etc.
	 */
	private Color background = null;
	
	/**
	 * Stays -1 until "textHPositionNoImage" is set.
	 */
	private int textHPositionNoImage = -1;
	
	private boolean mouseEventCheckSelection = false;
	
	private String contentPaddingOnlyText = "";
	
	private Color foregraund;
	private Color clickForegraund;
	private Color disabledForegraund = new Color(99, 99, 99);
	private Color disabledBackground;
	
	private Border border;
	private Border clickBorder;
	
	private boolean momentclick;

	private void initButton() {
		if (button == null) {
			return;
		}
		// Lets code holding only the Swing component find this wrapper.
		button.putClientProperty("widget", this);
		button.setRequestFocusEnabled(false);
		button.setFocusable(false);
		button.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				super.mousePressed(e);
				// A press on a disabled button leaves colors and border unchanged.
				if (!button.isEnabled()){
					return;
				}
				// Each click value falls back to the normal one when unset.
				if (clickbackground != null) {
					button.setBackground(clickbackground);
				} 
				else if (background != null) {
					button.setBackground(background);
				}
				
				if (clickForegraund != null) {
					button.setForeground(clickForegraund);
				} 
				else if (foregraund != null) {
					button.setForeground(foregraund);
				}
				
				if(clickBorder != null){
					button.setBorder(clickBorder);
					// Reapplies the stored padding so the inner padding stays inside the click
					// border.
					reloadContentPadding();
				} 
				else if (border != null) {
					button.setBorder(border);
				}
				
				button.revalidate();
				button.repaint();
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				super.mouseReleased(e);
				//no need mouseRealease when button isSelected
				if(mouseEventCheckSelection && button.isSelected()) {
					return;
				}
				if (button.isEnabled()){
					if (background != null) {
						button.setBackground(background);
					}
					
					if (foregraund != null) {
						button.setForeground(foregraund);
					}
					if (border != null) {
						button.setBorder(border);
						reloadContentPadding();
					}
				}
				
				button.revalidate();
				button.repaint();
			}
		});		
		
		button.addPropertyChangeListener("enabled", new PropertyChangeListener() {			
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				// The "enabled" property carries a Boolean. Enabling restores the normal colors,
				// disabling applies the disabled ones.
				if ((boolean) evt.getNewValue()) {
					if (background != null) {
						button.setBackground(background);
					} 
					if (foregraund != null) {
						button.setForeground(foregraund);
					} 
				}
				else if(!(boolean) evt.getNewValue()) {
					if (disabledBackground != null) {
						button.setBackground(disabledBackground);
					} 
					if (disabledForegraund != null) {
						// Replaces the UI delegate on every disable. The delegate reads
						// disabledForegraund at paint time, so later changes to that color show
						// without another call.
						setDisabledFontColor();
					}
				}
				button.revalidate();
				button.repaint();
			}
		});
		
		// Drop the mouse listener installed by ClickButton so it does not interfere
		MouseListener cbl = null;
		// Matched by class name text; only the first match is removed. The anonymous MouseAdapter
		// added above is a class of Button and does not match.
		for(MouseListener ml : button.getMouseListeners()){
			if(ml.getClass().toString().contains("ClickButtonMouseListener")){
				cbl = ml;
				break;
			}
		}
		if(cbl != null){
			button.removeMouseListener(cbl);
		}
	}

	/**
	 * Creates an instance of {@link Button} by the given parameters.
	 *
	 * @param parent widget.
	 * @param name of the widget.
	 * @param preset possible values <code> cancel, ok </code>
	 * according to the preset value they define label, mnemonic and icon of button
	 * @param nameOfClass specifies name of implementation ClickButton class, if doesn't
	 * specified button JButton will be used.
	 * @throws GUIException in case of GUI creation errors.
	 *
	 * @see Widget
	 *
	 */
	public Button(Widget parent, String name, String preset, String nameOfClass) throws GUIException {		
		this(parent, name, preset);
		className = nameOfClass;
		// The preset is already applied to the JButton built by the two-argument constructor. A
		// registered custom class replaces that instance, so its text, mnemonic and icon are not
		// carried over. An unregistered class name keeps the JButton.
		Class wClass;
		if ((wClass = CustomClassStorage.getInstance().classMap.get(className)) != null) {
			
			// Defaults to the first public constructor and prefers a no-argument one. newInstance
			// is called without arguments, so a class with no no-argument constructor fails, is
			// logged, and leaves the JButton in place. A class with no public constructor makes
			// this index throw.
			Constructor currentConstr = wClass.getConstructors()[0];

			for(Constructor ctor : wClass.getConstructors()){
				if (ctor.getParameterTypes().length == 0) {
					currentConstr = ctor;
					break;
				}
			}
			try {				
				// The registered class must extend JButton; ClassCastException is not among the
				// caught exceptions.
				button = (JButton) currentConstr.newInstance();
				// Runs again so the new instance gets its own listeners and client property.
				initButton();
			} catch (InstantiationException | IllegalAccessException|
					IllegalArgumentException | InvocationTargetException ex) {
				Logger.getLogger("gui").error(ex, ex);
			}
		} 
	}
	
	public Button(Widget parent, String name, String preset) throws GUIException {
		this(parent, name);
		// A null preset throws NullPointerException from the string switch. Values other than
		// "cancel" and "ok" leave the button as built. The localized mnemonic string must not be
		// empty, since its first character is taken.
		switch (preset) {
		    case "cancel":
			    button.setText(
				    InternationalizationManager.getString("xmlgui.button.cancel"));
			    button.setMnemonic(InternationalizationManager.getString(
				        "xmlgui.button.cancel.mnemonic").charAt(0));
			    button.setIcon(ImageIconFactory.getIcon("close"));
			    break;
		    case "ok":
			    button.setText(
				        InternationalizationManager.getString("xmlgui.button.ok"));
			    button.setMnemonic(InternationalizationManager.getString(
				        "xmlgui.button.ok.mnemonic").charAt(0));
			    button.setIcon(ImageIconFactory.getIcon("ok"));
			    break;
		}
	}	

	public Button(Widget parent, String name) throws GUIException {
		super(parent, name);
		// With the content area unfilled, a background shows only once "background" makes the
		// button opaque.
		button = new JButton();
		button.setContentAreaFilled(false);
		button.setVerticalAlignment(AbstractButton.CENTER);
		button.setVerticalTextPosition(AbstractButton.CENTER);
		button.setHorizontalAlignment(AbstractButton.CENTER);
		button.setHorizontalTextPosition(AbstractButton.CENTER);
		initButton();
	}
	
	/**
	 * Checks whether any text-related property has been set.
	 *
	 * @return true if a text, text color or font property is present.
	 */
	public boolean isTextEnable(){	
		// Only the presence of a key counts; a key stored with a null value still returns true.
		if (properties.keySet().contains("foregraund")
				|| properties.keySet().contains("fontSize")
				|| properties.keySet().contains("fontBoldSize")
				|| properties.keySet().contains("fontSemiBoldSize")
				|| properties.keySet().contains("fontSemiBoldCapSize")
				|| properties.keySet().contains("label")){
			return true;
		} else{
		return false;
		}
	}

	/**
	 * Gets clickbackground.
	 *
	 * @return the clickbackground.
	 */
	public Color getClickbackground() {
		return clickbackground;
	}

	/**
	 * Gets className.
	 *
	 * @return the button className.
	 */
	public String getClassName() {
		return className;
	}
	
	/**
	 * Gets localizationKey.
	 *
	 * @return the localizationKey.
	 */
	public String getLocalizationKey() {
		return localizationKey;
	}

	/**
	 * Sets selection state for the button, when the selection state is true 
	 * background, foreground and border of button are refreshed by specific values.
	 * 
	 * @param nSelected the selection state value.
	 */
	public void setSelected(boolean nSelected) {
		this.selected = nSelected;
		// Without selection or without a click value the normal value is used, which may be null.
		button.setBackground((selected && (clickbackground != null))
			? clickbackground : background);
		button.setForeground((selected && (clickForegraund != null)) 
				? clickForegraund : foregraund);
		button.setBorder((selected && (clickBorder != null)) 
				? clickBorder : border);
		button.setSelected(this.selected);
		button.repaint();
	}

	/**
	 * Checks if button is selected.
	 *
	 * @return the value of selection state.
	 */
	public boolean isSelected() {
		return selected;
	}

	/**
	 * Sets the text of buttons label button.
	 * 
	 * @param titleValue title of button.
	 * @throws GUIException in case of GUI creation errors.
	 */
	public void setTitle(String titleValue) throws GUIException {
		setProperty("label", titleValue);		
	}
	
	public int getTextHPositionNoImage(){
		return textHPositionNoImage;
	}

	/* (non-Javadoc)
	 * @see org.syvovio.gui.Widget#getWidget()
	 */
	@Override
	public Component getWidget() {
		return button;
	}
	
	/* (non-Javadoc)
	 * @param key key.
	 * @return the stored property value.
	 * @see org.syvovio.gui.Widget#getProperty(java.lang.String)
	 */
	@Override
	public Object getProperty(String key) {
		return properties.get(key);
	}

	/* (non-Javadoc)
	 * @param name name.
	 * @param value value.
	 * @throws GUIException in case of GUI creation errors.
	 * @see org.syvovio.gui.Widget#setProperty(java.lang.String, java.lang.Object)
	 */
	@Override
	@SuppressWarnings("unused")
	public void setProperty(String name, Object value) throws GUIException {
		
		Map map;
		// Stored before any handling, so reloadContentPadding can replay "contentPadding" later
		// and isTextEnable sees the key even if handling below throws.
		properties.put(name, value);

		// "default" needs an enclosing Frame or Dialog widget, searched in that order, and a
		// Boolean value. False clears the window's default only when this button holds it.
		if (name.equals("default")) {
			// Attempt to find Frame or Dialog and set value in this widget
			Widget widget = null;

			if ((widget = getParentWidgetByClass(Frame.class)) == null) {
				widget = getParentWidgetByClass(Dialog.class);
			}
			
			if (widget == null) {
				throw new GUIException("Could not find root window");
			}
			
			if ((Boolean) value) {
				widget.setProperty("default", this);
			} 
			else if (widget.getProperty("default") == this) {
				widget.setProperty("default", null);
			}
		}
		
		Class customClass;
		
		// ClickButton-only names are handled here and return before the general switch, so they
		// never reach Widget.setProperty. The cast needs the custom instance to exist; pressTime
		// must arrive as an Integer.
		if ((customClass = CustomClassStorage.getInstance().classMap.get(className))
										== ClickButton.class) {
			ClickButton clickButton = (ClickButton) button;
			
			switch(name) {
				case "symbol":
					clickButton.setSymbol((String) value);
					return;
				case "pressTime":
					clickButton.setPressTime((int) value);
					return;
			}
		}
		
		switch(name){			

			case "attributes":				
				// Each key must be a String.
				for (Object key : (map = (Map) value).keySet()) {
					button.putClientProperty(
						(String) key, map.get(key));
				}	
				break;
			case "mnemonic":
				// An empty mnemonic clears it with character 0.
				if (((String) value).length() > 0) {
					button.setMnemonic(((String)value).charAt(0));
				} else {
					button.setMnemonic((char) 0);
				}
				break;
			case "rolloverIcon":
				button.setRolloverIcon((Icon) value);
				// A rollover icon turns border painting off; a later "border" turns it back on.
				button.setBorderPainted(false);
				break;
			case "icon":
				// Fitted to the preferred size when both its sides are positive, otherwise to the
				// current size. With no usable size the icon keeps its own size.
				Dimension nSize = button.getSize();
				
				if ((button.getPreferredSize() != null)
						&& (button.getPreferredSize().height > 0)
						&& (button.getPreferredSize().width > 0)) {
					
					nSize = button.getPreferredSize();
				}
				ImageIcon ii = ImageIconFactory.getIcon((String) value);
				button.setIcon(ii);
				
				if(nSize != null && nSize.height > 0 && nSize.getWidth() > 0){
					resizeImageButton(button, nSize);
				}
				break;	
			case "clickicon":
				Dimension bSize = button.getSize();
				
				if ((button.getPreferredSize() != null)
						&& (button.getPreferredSize().height > 0)
						&& (button.getPreferredSize().width > 0)) {
					
					bSize = button.getPreferredSize();
				}

				ImageIcon iicon = ImageIconFactory.getIcon((String) value);
				// One icon serves both the pressed and the selected state.
				button.setPressedIcon(iicon);
				button.setSelectedIcon(iicon);
				
				if(bSize != null && bSize.height > 0 && bSize.getWidth() > 0){
					resizeImageButton(button, bSize);
				}
				break;
			case "disabledicon":
				Dimension dSize = button.getSize();
				
				if ((button.getPreferredSize() != null)
						&& (button.getPreferredSize().height > 0)
						&& (button.getPreferredSize().width > 0)) {
					
					dSize = button.getPreferredSize();
				}

				ImageIcon iiicon = ImageIconFactory.getIcon((String) value);
				button.setDisabledIcon(iiicon);
				button.setDisabledSelectedIcon(iiicon);
				
				if(dSize != null && dSize.height > 0 && dSize.getWidth() > 0){
					resizeImageButton(button, dSize);
				}
				break;
			case "textVPosition":
				button.setVerticalTextPosition(parsePosition(value));
				break;
			case "textHPosition":
				button.setHorizontalTextPosition(parsePosition(value));
				break;
			case "contentVAlignment":
				button.setVerticalAlignment(parsePosition(value));
				break;
			case "contentHAlignment":
				button.setHorizontalAlignment(parsePosition(value));
				break;
			case "textHPositionNoImage":
					textHPositionNoImage = parsePosition(value);
				break;
			case "iconTextGap":
				// A decimal string, scaled by Scaler.x.
				button.setIconTextGap(Scaler.x(Integer.
						parseInt((String) value)));
				break;
			case "background":	
				// A configured color name is tried first, then the raw string through
				// ColorFactory; every color property below uses the same order.
				background = XMLGuiConfig.getColor(value);
				
				if (background == null) {
					background = ColorFactory.getColor((String) value);
				}
				
				// IconLabelButton keeps its opacity. A plain button becomes opaque so the
				// background shows.
				if (button instanceof IconLabelButton) {
					button.setBackground(background);
					break;
				}
				
				button.setBackground(background);
				button.setOpaque(true);
				break;
			case "opaque":
				button.setOpaque((boolean) value);
				break;
			case "clickbackground":
				// For a plain button this is only stored; mousePressed and setSelected apply it.
				clickbackground = XMLGuiConfig.getColor(value);
				
				if (clickbackground == null) {
					clickbackground = ColorFactory.getColor((String) value);
				}
				
				if (button instanceof IconLabelButton) {
					((IconLabelButton) button).setClickbackground(clickbackground);
				}
				break;
			case "disabledbackground":
				disabledBackground = XMLGuiConfig.getColor(value);
				
				if (disabledBackground == null) {
					disabledBackground = ColorFactory.getColor((String) value);
				}				
				break;
			case "label":			
				String text = null;
				
				// A value with a space is shown as written. A single word that is not HTML and not
				// all digits is looked up with XMLGuiConfig.getString, and a non-empty result
				// records the word as localizationKey. A key that resolves to an empty string
				// gives an empty label and records no key.
				if ((value != null)
						&& !((String) value).isEmpty()
						&& !((String) value).contains("<html>")
						&& !((String) value).matches("\\d+")) {
					if (((String) value).contains(" ")) {
						text = (String) value;
					} else {
						text = XMLGuiConfig.getString((String) value);
						
						if (text != null  && !text.isEmpty()){
							localizationKey = (String) value;
						}
					}
				}
				
				// Newlines become HTML breaks only when text is still null here, in practice for a
				// single word the lookup did not resolve. For example "Line1\nLine2" becomes
				// "<html>Line1<br>Line2</html>". A null value reaches setText as null.
				if ((text == null)
						&& ((text = (String) value) != null)
						&& (text.contains("\n") && !text.contains("<html>"))) {

					text = "<html>"
							+ XMLUtils.replace(text, "\n", "<br>")
							+ "</html>";
				}

				button.setText(text);
				break;
			case "clickforegraund":
				clickForegraund = XMLGuiConfig.getColor(value);
				
				if (clickForegraund == null) {
					clickForegraund = ColorFactory.getColor((String) value);
				}
				
				if (button instanceof IconLabelButton) {
					((IconLabelButton) button).setSelectedForeground(clickForegraund);
					break;
				}
				break;				
			case "foregraund":
				foregraund = XMLGuiConfig.getColor(value);
				
				if (foregraund == null) {
					foregraund = ColorFactory.getColor((String) value);
				}
				
				button.setForeground(foregraund);
				break;
			case "disabledforegraund":
				// Keeps the default gray until this property is set.
				Color resultColor;
				
				if((resultColor = XMLGuiConfig.getColor(value)) != null){
					disabledForegraund = resultColor;
					break;
				}
				disabledForegraund = ColorFactory.getColor((String) value);
				break;
			case "custom-font":
				if(XMLGuiConfig.getFont(value) != null) {
					button.setFont(XMLGuiConfig.getFont(value));
				}
				break;
			case "fontSize":
				button.setFont(FontFactory.getInstance()
								.createFont(Integer.parseInt((String) value)));
				break;
			case "fontBoldSize":
				button.setFont(FontFactory.getInstance()
						.createBoldFont(Integer.parseInt((String) value)));
				break;
			case "fontSemiBoldSize":
				button.setFont(FontFactory.getInstance()
						.createSemiBoldFont(Integer.parseInt((String) value)));
				break;	
			case "fontSemiBoldCapSize":
				button.setFont(FontFactory.getInstance()
						.createSemiBoldCapFont(Integer.parseInt((String) value)));
				break;
			case "size":
				button.setSize((Dimension)value);
				// Content-area filling follows the selection state at the moment the size is set.
				// Icons are then fitted to the new size, or to the preferred size when the new
				// size is empty.
				button.setContentAreaFilled(selected);
				if(button.getSize() != null && button.getSize().height > 0 && button.getSize().width > 0){
					resizeImageButton(button, button.getSize());
				}else {
					if((button.getPreferredSize() != null)
							&& (button.getPreferredSize().height > 0)
							&& (button.getPreferredSize().width > 0)) {
						resizeImageButton(button, button.getPreferredSize());
					}
				}
				break;
			case "prefsize":
				button.setPreferredSize((Dimension) value);
				resizeImageButton(button, button.getPreferredSize());
				break;
			case "contentPadding":
				// Format is "top,left,bottom,right". Top and bottom go through Scaler.y, left and
				// right through Scaler.x, so "4,8,4,8" gives scaled insets of 4 and 8. Fewer than
				// four parts throws ArrayIndexOutOfBoundsException.
				String[] paddings = ((String)value).split(",");
				
				Border currentBorder =  button.getBorder();
				Border resultBorder;
				
				Border emptyBorder = BorderFactory.createEmptyBorder(
						Scaler.y(Integer.parseInt(paddings[0]))
							, Scaler.x(Integer.parseInt(paddings[1]))
							, Scaler.y(Integer.parseInt(paddings[2]))
							, Scaler.x(Integer.parseInt(paddings[3])));
				
				if(currentBorder == null){
					currentBorder = BorderFactory.createEmptyBorder();
				}
				
				// A plain border becomes the outside of the new compound. A compound one keeps its
				// outside and has its inside replaced, so repeated padding does not nest.
				if (!(currentBorder instanceof CompoundBorder)){
					resultBorder = BorderFactory.createCompoundBorder(
							currentBorder, emptyBorder);
				} else{
					CompoundBorder compoundBorder = (CompoundBorder)currentBorder;
					Border outSideBorder = compoundBorder.getOutsideBorder();;
					resultBorder = BorderFactory.createCompoundBorder(outSideBorder,
							emptyBorder);
				}
				
				button.setBorder(resultBorder);
				break;
			case "contentPaddingEmpty":
				// Stored only; reloadContentPadding applies it when the button has no icon.
				contentPaddingOnlyText = (String) value;
				break;
			
			case "border":
				Border outsideBorder = (Border) value;
				// Wraps the new border around the current inside border so existing padding is
				// kept. The result is what mouseReleased and setSelected restore.
				if ((currentBorder = button.getBorder()) != null
						&& currentBorder instanceof CompoundBorder){
					
					Border outSideBorder = (Border) value;
					CompoundBorder compoundBorder = (CompoundBorder)currentBorder;
					Border insideBorder = compoundBorder.getInsideBorder();
					resultBorder = BorderFactory.createCompoundBorder(outSideBorder,
							insideBorder);
				} 
				else {
					resultBorder = outsideBorder;
				}
				
				border = resultBorder;
				button.setBorder(border);
				button.setBorderPainted(true);
				break;		
			case "clickborder":
				outsideBorder = (Border) value;
				if ((currentBorder = button.getBorder()) != null
						&& currentBorder instanceof CompoundBorder){
					
					Border outSideBorder = (Border) value;
					CompoundBorder compoundBorder = (CompoundBorder)currentBorder;
					Border insideBorder = compoundBorder.getInsideBorder();
					resultBorder = BorderFactory.createCompoundBorder(outSideBorder,
							insideBorder);
				} 
				else {
					resultBorder = outsideBorder;
				}
				
				clickBorder = resultBorder;
				// For a plain JButton the click border is only stored and applied on press or
				// selection; border painting is left unchanged.
				if (button instanceof IconLabelButton) {
					((IconLabelButton) button).setSelectedBorder(clickBorder);
				} 
				else{
					break;
				}
				
				button.setBorderPainted(true);
				break;
			case "contentAreaFilled":
				button.setContentAreaFilled((Boolean)value);
				break;
			case "layout":
				if (button instanceof IconLabelButton) {
					((IconLabelButton) button).setContentLayout((TableLayout)value);
				}
				break;
			case "iconConstrainst":				
				if (button instanceof IconLabelButton){
					((IconLabelButton) button).setIconPosition((String) value);
				}
				break;
			case "labelConstrainst":
				if (button instanceof IconLabelButton) {
					((IconLabelButton) button).setLabelPosition((String) value);
				}
				break;
			case "momentclick":
				// Stored only; read through isMomentclick.
				momentclick = (boolean)value;
				break;
			default:
				super.setProperty(name, value);
		}
	}
	
	/**
	 * Same border rule as the "contentPadding" property, but nothing is recorded in properties.
	 */
	public void setInsideContentPadding(String value){
		String[] paddings = value.split(",");
		
		Border currentBorder =  button.getBorder();
		Border resultBorder;
		
		Border emptyBorder = BorderFactory.createEmptyBorder(
				Scaler.y(Integer.parseInt(paddings[0]))
					, Scaler.x(Integer.parseInt(paddings[1]))
					, Scaler.y(Integer.parseInt(paddings[2]))
					, Scaler.x(Integer.parseInt(paddings[3])));
		
		if(currentBorder == null){
			currentBorder = BorderFactory.createEmptyBorder();
		}
		
		if (!(currentBorder instanceof CompoundBorder)){
			resultBorder = BorderFactory.createCompoundBorder(
					currentBorder, emptyBorder);
		} 
		else{
			CompoundBorder compoundBorder = (CompoundBorder)currentBorder;
			Border outSideBorder = compoundBorder.getOutsideBorder();;
			resultBorder = BorderFactory.createCompoundBorder(outSideBorder,
					emptyBorder);
		}
		
		button.setBorder(resultBorder);
	}
	
	/**
	 * Scales the button's icons down to the given size when they are larger.
	 *
	 * @param button the button.
	 * @param nSize new reallocated size.
	 */
	public static void resizeImageButton(JButton button, Dimension nSize) {
		
		// Each of the four icons is replaced only when taller or wider than nSize, then scaled to
		// exactly nSize without keeping the aspect ratio: a 64x48 icon fitted to 32x32 becomes
		// 32x32. Icons must be ImageIcon instances; the rollover icon is not resized.
		if(nSize != null){

			if(button.getIcon() != null
					&& (button.getIcon().getIconHeight() > nSize.getHeight()
						|| button.getIcon().getIconWidth() > nSize.width)){
				
				Image img = ((ImageIcon) button.getIcon()).getImage();
				Image newimg = img.getScaledInstance(nSize.width, nSize.height, java.awt.Image.SCALE_AREA_AVERAGING);
				button.setIcon(new ImageIcon(newimg));
			}

			if(button.getSelectedIcon() != null
					&& (button.getSelectedIcon().getIconHeight() > nSize.getHeight()
						|| button.getSelectedIcon().getIconWidth() > nSize.width)){
				
				Image img = ((ImageIcon) button.getSelectedIcon()).getImage();
				Image newimg = img.getScaledInstance(nSize.width, nSize.height, java.awt.Image.SCALE_AREA_AVERAGING);
				button.setSelectedIcon(new ImageIcon(newimg));
			}
			
			if(button.getPressedIcon() != null
					&& (button.getPressedIcon().getIconHeight() > nSize.getHeight()
						|| button.getPressedIcon().getIconWidth() > nSize.width)){
				
				Image img = ((ImageIcon) button.getPressedIcon()).getImage();
				Image newimg = img.getScaledInstance(nSize.width, nSize.height, java.awt.Image.SCALE_AREA_AVERAGING);
				button.setPressedIcon(new ImageIcon(newimg));
			}
			
			if(button.getDisabledIcon() != null
					&& (button.getDisabledIcon().getIconHeight() > nSize.getHeight()
						|| button.getDisabledIcon().getIconWidth() > nSize.width)){
				
				Image img = ((ImageIcon) button.getDisabledIcon()).getImage();
				Image newimg = img.getScaledInstance(nSize.width, nSize.height, java.awt.Image.SCALE_AREA_AVERAGING);
				button.setDisabledIcon(new ImageIcon(newimg));
			}
		}
	}
	
	/**
	 * The named widget must be a Button or the cast throws; no match returns null.
	 */
	public static Button findOptionWidgetInParent(
			String widgetName, Widget parent) {
		
		Widget widget = Widget.findOptionWidgetInParent(widgetName, parent);
		
		if (widget != null) {
			return ((Button) widget);
		}
		
		return null;
	}
	
	/**
	 * The found Button's component must be a ClickButton.
	 */
	public static ClickButton findOptionComponentInParent(
			String widgetName, Widget parent) {
		
		Button widget = null;
		
		if ((widget = findOptionWidgetInParent(widgetName, parent)) != null) {
			return (ClickButton) widget.getWidget();
		}
		
		return null;
	}

	public void setMouseEventCheckSelection(boolean mouseEventCheckSelection) {
		this.mouseEventCheckSelection = mouseEventCheckSelection;
	}
	
	public String getContentPaddingOnlyText() {
		return contentPaddingOnlyText;
	}
	
	public boolean isMomentclick() {
		return momentclick;
	}
	
	private void setDisabledFontColor() {
		button.setUI(new MetalButtonUI() {
			@Override
			protected Color getDisabledTextColor() {
				return disabledForegraund;
				}
			}
		);
	}
	
	/**
	 * Text-only padding wins when set and the button has no icon; otherwise the stored
	 * "contentPadding" is replayed. A GUIException leaves the border as it was.
	 */
	private void reloadContentPadding() {
		try {
			if (!contentPaddingOnlyText.isEmpty() && button.getIcon() == null) {
				setInsideContentPadding(contentPaddingOnlyText);				
				return;
			}
			
			if (properties.containsKey("contentPadding")) {
				setProperty("contentPadding", properties.get("contentPadding"));
			}
		} 
		catch (GUIException ex) {
			return;
		}
	}
}
