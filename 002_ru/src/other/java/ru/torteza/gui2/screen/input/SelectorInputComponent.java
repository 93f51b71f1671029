/*
 * Drop-down input built from a selector field's items: each item becomes a combo box entry whose
 * label is HTML that fixes its row height. A mouse press records user activity and reports focus
 * to the listener, and each selection change reports a change. When the form is collected, putData
 * writes the chosen item as an input element, then merges any data attached to that item into the
 * same map. The component counts as valid as soon as anything is selected.
 */
package ru.torteza.gui2.screen.input;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Map;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;

import ru.torteza.gui.useraction.UserAction;
import ru.torteza.gui2.screen.ComboBoxItem;
import ru.torteza.input.model.Data;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.field.selector.SelectorField;
import ru.torteza.input.model.field.selector.SelectorItem;

public class SelectorInputComponent implements InputComponent {

	private SelectorField field;
	private JComboBox component;
	private InputComponentListener listener;

	public SelectorInputComponent(final JComboBox component,
			final SelectorField field, Object value,
			InputComponentListener listener,int height) {
		super();
		this.component = component;
		this.field = field;
		this.listener = listener;

		component.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				UserAction.getInstance().update();
				getFocus();
			}

		});

		component.addActionListener(new ActionListener(){

			@Override
			public void actionPerformed(ActionEvent e) {
				SelectorInputComponent.this.listener.onChange();
			}

		});

		ComboBoxItem[] items = new ComboBoxItem[field.getItems().size()];
		for (int i = 0; i < items.length; i++) {
			SelectorItem si = (SelectorItem) field.getItems().get(i);
			// The height argument goes into the cell style, so each entry is drawn at that many
			// pixels; for example, 40 gives height:40px around the item title.
			String title = "<html><table><td style=\"height:"+height+"px;text-align:left;vertical-align:middle\">" +
					si.getTitle() +
					"</td></table>";
			ComboBoxItem cbi = new ComboBoxItem(si.getValue(), si.getTitle(),title, si);
			items[i] = cbi;
		}
		component.setModel(new DefaultComboBoxModel<>(items));
		if (value != null && value instanceof InputElement) {
			InputElement ie = (InputElement) value;
			if (ie.getValue() != null && ie.getValueTitle() != null) {
				String title = "<html><table><td style=\"height:"+height+"px;text-align:left;vertical-align:middle\">" +
						ie.getValueTitle() +
						"</td></table>";
				// The preselected entry is rebuilt from the stored value and title with a null
				// SelectorItem, so if it stays the selection, putData writes nothing for it.
				component.setSelectedItem(new ComboBoxItem(ie
						.getValue(), ie.getValueTitle(),title, null));
			}
			else {
				component.setSelectedItem(null);
			}
		}
		else {
			component.setSelectedItem(null);
		}
	}

	@Override
	public boolean isValid() {
		return (component.getSelectedItem() != null);
	}

	@Override
	public String getHelp() {
		return field.getHelp();
	}

	@Override
	public void putData(Map<String, Object> data) {
		Object obj = component.getSelectedItem();
		if (obj != null) {
			ComboBoxItem cbi = (ComboBoxItem) obj;

			SelectorItem si = cbi.getItem();
			if (si != null) {
				InputElement ie = new InputElement(field
						.getId(), field.getTitle(), null,
						cbi.getValue(), cbi
								.getValue(), cbi.getTitle(),0);
				ie.setFlags(field
						.getFlags());
				// Entries go into the map in a fixed order: the field element, the item's elements
				// by key, nested data, the sum under #sum, then custom data. A later put replaces
				// an earlier one with the same key, so custom data wins any clash.
				data.put(field.getId(), ie);
				if (si.getData() != null) {
					Data d = si.getData();
					if (data != null && d.getElements() != null) {
						for (InputElement el : d.getElements()) {
							data.put(el.getKey(), el);
						}
					}
					if (d.getNestedData() != null) {
						data.put(d.getNestedData().getId(),
								d.getNestedData().getData());
					}
					if (d.getSum() != null) {
						data.put("#sum", d.getSum());
					}
				}

				if(si.getCustomData()!=null)
					data.putAll(si.getCustomData());

			}
		}
	}

	@Override
	public void update(Map<String, Object> data) {
	}

	@Override
	public JComponent getComponent() {
		return component;
	}


	@Override
	public void getFocus() {
		// Passes null for both model and keyboard, unlike the text inputs, which hand over their
		// model.
		listener.onSelect(this, null, null);
	}

	@Override
	public void onLostFocus() {

	}

	public SelectorInputComponent(SelectorField field) {
		this.field = field;
	}

	@Override
	public String toString() {
		return "SelectorInputComponent{" +
				"field=" + field +
				'}';
	}

   @Override
   public void setWarning(boolean warning) {


   }
}
