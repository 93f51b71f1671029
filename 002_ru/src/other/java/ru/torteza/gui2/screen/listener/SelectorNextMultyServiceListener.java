/*
 * Handles a selector choice that may belong to another service. It reads the item's #service-id
 * element and sends Next when that id equals the configured current service. Otherwise it sends
 * Redirect with the id added to the map. Unlike the parent, it does not add the selector field's
 * own element; the map holds item data, custom data, a reflagged template-id entry and any keeper
 * entries.
 */
package ru.torteza.gui2.screen.listener;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JButton;

import org.apache.log4j.Logger;

import ru.torteza.gui2.screen.ComboBoxItem;
import ru.torteza.input.model.Data;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.StoreHelper;
import ru.torteza.input.model.field.selector.SelectorItem;

public class SelectorNextMultyServiceListener extends SelectorNextListener {

	/**
	 * Stays null until setCurrentServiceId is called; while it is null, equals never matches, so
	 * every selection with a listener is sent as Redirect.
	 */
	private Integer currentServiceId;
	private InputElement keeperLogin;
	private InputElement keeperTemplateName;

	public SelectorNextMultyServiceListener() {
	}


	public void setCurrentServiceId(int ncurrentServiceId) {
		currentServiceId = ncurrentServiceId;
	}


	public void setKeeperLogin(InputElement keeperLogin) {
		this.keeperLogin = keeperLogin;
	}


	public void setKeeperTemplateName(InputElement keeperTemplateName) {
		this.keeperTemplateName = keeperTemplateName;
	}


	@Override
	public void onSelect(ComboBoxItem item, JButton button) {
		Map<String, Object> data = new LinkedHashMap<>();
		if (item != null) {
			SelectorItem si = item.getItem();
			// ищем сервис ID
			Integer selectedServiceId = 0;
			if (si.getData() != null) {
				for (InputElement ie : si.getData().getElements()) {
					if ("#service-id".equals(ie.getKey()) && ie.getValue() != null && !ie.getValue().isEmpty()) {
						// The first element keyed #service-id with a non-empty value wins, and 0
						// is kept when none is found.
						selectedServiceId = Integer.parseInt(ie.getValue());
						break;
					}
				}
			}
			// A missing id is only logged and processing continues with 0. That gives a Redirect
			// to 0 unless the current service is also 0.
			if (selectedServiceId == 0) {
				Logger.getLogger("gui").error("Selected item has no #service-id");
			}
			if (si.getData() != null) {
				Data d = si.getData();
				StoreHelper.mergeData(data, d.getElements());
				if (d.getNestedData() != null) {
					data.put(d.getNestedData().getId(), d.getNestedData().getData());
				}
				if (d.getSum() != null) {
					data.put("#sum", d.getSum());
				}
			}
			if (si.getCustomData() != null) {
				data.putAll(si.getCustomData());
			}

            Object obj = data.get("template-id");
            if (obj != null) {
                // Any template-id entry is cast to InputElement, and its flags are overwritten
                // with a fixed value before it is put back.
                InputElement ie = (InputElement) obj;
                ie.setFlags(515);
                data.put("template-id", ie);
            }

			if (keeperLogin != null) {
				data.put("keeper.login", keeperLogin);
			}

			if (keeperTemplateName != null) {
				data.put("keeper.template.name", keeperTemplateName);
			}
			if (listener != null) {
				button.setEnabled(false);
				if (selectedServiceId.equals(currentServiceId)) {
					listener.onAction("Next", data, new SimpleCancelListener(button));
				} else {
					data.put("#service-id", selectedServiceId);
					listener.onAction("Redirect", data, new SimpleCancelListener(button));
				}
			}
		}
		else{
			// With no item, an empty map is sent as Next.
			button.setEnabled(false);
			listener.onAction("Next", data, new SimpleCancelListener(button));
		}
	}

}
