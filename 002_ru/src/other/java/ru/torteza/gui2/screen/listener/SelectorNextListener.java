/*
 * Builds the submission map for a chosen selector item and sends it to the screen listener as a
 * Next action. The selector field must be set before onSelect, because its id, title and flags
 * form the first entry. The item's attached data, nested data, sum and custom data are then
 * layered on top.
 */
package ru.torteza.gui2.screen.listener;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JButton;

import ru.torteza.gui2.screen.ComboBoxItem;
import ru.torteza.gui2.screen.ScreenListener;
import ru.torteza.input.model.Data;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.StoreHelper;
import ru.torteza.input.model.field.selector.SelectorField;
import ru.torteza.input.model.field.selector.SelectorItem;

public class SelectorNextListener implements SelectorListener {
	protected SelectorField selectorField;
	protected ScreenListener listener;

	public void setListener(ScreenListener listener) {
		this.listener = listener;
	}

	public void setSelectorField(SelectorField selectorField) {
		this.selectorField = selectorField;
	}

	@Override
	public void onSelect(ComboBoxItem item, JButton button) {
		if (item == null || button == null)
			return;

		// The map keeps insertion order, so the selector's own element stays first in iteration.
		Map<String, Object> data = new LinkedHashMap<>();
		SelectorItem si = item.getItem();
		InputElement ie = new InputElement(selectorField.getId(), selectorField.getTitle(), null,
				item.getValue(), item.getValue(), item.getTitle(), 0);
		ie.setFlags(selectorField.getFlags());

		data.put(selectorField.getId(), ie);

		if (si.getData() != null) {
			Data d = si.getData();
			StoreHelper.mergeData(data, d.getElements());
			if (d.getNestedData() != null)
				data.put(d.getNestedData().getId(), d.getNestedData().getData());
			if (d.getSum() != null) {
				data.put("#sum", d.getSum());
			}
		}

		// Custom data is applied last with putAll, so its keys replace any equal keys put earlier.
		if (si.getCustomData() != null)
			data.putAll(si.getCustomData());

		if (listener != null) {
			// The button stays disabled until the SimpleCancelListener re-enables it. With no
			// listener nothing is sent and the button stays enabled.
			button.setEnabled(false);
			listener.onAction("Next", data, new SimpleCancelListener(button));
		}
	}

}
