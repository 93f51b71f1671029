/*
 * Shows several numeric and letter fields at once, one per generated child panel, with one shared
 * keyboard that follows whichever field has focus. `init` runs only the base setup from the
 * parent. It then pairs the laid-out child panels with the initialised fields in order and builds
 * a text or numeric input with its own model for each one. `inputPanels` and `inputComponents` are
 * filled in step as parallel lists. `focusComponent` walks them by index to move focus and help
 * text, and `onInputChanged` enables the next button only when every component is valid.
 */
package ru.torteza.skin.smoke.content.universal;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JPanel;

import org.syvovio.gui.Widget;
import org.syvovio.gui.widgets.Panel;

import ru.torteza.gui2.keyboard.letter.RotateKeyboardListener;
import ru.torteza.gui2.screen.ScreenInit;
import ru.torteza.gui2.screen.ScreenListener;
import ru.torteza.gui2.screen.input.InputComponent;
import ru.torteza.gui2.screen.listener.ng.ButtonActionListener;
import ru.torteza.gui2.screen.listener.ng.CommonActionNotifier;
import ru.torteza.gui2.screen.textfield.InputFieldModel;
import ru.torteza.gui2.screen.textfield.NumericFieldModel;
import ru.torteza.gui2.screen.textfield.TextFieldModel;
import ru.torteza.gui2.screen.textfield.ValidateUpdaterListener;
import ru.torteza.gui2.screen.textfield.ViewUpdaterListener;
import ru.torteza.input.model.field.Field;
import ru.torteza.input.model.field.FieldType;
import ru.torteza.input.model.field.IdentityField;
import ru.torteza.input.model.field.InitException;
import ru.torteza.input.model.field.numeric.NumericField;
import ru.torteza.input.model.field.text.Keyboard;
import ru.torteza.input.model.field.text.TextField;
import ru.torteza.input.model.field.text.VoidFormatter;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.input.model.screen.description.UniScreenDescription;
import ru.torteza.skin.smoke.content.header.AbstractInput;
import ru.torteza.skin.smoke.content.header.NumericInput;
import ru.torteza.skin.smoke.content.header.TextInput;
import ru.torteza.skin.smoke.content.keyboard.DigitalKeyboard;
import ru.torteza.skin.smoke.locale.MessageBundles;
import ru.torteza.skin.smoke.utils.BannerPlacer;
import ru.torteza.skin.smoke.utils.MenuCommissionUtils;
import ru.torteza.skin.smoke.utils.SkinUiUtils;
import ru.torteza.skin.smoke.utils.TextFormatter;

public final class RotatingNumbersScreen extends NumberInputScreen {
    
    private List<Component> contentComponents;
    private List<InputComponent> inputComponents;
    private List<Widget> widgets;
    private List<AbstractInput> inputPanels;
    /**
     * Kept from `init` so that `focusComponent` can fill the min/max sum placeholders in help text
     * later.
     */
    private ScreenInit screenInit4;
    private RotateKeyboardListener rotateKeyboard;
    
    /**
     * Reacts to a field being selected by making it the active component of the rotating keyboard.
     * It also highlights that field alone, gives the keyboard the field's model and switches the
     * digital keyboard to the field's layout.
     */
    public final class FocusSelectionListener extends InputChangeListener {
        protected FocusSelectionListener() {
        }

        @Override
        public final void onSelect(final InputComponent component, final InputFieldModel model, Keyboard kb) {
            rotateKeyboard.setActiveComponent(component);
            focusComponent(component);
            rotateKeyboard.setModel(model);
            if (keyboardBinding != null) {
                keyboardBinding.init(kb);
            }
            
        }
        
        @Override
        public final void onChange() {
            onInputChanged();
        }
        
    }
    
    /**
     * The one-argument parent constructor creates no action notifier or keyboard, so the notifier
     * here is whatever the base screen provides, and the keyboard is created on the root panel.
     * Here the next, exit and back buttons are rebound to that notifier.
     */
    public RotatingNumbersScreen() throws Exception {
        super("NumbersScreen");
        if (actionNotifier != null) {
            ((CommonActionNotifier) actionNotifier).setComponents(inputComponents);
            if (headerButton != null) {
                SkinUiUtils.replaceActionListener(headerButton, new ButtonActionListener("Next", actionNotifier));
            }
            if (navigation != null) {
                navigation.setExitActionListener(new ButtonActionListener("Exit", actionNotifier), true);
                navigation.setBackActionListener(new ButtonActionListener("Prev", actionNotifier), true);      
            }
        }
        rotateKeyboard = new RotateKeyboardListener();
        keyboardBinding = new DigitalKeyboard(rootPanel);
        keyboardBinding.addKeyboardListener(rotateKeyboard);
        inputPanels = new ArrayList<AbstractInput>();
        inputComponents = new ArrayList<InputComponent>();
        widgets = new ArrayList<Widget>();
    }
    
    /**
     * Calls `initBase` instead of the parent's `init`, so the single-field setup does not run. Any
     * exception after validation is wrapped in `InitException`.
     */
    @Override
    public final void init(final ScreenDescription desc, final ScreenInit init) throws InitException {
        screenInit4 = init;
        super.initBase(desc, init);
        validateDescription(desc);
        try {
            BannerPlacer.placeBanner(imagePanel, init.getService(), menuRedirectListener, true, "NUMERICS", "TOP");
            if (generatedPanel != null) {
                
                // Asks the generated panel for one slot per described field, then keeps only the
                // child panels present among the Swing container's current components.
                generatedPanel.updateLayout(desc.getSequence().getFields().size(), true);
                if (generatedPanel.getChildCount() > 0) {
                    // The lists are cleared before refilling, so running init again does not keep
                    // stale panels or components.
                    widgets.clear();
                    inputComponents.clear();
                    inputPanels.clear();
                    final JPanel contentJPanel = (JPanel) generatedPanel.getWidget();
                    contentComponents = Arrays.asList(contentJPanel.getComponents());
                    // Only child panels that are actually laid out host input fields
                    for (int i = 0; i < generatedPanel.getChildCount(); i++) {
                        if (generatedPanel.getChild(i) instanceof Panel) {
                            if (contentComponents.contains(generatedPanel.getChild(i).getWidget())) {
                                widgets.add(generatedPanel.getChild(i));
                            }
                        }
                    }
                }
            }
            if (contentPanel != null) {
                contentPanel.recreateLayout();
            }
            String focusedField = null;
            if (desc instanceof UniScreenDescription) {
                focusedField = ((UniScreenDescription) desc).getFocusedField();
            }
            panel.setVisible(false);
            MessageBundles.setLocale(init.getLocale());
            final List<IdentityField> fields = MenuCommissionUtils.getInitFields(desc, init);
            int fieldIndex = 0;
            InputComponent focused = null;
            // Widgets past the number of fields are hidden. A widget is filled only when the
            // current field is not marked as existing or its id has a value in the init data, and
            // only a filled widget advances `fieldIndex`.
            for (final Widget widget : widgets) {
                widget.getWidget().setVisible(fieldIndex < fields.size());
                if (fieldIndex < fields.size() && 
                    (!fields.get(fieldIndex).isExist() || init.getData().containsKey(
                        fields.get(fieldIndex).getId()))) {
                    Field f1 = fields.get(fieldIndex);
                    InputComponent inputComponent = null;
                    if (f1.getType() == FieldType.Letter) {
                        final TextField field = (TextField) f1;
                        final TextInput inputPanel = createTextInput((Panel) widget, field, init, f1);
                        
                        
                        inputPanel.setHelpText(MenuCommissionUtils.getHelpText(field.getHelp(), 
                                init));
                        
                        inputPanels.add(inputPanel);
                        inputComponent = inputPanel.getInputComponent();
                    } else if (f1.getType() == FieldType.Numeric) {
                        final NumericField nf = (NumericField) f1;
                        final NumericInput inputPanel = createNumericInput((Panel) widget, nf, init, f1);
                        inputPanel.setHelpText(MenuCommissionUtils.getHelpText(nf.getHelp(), 
                                init));
                        inputPanels.add(inputPanel);
                        inputComponent = inputPanel.getInputComponent();
                    }
                    // Other field types get no component, so the list stays aligned with inputPanels.
                    if (inputComponent != null) {
                        inputComponents.add(inputComponent);
                    }
                    // Remembers the component of the field that the description names as focused.
                    // A null focus name never matches.
                    if (f1.getId().equals(focusedField)) {
                        focused = inputComponent;
                    }
                    fieldIndex++;
                }
            }
            // Focuses the described field, otherwise the first one. Skipped when no field got a
            // component.
            if (!inputComponents.isEmpty()) {
                if (focused != null) {
                    focused.getFocus();
                    focusComponent(focused);
                } else {
                    inputComponents.get(0).getFocus();
                    focusComponent(inputComponents.get(0));
                }
                // Sets the next button's first state from the validity of all fields.
                onInputChanged();
            }
            // The rotating keyboard and the notifier get the same component list, so both walk the
            // fields in one order.
            rotateKeyboard.setComponents(inputComponents);
            actionNotifier.init();
            ((CommonActionNotifier) actionNotifier).setComponents(inputComponents);
            panel.setVisible(true);
        } catch (final Exception error) {
            throw new InitException(error);
        }
    }
    
    /**
     * Builds a text input bound to a new text model and shows the model's value in the panel's
     * view label without formatting. Each call overwrites the inherited `inputModel`, so after
     * `init` it holds the model of the last field built.
     */
    private TextInput createTextInput(Panel widget, TextField field, ScreenInit init, Field f1) throws Exception {
        TextInput inputPanel = new TextInput(widget, field, init.getData().get(f1.getId()), new FocusSelectionListener());
        inputModel = new TextFieldModel(field.getMaxLength(), field.getPrefix(), field.getPostfix(), field.isReadOnly(), field.getFilter());
        inputModel.addListener(new ViewUpdaterListener(inputPanel.getViewLabelWidget(), new VoidFormatter()));
        inputPanel.setTitle(field.getTitle());
        inputPanel.setInfoButtonVisible(false);
        if (headerButton != null) {
            inputModel.addListener(new ValidateUpdaterListener(headerButton, field.getValidator()));
        }
        return inputPanel;
    }
    
    /**
     * Same as `createTextInput`, but with a numeric model sized by the field's unit and decimal
     * counts, and with the extra character from its keyboard.
     */
    private NumericInput createNumericInput(Panel widget, NumericField nf, ScreenInit init, Field f1) throws Exception {
        NumericInput inputPanel = new NumericInput(widget, nf, init.getData().get(f1.getId()), new FocusSelectionListener());
        inputModel = new NumericFieldModel(nf.getUnitCount(), nf.getDecimalCount(), nf.isReadOnly(), nf.getFilter(), nf.getKeyboard().getExtraCharacter());
        inputModel.addListener(new ViewUpdaterListener(inputPanel.getViewLabelWidget(), new VoidFormatter()));
        inputPanel.setTitle(nf.getTitle());
        inputPanel.setInfoButtonVisible(false);
        if (headerButton != null) {
            inputModel.addListener(new ValidateUpdaterListener(headerButton, nf.getValidator()));
        }       
        return inputPanel;
    }

    /**
     * Unlike the parent, the listener is not kept in `screenListener`, and it goes only to the
     * common action notifier.
     */
    @Override
    public final void setListener(final ScreenListener value) {
        ((CommonActionNotifier) actionNotifier).setListener(value);
    }

    /**
     * Walks `inputComponents` and `inputPanels` with one index, which relies on both lists being
     * filled together. Every component other than `comp` loses focus and its panel is
     * un-highlighted. For `comp`, the panel's help text with min/max sums filled in goes to the
     * help label. Help is left unchanged when the text is null or `init` has not run.
     */
    protected final void focusComponent(final InputComponent comp) {
        int i = 0;
        for (final InputComponent cmp : inputComponents) {
            if (cmp != comp) {
                cmp.onLostFocus();
            }
            final AbstractInput panel = inputPanels.get(i); 
            if (panel.getInputPanel() != null) {
                final boolean focus = cmp == comp;
                panel.getInputPanel().setFocused(focus);
                if (focus) {
                    String help = panel.getHelpText();
                    if (help != null && screenInit4 != null) {
                        help = help.replace("$min_sum_purchase", TextFormatter.formatSum(screenInit4.getService().getMinSum()));
                        help = help.replace("$max_sum_purchase", TextFormatter.formatSum(screenInit4.getService().getMaxSum()));
                        if (this.helpLabel != null) {
                            this.helpLabel.setText(help);
                        }
                    }
                }
            }
            i++;
        }
    }
    
    /**
     * ANDs the validity of all components. With three fields and the second invalid, the result is
     * false and the next button is disabled. With no components, the result is true.
     */
    @Override
    protected final void onInputChanged() {
        boolean res = true;
        for (final InputComponent c : inputComponents) {
            res &= c.isValid();
        }
        if (headerButton != null) {
            headerButton.setEnabled(res);
        }
    }
    
}
