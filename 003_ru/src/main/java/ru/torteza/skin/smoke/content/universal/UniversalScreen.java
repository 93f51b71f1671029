/*
 * Builds a data-entry screen from a screen description: each field is shown in a generated panel
 * as a text, numeric, selector or auto-complete input. The constructor wires two keyboards to one
 * shared `RotateKeyboardListener` and picks the next button. `layoutPanels` collects the panel
 * widgets, and `init` pairs them with fields by position, focuses one input and registers the
 * inputs with the keyboard listener and action notifier. `InputListener` routes selection and
 * change events back into `focusComponent` and `onInputChanged`. That last method enables the next
 * button only while every input is valid.
 */
package ru.torteza.skin.smoke.content.universal;

import java.awt.Component;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.syvovio.gui.Widget;
import org.syvovio.gui.widgets.Button;
import org.syvovio.gui.widgets.Label;
import org.syvovio.gui.widgets.Panel;

import ru.torteza.app.CommissionRender;
import ru.torteza.app.ProblemNotifier;
import ru.torteza.gui2.keyboard.KeyboardListener;
import ru.torteza.gui2.keyboard.letter.RotateKeyboardListener;
import ru.torteza.gui2.keyboard.loader.FileSetLoader;
import ru.torteza.gui2.screen.CommonScreen;
import ru.torteza.gui2.screen.ScreenInit;
import ru.torteza.gui2.screen.ScreenListener;
import ru.torteza.gui2.screen.input.InputComponent;
import ru.torteza.gui2.screen.listener.SimpleRedirectListener;
import ru.torteza.gui2.screen.listener.ng.ActionNotifier;
import ru.torteza.gui2.screen.listener.ng.ButtonActionListener;
import ru.torteza.gui2.screen.listener.ng.CommonActionNotifier;
import ru.torteza.gui2.screen.textfield.InputFieldModel;
import ru.torteza.input.model.field.Field;
import ru.torteza.input.model.field.FieldType;
import ru.torteza.input.model.field.IdentityField;
import ru.torteza.input.model.field.InitException;
import ru.torteza.input.model.field.autocomplete.AutoCompleteField;
import ru.torteza.input.model.field.numeric.NumericField;
import ru.torteza.input.model.field.selector.SelectorField;
import ru.torteza.input.model.field.text.Keyboard;
import ru.torteza.input.model.field.text.KeyboardType;
import ru.torteza.input.model.field.text.TextField;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.input.model.screen.description.UniScreenDescription;
import ru.torteza.service.comission.Commission;
import ru.torteza.skin.smoke.content.header.AbstractInput;
import ru.torteza.skin.smoke.content.header.AutoCompleteFieldWidget;
import ru.torteza.skin.smoke.content.header.NumericInput;
import ru.torteza.skin.smoke.content.header.SelectorInput;
import ru.torteza.skin.smoke.content.header.TextInput;
import ru.torteza.skin.smoke.content.keyboard.DigitalKeyboard;
import ru.torteza.skin.smoke.content.keyboard.LetterKeyboard;
import ru.torteza.skin.smoke.locale.MessageBundles;
import ru.torteza.skin.smoke.utils.BannerPlacer;
import ru.torteza.skin.smoke.utils.MenuCommissionUtils;
import ru.torteza.skin.smoke.utils.SkinUiUtils;
import ru.torteza.skin.smoke.utils.TextFormatter;
import ru.torteza.skin.smoke.utils.WidgetLocalizer;
import ru.torteza.system.util.PathUtils;

public class UniversalScreen extends BaseScreen implements CommonScreen {

	/**
	 * This keyboard drives the digital layout; both keyboards report key presses to
	 * `rotateKeyboard`.
	 */
	protected DigitalKeyboard letterKeyboard;
	protected LetterKeyboard resourceKeyboard;

	private JLabel helpLabel;

	protected Label comissionLabel;
	protected Label minSumLabel;

	private SimpleRedirectListener redirectListener;
	private InputFieldModel inputModel;

	/**
	 * Holds the panel most recently built in `init`; the full set lives in `inputPanels`.
	 */
	protected AbstractInput currentPanel;

	/**
	 * Holds the direct Swing children of the generated panel, refreshed on each `layoutPanels`
	 * run.
	 */
	private List<Component> panelComponents;
	/**
	 * Indices match `inputPanels`: element i of both lists belongs to the same field.
	 */
	protected List<InputComponent> inputComponents;
	protected List<Widget> panelWidgets;
	protected List<AbstractInput> inputPanels;

	protected RotateKeyboardListener rotateKeyboard;

	/**
	 * A null key becomes "UniversalScreen" for the base screen but skips the screen-specific
	 * keyboard lookup below.
	 */
	public UniversalScreen(String nScreenKey) throws Exception {
		super(nScreenKey != null ? nScreenKey : "UniversalScreen", false);

		rotateKeyboard = new RotateKeyboardListener();

		if (actionNotifier == null) {
			actionNotifier = new CommonActionNotifier();
		}

		inputPanels = new ArrayList<AbstractInput>();
		inputComponents = new ArrayList<InputComponent>();
		panelWidgets = new ArrayList<Widget>();

		helpLabel = (JLabel) Widget.findComponentInParent("helpLabel",
				rootPanel);

		letterKeyboard = new DigitalKeyboard(rootPanel);
		letterKeyboard.addKeyboardListener(rotateKeyboard);

		// The keyboard set path is relative to the keyboards root: key "Foo" with an existing,
		// readable folder `resources/keyboards/smoke/Foo` gives "smoke/Foo", and otherwise the
		// plain "smoke/" set is used.
		String keyPath = "smoke/";

		// A screen-specific keyboard set is used only when its folder exists and is readable
		File keyFile;
		if (nScreenKey != null
				&& (keyFile = new File(PathUtils.getAppHome(),
						"/resources/keyboards/smoke/" + nScreenKey)).exists()
				&& keyFile.canRead())
			keyPath += nScreenKey;

		resourceKeyboard = new LetterKeyboard(rootPanel,
				new FileSetLoader(new File(PathUtils.getAppHome(),
						"/resources/keyboards/"), keyPath));

		resourceKeyboard.addKeyboardListener(rotateKeyboard);

		redirectListener = new SimpleRedirectListener();

		// An optional "nextButton" inside the content panel takes priority over the navigation
		// bar's next button, and the navigation copy is then hidden so only one is shown.
		if (contentPanel != null) {
			if (headerButton == null)
				headerButton = Button.findOptionComponentInParent(
						"nextButton", contentPanel);

			comissionLabel = Label.findOptionWidgetInParent(
					"comissionLabel", contentPanel);

			minSumLabel = Label.findOptionWidgetInParent("minSumLabel",
					contentPanel);
		}
		if (headerButton != null) {
			navigation.setNextVisible(false);
		} else
			headerButton = navigation.getNextButton();

		if (headerButton != null) {
			headerButton.setVisible(true);
			// Pressing the chosen button sends the "Next" action through `actionNotifier`.
			headerButton.addActionListener(new ButtonActionListener("Next",
					actionNotifier));
		}
		panel.setVisible(true);
	}

	/**
	 * Resizes the generated panel to one slot per field, then keeps only those children that are
	 * `Panel` widgets whose Swing component is actually a direct child of the content `JPanel`.
	 * The three lists are cleared only when children exist, so a repeated `init` does not append
	 * onto stale entries. Errors are reported, not thrown.
	 */
	protected final void layoutPanels(ScreenDescription sd) {
		try {
			if (generatedPanel != null) {

				generatedPanel.updateLayout(sd.getSequence().getFields()
						.size(), true);

				if (generatedPanel.getChildCount() > 0) {
					panelWidgets.clear();
					inputComponents.clear();
					inputPanels.clear();

					JPanel contentJPanel = (JPanel) generatedPanel.getWidget();
					panelComponents = Arrays.asList(contentJPanel
							.getComponents());
					for (int i = 0; i < generatedPanel.getChildCount(); i++) {
						if (generatedPanel.getChild(i) instanceof Panel
								&& panelComponents.contains(generatedPanel
										.getChild(i).getWidget()))
							panelWidgets.add(generatedPanel.getChild(i));
					}
				}
			}
		} catch (Exception ex) {
			ProblemNotifier.notifyError(ex);
		}
	}

	/**
	 * Each input panel gets its own instance, but all of them share the screen's keyboards and
	 * lists.
	 */
	public final class InputListener extends BaseScreen.InputChangeListener
	{

		protected InputListener() {
		}

		@Override
		public final void onSelect(InputComponent component,
				InputFieldModel model, Keyboard keyboard) {
			rotateKeyboard.setActiveComponent(component);
			focusComponent(component);
			rotateKeyboard.setModel(model);
			if (keyboard != null) {
				letterKeyboard.init(keyboard);
				// Letter keys are turned off for digital keyboards, so only the digital layout
				// accepts input for numeric fields.
				resourceKeyboard.setKeysEnabled(keyboard.getType() != KeyboardType.Digital);
				resourceKeyboard.init(keyboard);
			}

		}

		@Override
		public final void onChange() {
			onInputChanged();
		}

	}



	/**
	 * Before the title widget is laid out its width is 0, so the preferred width is used for
	 * wrapping: a size width of 0 with a preferred width of 300 wraps the title at 300.
	 */
	protected static void setPanelTitle(String title, AbstractInput inputPanel) {

		if (inputPanel.getTitleWidget() != null) {
			int width = inputPanel.getTitleWidget().getSize().width > 0 ? inputPanel
					.getTitleWidget().getSize().width
					: inputPanel.getTitleWidget().getPreferredSize().width;
			SkinUiUtils.setWrappedLabelText(inputPanel.getTitleWidget(), title,
					width, inputPanel.getTitleWidget().getFont());
		}
	}

	@Override
	public void init(ScreenDescription sd, ScreenInit si) throws InitException {
		// Unlike `initBase`, this path lets base setup exceptions propagate to the caller.
		super.init(sd, si);
		validateDescription(sd);
		try {

			BannerPlacer.placeBanner(imagePanel, si.getService(),
					menuRedirectListener, true, "UNIVERSAL", "TOP");
			setupNavigation();

			layoutPanels(sd);

			if (contentPanel != null) {
				contentPanel.recreateLayout();
			}

			Commission commission = MenuCommissionUtils.getCashCommission(si, si
					.getData().get("keeper-sum"));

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

			// The container is hidden while widgets are rebuilt, to avoid showing a half-filled
			// form.
			panel.setVisible(false);

			MessageBundles.setLocale(si.getLocale());
			resourceKeyboard.setLocale(si.getLocale());

			List<IdentityField> initFields = MenuCommissionUtils
					.getInitFields(sd, si);
			InputComponent focusedComp = null;

			int index = 0;
			for (Widget widget : panelWidgets) {

				// Widgets beyond the number of fields are hidden; fields beyond the number of
				// widgets get no panel.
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
						currentPanel = new SelectorInput((Panel) widget, field,
								si.getData().get(initField.getId()),
								new InputListener());
						setPanelTitle(field.getTitle(), currentPanel);
						currentPanel.setInfoButtonVisible(false);
						currentPanel.setHelpText(MenuCommissionUtils
								.getHelpText(field.getHelp(), si));
						inputPanels.add(currentPanel);
						component = currentPanel.getInputComponent();
					} else if (initField.getType() == FieldType.AutoComplete) {
						// Auto-complete panels keep their own info button and help text; only the
						// title is set here.
						final AutoCompleteField acf = (AutoCompleteField) initField;
						currentPanel = new AutoCompleteFieldWidget((Panel) widget, acf,
								si.getData().get(initField.getId()),
								new InputListener());
						setPanelTitle(acf.getTitle(), currentPanel);
						inputPanels.add(currentPanel);
						component = currentPanel.getInputComponent();
					}

					if (component != null)
						inputComponents.add(component);

					// A null focus id matches no field, and for duplicate ids the last match wins.
					if (initField.getId().equals(focusedField)) {
						focusedComp = component;
					}
				} else {

					widget.getWidget().setVisible(false);
				}

				index++;
			}

			// Without a matching focus target the first input gets focus. With no inputs at all,
			// neither focus nor validation runs, so the button keeps its previous state.
			if (!inputComponents.isEmpty()) {
				if (focusedComp != null) {
					focusedComp.getFocus();
					focusComponent(focusedComp);
				} else {
					inputComponents.get(0).getFocus();
					focusComponent(inputComponents.get(0));
				}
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

	/**
	 * Lets subclasses run the grandparent setup while skipping this class's `init`; failures are
	 * only reported.
	 */
	protected final void initBase(ScreenDescription sd, ScreenInit si) {
		try {
			super.init(sd, si);
		} catch (Exception ex) {
			ProblemNotifier.notifyError(ex);
		}
	}

	@Override
	public void setListener(ScreenListener listener) {
		((CommonActionNotifier) actionNotifier).setListener(listener);
		redirectListener.setListener(listener);
	}

	@Override
	public KeyboardListener getKeyboardListener() {
		return rotateKeyboard;
	}

	@Override
	public ActionNotifier getActionNotifier() {
		return actionNotifier;
	}

	/**
	 * Validity is the AND of all inputs, starting from true: with three inputs where the second is
	 * invalid, the button is disabled, and with no inputs it is enabled.
	 */
	@Override
	protected final void onInputChanged() {

		boolean res = true;
		for (InputComponent component : inputComponents) {
			res &= component.isValid();
		}
		if (headerButton != null) {
			headerButton.setEnabled(res);
		}
	}
		
	/**
	 * Walks components and panels in parallel by index. Every component except the target gets
	 * `onLostFocus`, and panels with an input panel get focus highlighting. Only the target's help
	 * text is copied into `helpLabel`. Comparison is by identity, so a component not in the list
	 * highlights nothing.
	 */
	protected final void focusComponent(InputComponent component) {

		int index = 0;
		for (InputComponent current : inputComponents) {
			InputComponent c;
			if ((c = current) != component)
				c.onLostFocus();

			AbstractInput ip;
			if ((ip = inputPanels.get(index)).getInputPanel() != null) {
				boolean isFocused = c == component;

				if (ip.getViewLabel() != null)
					ip.getViewLabel().setFocused(isFocused);
				ip.getInputPanel().setFocused(isFocused);

				if (isFocused) {
					helpLabel.setText(ip.getHelpText());
				}
			}
			index++;
		}

	}

}
