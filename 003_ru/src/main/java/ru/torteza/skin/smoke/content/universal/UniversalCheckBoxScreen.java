/*
 * Builds an input screen whose form panels come from a screen description, like its parent screen,
 * except that selector fields are shown as check boxes. `init` runs the base setup, lays out one
 * panel per field and places the banner and the commission and minimum-sum labels. It then pairs
 * each panel widget with the field at the same position and focuses one component. Finally it
 * hands the components to the keyboard listener and the action notifier.
 */
package ru.torteza.skin.smoke.content.universal;

import java.util.List;

import org.syvovio.gui.Widget;
import org.syvovio.gui.widgets.Panel;

import ru.torteza.app.CommissionRender;
import ru.torteza.gui2.screen.ScreenInit;
import ru.torteza.gui2.screen.input.InputComponent;
import ru.torteza.gui2.screen.listener.ng.CommonActionNotifier;
import ru.torteza.input.model.field.Field;
import ru.torteza.input.model.field.FieldType;
import ru.torteza.input.model.field.IdentityField;
import ru.torteza.input.model.field.InitException;
import ru.torteza.input.model.field.numeric.NumericField;
import ru.torteza.input.model.field.selector.SelectorField;
import ru.torteza.input.model.field.text.TextField;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.input.model.screen.description.UniScreenDescription;
import ru.torteza.service.comission.Commission;
import ru.torteza.skin.smoke.content.header.CheckBoxInput;
import ru.torteza.skin.smoke.content.header.NumericInput;
import ru.torteza.skin.smoke.content.header.TextInput;
import ru.torteza.skin.smoke.locale.MessageBundles;
import ru.torteza.skin.smoke.utils.BannerPlacer;
import ru.torteza.skin.smoke.utils.MenuCommissionUtils;
import ru.torteza.skin.smoke.utils.TextFormatter;
import ru.torteza.skin.smoke.utils.WidgetLocalizer;

public final class UniversalCheckBoxScreen extends UniversalScreen {
	
	/**
	 * A null key falls back to "UniversalScreenCheckBox" before reaching the parent constructor,
	 * so the parent's screen-specific keyboard folder lookup searches for that name too.
	 */
	public UniversalCheckBoxScreen(String nScreenKey) throws Exception {
		super(nScreenKey != null ? nScreenKey : "UniversalScreenCheckBox");
	}

	@Override
	public final void init(ScreenDescription sd, ScreenInit si) throws InitException {
		// `initBase` runs the grandparent's `init` and only reports its exceptions through
		// `ProblemNotifier`, so a failing base setup does not stop the rest of this method.
		super.initBase(sd, si);
		validateDescription(sd);
		try {

			BannerPlacer.placeBanner(imagePanel, si.getService(),
					menuRedirectListener, true, "UNIVERSAL", "TOP");
			setupNavigation();

			layoutPanels(sd);

			if (contentPanel != null) {
				contentPanel.recreateLayout();
			}

			// The cash commission is computed against the value stored under "keeper-sum" in the
			// screen data, and only its percent value is shown.
			Commission commission = MenuCommissionUtils.getCashCommission(si, si
					.getData().get("keeper-sum"));

			// If `formatAmount` returns "2.5", the label becomes its localized text, a space, then
			// "2.5%".
			if (comissionLabel != null)
				comissionLabel
						.setProperty(
								"text",
								WidgetLocalizer
										.getLocalizedText(comissionLabel)
										+ " "
										+ CommissionRender
												.formatAmount(commission
														.getPercentValue())
										+ "%");

			if (minSumLabel != null)
				minSumLabel.setProperty("text",
						WidgetLocalizer.getLocalizedText(minSumLabel) + " "
								+ TextFormatter.formatSum(si.getService()
										.getMinSum()));

			String focusedField = null;
			if (sd instanceof UniScreenDescription) {
				UniScreenDescription usd = (UniScreenDescription) sd;
				focusedField = usd.getFocusedField();
			}

			// The container stays hidden while the panels are rebuilt and is shown again only
			// after focus and listeners are set up.
			panel.setVisible(false);

			MessageBundles.setLocale(si.getLocale());
			resourceKeyboard.setLocale(si.getLocale());

			List<IdentityField> initFields = MenuCommissionUtils
					.getInitFields(sd, si);
			InputComponent focusedComp = null;

			int index = 0;
			for (Widget widget : panelWidgets) {

				// Widgets and fields are paired by position: with four widgets and three fields,
				// the fourth widget is hidden, and any fields beyond the widget count get no
				// panel.
				if (index < initFields.size()) {
					Field initField = initFields.get(index);

					InputComponent component = null;

					if (initField.getType() == FieldType.Letter) {
						final TextField field = (TextField) initField;
						currentPanel = new TextInput((Panel) widget, field,
								si.getData().get(initField.getId()),
								new InputListener());
						setPanelTitle(field.getTitle(), currentPanel);
						currentPanel.setInfoButtonVisible(false);
						currentPanel.setHelpText(MenuCommissionUtils
								.getHelpText(field.getHelp(), si));
						inputPanels.add(currentPanel);
						component = currentPanel.getInputComponent();
					} else if (initField.getType() == FieldType.Numeric) {
						final NumericField nf = (NumericField) initField;
						currentPanel = new NumericInput((Panel) widget, nf, si
								.getData().get(initField.getId()),
								new InputListener());
						setPanelTitle(nf.getTitle(), currentPanel);
						currentPanel.setInfoButtonVisible(false);
						currentPanel.setHelpText(MenuCommissionUtils
								.getHelpText(nf.getHelp(), si));
						inputPanels.add(currentPanel);
						component = currentPanel.getInputComponent();
					} else if (initField.getType() == FieldType.Selector) {
						final SelectorField field = (SelectorField) initField;
						// Selector fields get `CheckBoxInput` here. Field types other than Letter,
						// Numeric and Selector leave the widget visible but without a component.
						currentPanel = new CheckBoxInput((Panel) widget, field,
								si.getData().get(initField.getId()),
								new InputListener());
						setPanelTitle(field.getTitle(), currentPanel);
						currentPanel.setInfoButtonVisible(false);
						currentPanel.setHelpText(MenuCommissionUtils
								.getHelpText(field.getHelp(), si));
						inputPanels.add(currentPanel);
						component = currentPanel.getInputComponent();
					}

					// `focusComponent` reads `inputPanels` by the same index as `inputComponents`,
					// so the two lists must grow together.
					if (component != null)
						inputComponents.add(component);

					// A missing focus id never matches, and if several fields share the id, the
					// last one wins. If the matched field produced no component, focus falls back
					// to the first component.
					if (initField.getId().equals(focusedField)) {
						focusedComp = component;
					}
				} else {

					widget.getWidget().setVisible(false);
				}

				index++;
			}

			if (!inputComponents.isEmpty()) {
				if (focusedComp != null) {
					focusedComp.getFocus();
					focusComponent(focusedComp);
				} else {
					inputComponents.get(0).getFocus();
					focusComponent(inputComponents.get(0));
				}
				// This runs once with the initial values, so the next button's enabled state
				// reflects the prefilled data.
				onInputChanged();
			}
			rotateKeyboard.setComponents(inputComponents);

			actionNotifier.init();
			((CommonActionNotifier) actionNotifier)
					.setComponents(inputComponents);

			panel.setVisible(true);
		} catch (Exception ex) {
			throw new InitException(ex);
		}
	}

}
