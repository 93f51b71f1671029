/*
 * Wraps a JList in a scroll pane with custom scroll bars and keeps its selection in step with two
 * keys of a map data model, one holding selected indices and one holding selected values. Items
 * arrive either as Item child widgets kept in a ListDataModel, shown to Swing through
 * ListDataModelAdapter, or as raw values from "item." properties kept in a DefaultListModel. Style
 * keys beginning with "item-" are gathered into two maps that the cell renderer hands to Items
 * lacking their own. The processEvents flag is lowered while the widget writes selection back to
 * the model, so that the resulting change events do not feed back into modelChanged.
 */
package org.syvovio.gui.widgets;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.syvovio.gui.GUIException;
import org.syvovio.gui.Widget;
import org.syvovio.gui.XMLGuiConfig;
import org.syvovio.gui.model.ListChangeEvent;
import org.syvovio.gui.model.ListDataModel;
import org.syvovio.gui.model.MapChangeEvent;
import org.syvovio.gui.model.MapDataModel;
import org.syvovio.gui.model.ModelChangeEvent;
import org.syvovio.gui.model.ModelChangeListener;
import org.syvovio.gui.util.ColorFactory;

import ru.torteza.gui.utils.Scaler;

public class List extends Widget {
	private JList list;
	private JScrollPane scrollPane;
	/**
	 * Stays null until the first Item child is added or setListDataModel runs; while null,
	 * selection by value searches the JList's own model instead.
	 */
	private ListDataModel listDataModel = null;
	/**
	 * Model key whose value is an int[] of selected indices; null means indices are not synced.
	 */
	private String indexKey;
	/**
	 * Model key whose value is an Object[] of selected values; null means values are not synced.
	 */
	private String valueKey = null;
	private boolean processEvents = true;
	/**
	 * One UI instance is installed on both scroll bars, so thumb and track settings affect both at
	 * once.
	 */
	private final KsScrollBarUI scrollPaneUI;
	/**
	 * Collected from "item-" properties with that prefix stripped, and passed by the renderer to
	 * every Item that has no properties of its own.
	 */
	private Map<String, Object> itemProperties = new HashMap<String, Object>();
	private Map<String, Object> itemSelectedProperties = new HashMap<String, Object>();

	/**
	 * Presents a ListDataModel as a Swing ListModel and forwards each model change to the
	 * registered Swing listeners as contentsChanged.
	 */
	public static class ListDataModelAdapter implements ListModel,
			ModelChangeListener {

		private ListDataModel model;
		private ArrayList<ListDataListener> listeners;

		public ListDataModelAdapter(ListDataModel model) {
			this.model = model;
			model.addModelChangeListener(this);
			listeners = new ArrayList<ListDataListener>();
		}

		public int getSize() {
			return model.getSize();
		}

		public Object getElementAt(int index) {
			return model.getValue(index);
		}

		public void addListDataListener(ListDataListener l) {
			listeners.add(l);
		}

		public void removeListDataListener(ListDataListener l) {
			listeners.remove(l);
		}

		public void modelChanged(ModelChangeEvent e) {
			// Every event from the wrapped model must be a ListChangeEvent; any other type throws
			// ClassCastException. Its type is copied into the Swing event, but listeners always
			// receive contentsChanged.
			ListChangeEvent lce = (ListChangeEvent) e;
			ListDataEvent event = new ListDataEvent(e.getSource(), lce.getType(),
					lce.getFirstIndex(), lce.getLastIndex());
			for (ListDataListener listener : listeners) {
				listener.contentsChanged(event);
			}
		}
	}
	
	/**
	 * Renders an Item by reusing and updating that Item's own JLabel rather than a shared label;
	 * any exception, such as a value that is not an Item, yields null.
	 */
	public class CustomListCellRenderer implements ListCellRenderer {
		public Component getListCellRendererComponent(JList list, Object value, int index,
		        boolean sel, boolean hasFocus) {
		        try {
					
					JLabel lbl = (JLabel) ((Item) value).getWidget();
					Item rootNode = (Item) value;
					
		            // Properties are set only where the Item has none, so an Item's own settings
		            // take precedence over the widget-wide maps.
		            if (rootNode.getItemProperties() == null) rootNode.setItemProperties(itemProperties);
		            if (rootNode.getItemSelectedProperties() == null) rootNode.setItemSelectedProperties(itemSelectedProperties);
		            rootNode.setSelected(sel);
		            // A null icon leaves whatever icon the label already had.
		            if (rootNode.getIcon() != null) lbl.setIcon(rootNode.getIcon());
		            lbl.setText(rootNode.getText());
		            return lbl;		            
				} catch (Exception e) {					
					return null;
				}		 
		}
	}	
	
	/**
	 * Keys accepted here are routed to the item property maps by setProperty instead of being
	 * applied to the list or scroll pane.
	 */
	private boolean isItemProperty(String _prop) {
			if ("font".equals(_prop)
				|| "fontSize".equals(_prop)
				|| "icon".equals(_prop)
				|| "textVPosition".equals(_prop)
				|| "textHPosition".equals(_prop)
				|| "contentVAlignment".equals(_prop)
				|| "contentHAlignment".equals(_prop)
				|| "iconTextGap".equals(_prop)
				|| "foregraund".equals(_prop)
				|| "font".equals(_prop)
				|| "fontSize".equals(_prop)
				|| "fontBoldSize".equals(_prop)
				|| "contentPadding".equals(_prop)
				|| _prop.startsWith("item-") //$NON-NLS-1$
				|| _prop.startsWith("item-selected"))
			return true;
		return false;
	}

	/**
	 * The list is made unfocusable, and the scroll pane gets no border and is not opaque, so only
	 * the viewport and list colours can show.
	 */
	public List(Widget parent, String variableName) throws GUIException {
		super(parent, variableName);
		list = new JList();
		list.setRequestFocusEnabled(false);
		list.setFocusable(false);
		scrollPane = new JScrollPane(list);
		scrollPaneUI = new KsScrollBarUI();
		scrollPane.getHorizontalScrollBar().setUI(scrollPaneUI);	
		scrollPane.getVerticalScrollBar().setUI(scrollPaneUI);
		scrollPane.setOpaque(false);
		scrollPane.setBorder(BorderFactory.createEmptyBorder());
	}

	/**
	 * Only Item children are accepted. The first one creates the ListDataModel and installs an
	 * adapter over it, which replaces any DefaultListModel built from "item." properties.
	 */
	public void addChild(Widget widget, Object constraints) throws GUIException {
		if (widget instanceof Item) {
			if (listDataModel == null) {
				listDataModel = new ListDataModel();
				list.setModel(new ListDataModelAdapter(listDataModel));
			}
			listDataModel.addValue(this, widget);
			addChild(widget);
		} else {
			throw new GUIException("Only Item children are allowed inside a List"); //$NON-NLS-1$
		}
	}

	/**
	 * Throws when no ListDataModel exists yet, i.e. no Item was added and setListDataModel was
	 * never called.
	 */
	public void removeChildWidget(Widget widget) throws GUIException {
		if (listDataModel == null) {
			throw new GUIException("There are no static items to remove"); //$NON-NLS-1$
		}
		listDataModel.removeValue(this, widget);
		super.removeChildWidget(widget);
	}

	/**
	 * Every key is stored in properties before it is dispatched. For example, "item.0" appends a
	 * value to the list, "item-font" stores "font" in itemProperties, and "row-height" sets a
	 * scaled fixed cell height.
	 */
	public void setProperty(String key, Object value) throws GUIException {

		properties.put(key, value);	
		
		if (!isItemProperty(key))
		{
			if (key.startsWith("item.")) { //$NON-NLS-1$
				ListModel model = list.getModel();
				// The first "item." key swaps in a fresh DefaultListModel, which drops any items
				// shown through the adapter.
				if (!(model instanceof DefaultListModel)) {
					model = new DefaultListModel();
					list.setModel(model);
				}
				((DefaultListModel) model).addElement(value);

			}
			else 
			if ("indexkey".equals(key)) { //$NON-NLS-1$
				indexKey = (String) value;
			}
			else
			if ("valuekey".equals(key)) { //$NON-NLS-1$
				valueKey = (String) value;
			}
			else
			if ("verticalScrollBar".equals(key)) {
				// The value must be a Boolean: true gives ALWAYS and false gives AS_NEEDED.
				scrollPane.setVerticalScrollBarPolicy(((Boolean)value).booleanValue() ? 
						JScrollPane.VERTICAL_SCROLLBAR_ALWAYS : JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
			}
			else
			if ("horizontalScrollBar".equals(key)) {
				scrollPane.setHorizontalScrollBarPolicy(((Boolean)value).booleanValue() ? 
						JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS : 
							JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			}
			else
			if ("opaque".equals(key)) {
				list.setOpaque((Boolean)value);
				scrollPane.getViewport().setOpaque((Boolean)value);
			}
			else 
			if ("background".equals(key))
			{	
				
				// Looks the colour up through XMLGuiConfig first, then falls back to parsing the
				// value as a String with ColorFactory; the same two-step lookup is used for the
				// scroll colours below.
				Color color = XMLGuiConfig.getColor(value);
				if (color == null)
					color = ColorFactory.getColor((String)value);
				list.setBackground(color);
				scrollPane.getViewport().setBackground(color);
				if (scrollPane.getViewport().getView() != null)
				scrollPane.getViewport().getView().setBackground(color);
			}		
			else if ("row-height".equals(key)) {
		    	// Scaled through Scaler.y so the row height follows the display scale before it
		    	// becomes the fixed cell height.
		    	int rowHeight = Scaler.y((Integer) value);
		        list.setFixedCellHeight(rowHeight);
		        list.repaint();
			}
			else if ("vp-opaque".equals(key)) {
				scrollPane.getViewport().setOpaque((Boolean)value);		       
				scrollPane.repaint();
			}
			else if ("scroll-opaque".equals(key)) {	
				scrollPane.setOpaque((Boolean)value);
				scrollPane.repaint();		        
			}
			else if ("content-opaque".equals(key)) {	
				scrollPane.getViewport().setOpaque((Boolean)value);
				scrollPane.repaint();		        
			}
		    else if ("VScrollBP".equals(key))
		    {
		    	// Only "never", "as-needed" and "always" are recognised; any other value leaves
		    	// the policy unchanged.
		    	if ("never".equals(value)) {
		    		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
		    	}
		    	else
		    	if ("as-needed".equals(value)) {
		    		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		    	}
		    	else
		    	if ("always".equals(value)) {
		    		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);	    	
		    	}
		    }
		    else if ("HScrollBP".equals(key))
		    {
		    	if ("never".equals(value)) {
		    		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		    	}
		    	else
		    	if ("as-needed".equals(value)) {
		    		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		    	}
		    	else
		    	if ("always".equals(value)) {
		    		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);	    	
		    	}
		    }
		    else if ("scroll-foregraund".equals(key))
			{
			    	Color scrollFG = XMLGuiConfig.getColor(value);
					if (scrollFG == null)
						scrollFG = ColorFactory.getColor((String)value);
					scrollPane.setForeground(scrollFG);
					scrollPane.getVerticalScrollBar().setForeground(scrollFG);
					scrollPane.getHorizontalScrollBar().setForeground(scrollFG);		        
			}			
		    else if ("scroll-thumb".equals(key))
			{
			    	Color thumb = XMLGuiConfig.getColor(value);
					if (thumb == null)
						thumb = ColorFactory.getColor((String)value);
					scrollPaneUI.setThumbColor(thumb);
					scrollPane.getVerticalScrollBar().repaint();
					scrollPane.getHorizontalScrollBar().repaint();
			}
		    else if ("scroll-thumb-size".equals(key))
			{
					scrollPaneUI.setThumbSize((Dimension) value);
					scrollPane.getVerticalScrollBar().repaint();
					scrollPane.getHorizontalScrollBar().repaint();
			}
		    else if ("scroll-track".equals(key))
			{
			    	Color thumb = XMLGuiConfig.getColor(value);
					if (thumb == null)
						thumb = ColorFactory.getColor((String)value);
					scrollPaneUI.setTrackColor(thumb);
					scrollPane.getVerticalScrollBar().repaint();
					scrollPane.getHorizontalScrollBar().repaint();
			}
		    else if ("scroll-background".equals(key))
			{
			    	Color bg = XMLGuiConfig.getColor(value);
					if (bg == null)
						bg = ColorFactory.getColor((String)value);
					scrollPane.setBackground(bg);
					scrollPane.getVerticalScrollBar().setBackground(bg);
					scrollPane.getHorizontalScrollBar().setBackground(bg);
			}
			else
				super.setProperty(key, value);
		}
		else
		 if (key.startsWith("item-selected-")) {
			// For example, "item-selected-font" is stored as "font" in the selected-state map.
			itemSelectedProperties.put(key.replace("item-selected-", ""), value);
		} else
			if (key.startsWith("item")) {		
				// For example, "item-iconTextGap" is stored as "iconTextGap".
				itemProperties.put(key.replace("item-",""), value);
			}
	}

	/**
	 * Installs the custom renderer and an adapter over the new model, then runs modelChanged with
	 * an event whose source is this widget, which triggers reload so the selection matches the map
	 * model.
	 */
	public void setListDataModel(ListDataModel listDataModel)
			throws GUIException {
	
		list.setCellRenderer(new CustomListCellRenderer());		
		ModelChangeEvent event = new ModelChangeEvent(this, listDataModel);
		this.listDataModel = listDataModel;
		list.setModel(new ListDataModelAdapter(listDataModel));
		modelChanged(event);
	}

	/**
	 * A null array clears the selection. Otherwise each index is added separately and scrolled
	 * into view in turn, so the last index given ends up visible.
	 */
	private void setSelectionIndices(int[] indices) {
		if (indices == null) {
			list.clearSelection();
		} else {
			list.clearSelection();
			for (int i : indices) {
				list.addSelectionInterval(i, i);
				list.ensureIndexIsVisible(i);
			}
		}
	}

	private void setSelectionValues(Object[] values) {
		if (values == null) {
			list.clearSelection();
		} else {
			list.clearSelection();
			for (Object o : values) {
				// Values are looked up in listDataModel, or in the list's own model when the list
				// was filled through "item." properties.
				int index = listDataModel != null ? listDataModel.indexOf(o) : indexOfValue(o);
				list.addSelectionInterval(index, index);
				list.ensureIndexIsVisible(index);
			}
		}
	}

	/**
	 * Linear search using equals, where null matches null; returns -1 when the value is absent.
	 */
	private int indexOfValue(Object o) {
		ListModel model = list.getModel();
		for (int i = 0; i < model.getSize(); i++) {
			Object element = model.getElementAt(i);
			if (o == null ? element == null : o.equals(element)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Applies the stored selection, preferring indices over values when both keys hold data. It
	 * then writes the resulting selection back to whichever key had no data, or to both if neither
	 * did. For example, if indexKey holds {2} and valueKey holds null, index 2 is selected and its
	 * value is written to valueKey.
	 */
	private void reload() throws GUIException {
		MapDataModel model = getDataModel();
		if (model != null) {
			try {
				// Lowered before any setValue call so that the change events it causes are
				// ignored; the finally block restores it even when a cast or lookup throws.
				processEvents = false;
				int[] selectedIndices = indexKey == null 
								? null : (int[]) model.getValue(indexKey);
				Object[] selectedValues = valueKey == null 
								? null : (Object[]) model.getValue(valueKey);
				if (selectedIndices != null) {
					setSelectionIndices(selectedIndices);
				} else if (selectedValues != null) {
					setSelectionValues(selectedValues);
				}
				if ((selectedValues != null && selectedIndices == null)
						|| (selectedValues == null && selectedIndices == null)) {
					if (indexKey != null) {
						model.setValue(this, indexKey, list
								.getSelectedIndices());
					}
				}
				if ((selectedIndices != null && selectedValues == null)
						|| (selectedIndices == null && selectedValues == null)) {
					if (valueKey != null) {
						model
								.setValue(this, valueKey, list
										.getSelectedValues());
					}
				}
			} finally {
				processEvents = true;
			}
		}
	}

	/**
	 * Events are dropped while processEvents is false. An event sourced from this widget reloads
	 * everything, a MapChangeEvent with a null key also reloads, and a change to indexKey or
	 * valueKey applies that selection and mirrors it into the other key.
	 */
	public void modelChanged(ModelChangeEvent e) throws GUIException {
		if (!processEvents)
			return;
		if (e.getSource() == this) {
			try {
				// IllegalArgumentException and ArrayIndexOutOfBoundsException from reload are
				// swallowed here, so a stored selection that does not fit the current items is
				// silently skipped on this path.
				reload();
			} catch (java.lang.IllegalArgumentException npe) {
			} catch (java.lang.ArrayIndexOutOfBoundsException npe) {
			}
		} else if (e instanceof MapChangeEvent) {
			MapChangeEvent mce = (MapChangeEvent) e;
			if (mce.getKey() == null) {
				reload();
			} else if (mce.getKey().equals(indexKey)) {
				setSelectionIndices((int[]) mce.getNewValue());
				// Lowered only after the new selection is applied, so that writing the matching
				// values back does not re-enter this handler.
				processEvents = false;
				try {
					if (valueKey != null) {
						((MapDataModel) mce.getModel()).setValue(this,
								valueKey, list.getSelectedValues());
					}
				} finally {
					processEvents = true;
				}
			} else if (mce.getKey().equals(valueKey)) {
				setSelectionValues((Object[]) mce.getNewValue());
				processEvents = false;
				try {
					if (indexKey != null) {
						((MapDataModel) mce.getModel()).setValue(this,
								indexKey, list.getSelectedIndices());
					}
				} finally {
					processEvents = true;
				}
			}
		}
	}

	/**
	 * The scroll pane, not the JList, is what parents lay out; getRealWidget gives direct access
	 * to the list.
	 */
	public Component getWidget() {
		return scrollPane;
	}

	public Component getRealWidget() {
		return list;
	}

	/**
	 * Lays out only the vertical bar, using the UI instance shared by both bars.
	 */
	public void layoutScrollBar() {
		scrollPaneUI.layoutScrollBar(scrollPane.getVerticalScrollBar(), true);
	}

}
