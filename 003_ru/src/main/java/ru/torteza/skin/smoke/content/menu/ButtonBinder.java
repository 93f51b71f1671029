/*
 * Binds service types, menu items and combo-box items to Swing buttons by setting their icon,
 * wrapped text and enabled state. Each binder stores the bound object under the "item" client
 * property and most also store the locale under "lang". On the next bind to the same button, most
 * binders compare these stored values with the new ones so icons are reloaded only when the item
 * changes. Icons come from XmlguiImageStore under /icon/group/ or /icon/service/. The menu-item
 * and service binders for ClickButton and IconLabelButton catch every exception and report it
 * through ProblemNotifier.
 */
package ru.torteza.skin.smoke.content.menu;

import java.awt.Dimension;
import java.util.Locale;

import javax.swing.Icon;

import org.syvovio.gui.util.XmlguiImageStore;
import org.syvovio.gui.widgets.Button;
import org.syvovio.gui.widgets.IconLabelButton;

import ru.torteza.app.ProblemNotifier;
import ru.torteza.gui.bundle.RefsHelper;
import ru.torteza.gui.components.button.ClickButton;
import ru.torteza.gui2.screen.ComboBoxItem;
import ru.torteza.reference.menu.ButtonStatus;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.menu.MenuItemState;
import ru.torteza.reference.service.ServiceType;
import ru.torteza.skin.smoke.utils.SkinUiUtils;

public final class ButtonBinder {

	/**
	 * Client property key for the last object bound to the button; the next bind compares it with
	 * the new object to decide whether the icon and text must be rebuilt.
	 */
	private static final String ITEM_KEY = "item";

	/**
	 * Client property key for the locale of the last bind; when no locale is stored yet, the
	 * stored value is null, so the first bind always counts as a language change.
	 */
	private static final String LANG_KEY = "lang";

	/**
	 * Loads the group icon, clears the selected state and then sets the wrapped text.
	 */
	private static void setIconAndText(IconLabelButton cb, String image, String text) {
		Icon icon = XmlguiImageStore.getInstance().getIcon("/icon/group/" + image);
		cb.setIcon(icon);
		cb.setSelected(false);
		SkinUiUtils.setWrappedButtonText(cb, text);
	}

	/**
	 * Sets the icon and text on every call without comparing items, then records the item and
	 * locale. The button is disabled only when getBlocked() returns TRUE, so a null flag leaves it
	 * enabled.
	 */
	public static void bindServiceToButton(IconLabelButton cb, ServiceType st, Locale locale) {
		setIconAndText(cb, st.getImage(), RefsHelper.get(st, locale).getName());
		/* язык сменился - обновить текст */
		Locale l = (Locale) cb.getClientProperty(LANG_KEY);
		if (!locale.equals(l)) {
			SkinUiUtils.setWrappedButtonText(cb, RefsHelper.get(st, locale).getName());
		}
		cb.putClientProperty(ITEM_KEY, st);
		cb.putClientProperty(LANG_KEY, locale);
		cb.setEnabled(!Boolean.TRUE.equals(st.getBlocked()));
	}

	private static void setIconAndText(ClickButton cb, String image, String text) {
		Icon icon = XmlguiImageStore.getInstance().getIcon("/icon/group/" + image);
		cb.setIcon(icon);
		SkinUiUtils.setWrappedButtonText(cb, text);
	}

	/**
	 * Reloads the icon only when the stored item is not a ServiceType or is not equal to st. For
	 * the same service under a new locale, only the name is rewritten. For example, binding the
	 * same service in English after Russian changes the text and keeps the icon.
	 */
	public static void bindServiceToClickButton(ClickButton cb, ServiceType st, Locale locale) {
		boolean needUpdate = true;
		Object obj = null;
		if ((obj = cb.getClientProperty(ITEM_KEY)) instanceof ServiceType) {
			ServiceType st2 = (ServiceType) obj;
			needUpdate = !st.equals(st2);
		}
		if (needUpdate) {
			setIconAndText(cb, st.getImage(), RefsHelper.get(st, locale).getName());

		} else {
			/* язык сменился - обновить текст */
			Locale l = (Locale) cb.getClientProperty(LANG_KEY);
			if (!locale.equals(l)) {
				SkinUiUtils.setWrappedButtonText(cb, RefsHelper.get(st, locale).getName());
			}
		}
		cb.putClientProperty(ITEM_KEY, st);
		cb.putClientProperty(LANG_KEY, locale);
		cb.setEnabled(!Boolean.TRUE.equals(st.getBlocked()));
	}

	public static void bindComboBoxItem(IconLabelButton cb, ComboBoxItem cbi) {
		Object obj = cb.getClientProperty(ITEM_KEY);
		ComboBoxItem mi2;
		// The 1000 ms multi-click threshold is applied on every bind, whether or not the content
		// changes.
		cb.setMultiClickThreshhold(1000L);
		// Compares the wrapped items rather than the ComboBoxItem wrappers, so a new wrapper
		// around the same item skips the update and keeps the old selector title.
		boolean needUpdate = !(obj instanceof ComboBoxItem)
				|| !((mi2 = (ComboBoxItem) obj).getItem().equals(cbi.getItem()));
		if (needUpdate) {
			Icon icon = XmlguiImageStore.getInstance()
					.getIcon("/icon/service/" + cbi.getItem().getImage());
			cb.setIcon(icon);
			SkinUiUtils.setWrappedButtonText(cb, cbi.getSelectorTitle());
			// Pressed and selected icons are cleared first, so an item without a base icon does
			// not inherit the previous item's pressed image.
			cb.setPressedIcon(null);
			cb.setSelectedIcon(null);
			if (icon != null) {
				// The pressed image name is derived from the base name, e.g. "pay.png" becomes
				// "pay_press.png" in the same /icon/service/ folder.
				Icon iconPressed = XmlguiImageStore.getInstance().getIcon(
						"/icon/service/" + cbi.getItem().getImage().replace(".png", "_press.png"));
				cb.setPressedIcon(iconPressed);
				cb.setSelectedIcon(iconPressed);
			}
		}
		// The enabled state and the stored item are refreshed even when nothing visual changed;
		// this binder stores no locale.
		cb.setEnabled(cbi.getItem().isEnable());
		cb.putClientProperty(ITEM_KEY, cbi);
	}

	/**
	 * Returns the button's current getSize(), which is the target size passed to
	 * Button.resizeImageButton.
	 */
	private static Dimension preferredSizeOf(ClickButton cb) {
		Dimension size = cb.getSize();
		if (!(cb.getPreferredSize().getHeight() > 0) || !(cb.getPreferredSize().getWidth() > 0)) {
			size = cb.getSize();
		}
		return size;
	}

	private static Dimension preferredSizeOf(IconLabelButton cb) {
		Dimension size = cb.getSize();
		if (!(cb.getPreferredSize().getHeight() > 0) || !(cb.getPreferredSize().getWidth() > 0)) {
			size = cb.getSize();
		}
		return size;
	}

	/**
	 * Skips the rebuild only when the stored item is a MenuItem, the locale is unchanged and both
	 * services have the same id, so a locale change rebuilds everything. When an icon exists, the
	 * text is cleared and the image is resized to the current button size. Otherwise the localized
	 * service name is shown as text. A null state leaves the enabled flag as it was.
	 */
	public static void bindMenuItem(ClickButton cb, MenuItem mi, MenuItemState mis, Locale locale) {
		try {
			/* может нужно обновить? */
			boolean needUpdate = true;
			Object obj = cb.getClientProperty(ITEM_KEY);
			Locale l = (Locale) cb.getClientProperty(LANG_KEY);
			MenuItem mi2;
			if (obj instanceof MenuItem && locale.equals(l)) {
				mi2 = (MenuItem) obj;
				needUpdate = mi2.getService().getId() != mi.getService().getId();
			}
			if (needUpdate) {
				Icon icon;
				if ((icon = XmlguiImageStore.getInstance().getIcon(
						"/icon/service/" + mi.getService().getImage())) != null) {
					cb.setText("");
					cb.setIcon(icon);
					Dimension nSize = preferredSizeOf(cb);
					Button.resizeImageButton(cb, nSize);

				} else {
					cb.setIcon(null);
					SkinUiUtils.setWrappedButtonText(cb,
							RefsHelper.get(mi.getService(), locale).getName());
				}

			}
			if (mis != null) {
				cb.setEnabled(mis.getButtonStatus() != ButtonStatus.Blocked);
			}
			cb.putClientProperty(ITEM_KEY, mi);
			cb.putClientProperty(LANG_KEY, locale);
		} catch (Exception e) {

			// On failure the item and locale properties may keep their previous values, so the
			// next bind compares against the old item.
			ProblemNotifier.notifyError(e);
		}

	}

	/**
	 * Same steps as bindMenuItem, applied to an IconLabelButton.
	 */
	public static void bindMenuItemToLabelButton(IconLabelButton cb, MenuItem mi, MenuItemState mis,
			Locale locale) {
		try {
			/* может нужно обновить? */
			boolean needUpdate = true;
			Object obj = cb.getClientProperty(ITEM_KEY);
			Locale l = (Locale) cb.getClientProperty(LANG_KEY);
			MenuItem mi2;
			if (obj instanceof MenuItem && locale.equals(l)) {
				mi2 = (MenuItem) obj;
				needUpdate = mi2.getService().getId() != mi.getService().getId();
			}
			if (needUpdate) {
				Icon icon;
				if ((icon = XmlguiImageStore.getInstance().getIcon(
						"/icon/service/" + mi.getService().getImage())) != null) {
					cb.setText("");
					cb.setIcon(icon);
					Dimension nSize = preferredSizeOf(cb);
					Button.resizeImageButton(cb, nSize);

				} else {
					cb.setIcon(null);
					SkinUiUtils.setWrappedButtonText(cb,
							RefsHelper.get(mi.getService(), locale).getName());
				}

			}
			if (mis != null) {
				cb.setEnabled(mis.getButtonStatus() != ButtonStatus.Blocked);
			}
			cb.putClientProperty(ITEM_KEY, mi);
			cb.putClientProperty(LANG_KEY, locale);
		} catch (Exception e) {

			ProblemNotifier.notifyError(e);
		}

	}

	/**
	 * Works like bindMenuItem but compares services with equals and never changes the enabled
	 * state.
	 */
	public static void bindService(ClickButton cb, ServiceType st, Locale locale) {
		try {
			/* может нужно обновить? */
			boolean needUpdate = true;
			Object obj = cb.getClientProperty(ITEM_KEY);
			Locale l = (Locale) cb.getClientProperty(LANG_KEY);
			if (obj instanceof ServiceType && locale.equals(l)) {
				ServiceType st2 = (ServiceType) obj;
				needUpdate = !st.equals(st2);
			}
			if (needUpdate) {
				Icon icon;
				if ((icon = XmlguiImageStore.getInstance().getIcon(
						"/icon/service/" + st.getImage())) != null) {
					cb.setText("");
					cb.setIcon(icon);
					Dimension nSize = preferredSizeOf(cb);
					Button.resizeImageButton(cb, nSize);

				} else {
					cb.setIcon(null);
					SkinUiUtils.setWrappedButtonText(cb,
							RefsHelper.get(st, locale).getName());
				}

			}
			cb.putClientProperty(ITEM_KEY, st);
			cb.putClientProperty(LANG_KEY, locale);
		} catch (Exception e) {

			ProblemNotifier.notifyError(e);
		}

	}

}
