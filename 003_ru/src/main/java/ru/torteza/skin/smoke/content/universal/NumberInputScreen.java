/*
 * Shows a single numeric or letter field from a screen description and collects its value with an
 * on-screen digital keyboard. It also shows the commission and minimum-sum labels and help text
 * for the service. The constructors find the layout widgets and choose which next button to use.
 * `init` must run afterwards. It validates the description, takes the first initialised field and
 * builds an input panel for it. The keyboard listener and the action notifier then share that
 * panel's model, and value requests from the model are relayed to the current screen listener.
 */
package ru.torteza.skin.smoke.content.universal;

import java.text.MessageFormat;

import javax.swing.JLabel;

import org.syvovio.gui.Widget;
import org.syvovio.gui.widgets.Label;
import org.syvovio.gui.widgets.Panel;

import ru.torteza.app.ProblemNotifier;
import ru.torteza.cash.Sum;
import ru.torteza.gui.components.button.ClickButton;
import ru.torteza.gui.utils.FieldUtil;
import ru.torteza.gui.utils.ScreenUtil;
import ru.torteza.gui2.keyboard.KeyboardListener;
import ru.torteza.gui2.keyboard.listener.SimpleKeyboardListener;
import ru.torteza.gui2.screen.ScreenAdapter;
import ru.torteza.gui2.screen.ScreenInit;
import ru.torteza.gui2.screen.ScreenListener;
import ru.torteza.gui2.screen.listener.ng.ButtonActionListener;
import ru.torteza.gui2.screen.listener.ng.NumericActionNotifier;
import ru.torteza.gui2.screen.textfield.InputFieldModel;
import ru.torteza.gui2.screen.textfield.RequestFieldListener;
import ru.torteza.gui2.screen.textfield.ValidateUpdaterListener;
import ru.torteza.input.model.StoreHelper;
import ru.torteza.input.model.field.FieldType;
import ru.torteza.input.model.field.IdentityField;
import ru.torteza.input.model.field.InitException;
import ru.torteza.input.model.field.InputField;
import ru.torteza.input.model.field.numeric.NumericField;
import ru.torteza.input.model.field.text.TextField;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.service.comission.Commission;
import ru.torteza.skin.smoke.content.header.AbstractInput;
import ru.torteza.skin.smoke.content.header.NumericInput;
import ru.torteza.skin.smoke.content.header.TextInput;
import ru.torteza.skin.smoke.content.keyboard.DigitalKeyboard;
import ru.torteza.skin.smoke.locale.MessageBundles;
import ru.torteza.skin.smoke.utils.BannerPlacer;
import ru.torteza.skin.smoke.utils.MenuCommissionUtils;
import ru.torteza.skin.smoke.utils.SkinUiUtils;
import ru.torteza.skin.smoke.utils.TextFormatter;
import ru.torteza.skin.smoke.utils.WidgetLocalizer;

public class NumberInputScreen extends BaseScreen {
    
    protected InputFieldModel inputModel;
    protected ScreenListener screenListener;
    protected SimpleKeyboardListener keyboardListener;
    protected JLabel helpLabel;
    protected DigitalKeyboard keyboardBinding;
    protected AbstractInput inputPanel;
    private Label commissionLabel;
    private Label minSumLabel;
    private Panel commissionPanel;
    
    /**
     * Forwards a field's value request to whatever screen listener is set when the request
     * arrives. The listener is read at call time, so a listener set after `init` still receives
     * requests, and requests are dropped while none is set.
     */
    public final class RequestRelay extends ScreenAdapter {
        protected RequestRelay() {
        }

        @Override
		public final void onRequest(final String value) {
            if (screenListener != null) {
                screenListener.onRequest(value);
            }
        }
    }

    public NumberInputScreen() throws Exception {
        this("NumberCommonScreen", Boolean.FALSE);
    }
    
    /**
     * Prefers a next button found in the layout over the navigation bar's own one. Only one of the
     * two is shown, and the chosen button's listener is replaced so that it sends "Next" to the
     * action notifier.
     */
    public NumberInputScreen(final String layoutName) throws Exception {
        super(layoutName);
        if (headerButton == null) {
            headerButton = (ClickButton) Widget.findComponentInParent("nextButton", contentPanel);
        }
        this.helpLabel = (JLabel) Widget.findOptionComponentInParent("helpLabel", contentPanel); 
        // Without a next button in the layout, the navigation bar's one is used
        if (headerButton == null) {
            headerButton = navigation.getNextButton();
            navigation.setNextVisible(true);
        } else {
            navigation.setNextVisible(false);
        }
        if (headerButton != null) {
            SkinUiUtils.replaceActionListener(headerButton, new ButtonActionListener("Next", actionNotifier));
        }
        panel.setVisible(true);
    }
    
    /**
     * `custom` is unboxed, so a null value fails here. With false, the layout is always
     * "NumberCommonScreen", whatever `layoutName` is. This constructor creates the numeric action
     * notifier and keyboard that `init` and `setListener` cast and use. The commission and
     * minimum-sum widgets are looked up here, so `showCommission` and `showMinSum` depend on them
     * being in the layout.
     */
    public NumberInputScreen(final String layoutName, final Boolean custom) throws Exception {
        this(custom ? layoutName : "NumberCommonScreen");
        actionNotifier = new NumericActionNotifier();
        navigation.setExitActionListener(new ButtonActionListener("Exit", actionNotifier), true);
        navigation.setBackActionListener(new ButtonActionListener("Prev", actionNotifier), true);
        keyboardListener = new SimpleKeyboardListener();
        keyboardBinding = new DigitalKeyboard(contentPanel);
        keyboardBinding.addKeyboardListener(keyboardListener);
        commissionPanel = (Panel) Widget.findWidgetInParent("comissionPanel", contentPanel);        
        commissionLabel = (Label) Widget.findWidgetInParent("comissionLabel", contentPanel);
        minSumLabel = (Label) Widget.findWidgetInParent("minSumLabel", contentPanel);
        panel.setVisible(true);
    }
    
    /**
     * Runs only the base screen's init and the next-button binding, skipping the single-field
     * setup of `init`. Failures are reported through `ProblemNotifier` instead of being thrown, so
     * the caller continues either way.
     */
    protected final void initBase(final ScreenDescription desc, ScreenInit init) {
        try {
            super.init(desc, init);
            bindNextAction();
        } catch (final Exception error) {
            ProblemNotifier.notifyError(error);
        }
        
    }
    
    /**
     * Builds the label text from the localized caption plus a commission string, chosen by which
     * parts are positive. Both a percent and a fixed sum use the "percentfix" message. A percent
     * alone, say 2 with a fixed sum of 0, uses the "percent" message. A fixed sum alone is just
     * the formatted sum. When both are zero, the string stays empty and the label is hidden. Any
     * exception is reported, not thrown.
     */
    private void showCommission(final Commission commission) {
        try {
            if (commission == null) {
                this.commissionLabel.getWidget().setVisible(false);
            } else {
                String comString = WidgetLocalizer.getLocalizedText(this.commissionLabel);
                String comValueString = "";
                if (commission.getFixedValue().getSum() > 0 && commission.getPercentValue() > 0) {
            		comValueString = MessageFormat.format(
            			MessageBundles.getMessage("Screen.std.comission.screen.step.percentfix"),
                        commission.getPercentValue(),
                        TextFormatter.formatSum(commission.getFixedValue()));
            	} else if (commission.getPercentValue() > 0) {
            		comValueString = MessageFormat.format(
            			MessageBundles.getMessage("Screen.std.comission.screen.step.percent"),
                        commission.getPercentValue());
            	} else if (commission.getFixedValue().getSum() > 0) {
            		comValueString = TextFormatter.formatSum(commission.getFixedValue());
            	}
                // With nothing to show, the text is cleared as well as hidden, so an earlier
                // commission does not stay in the label.
                if(comValueString.isEmpty())
                {
                    this.commissionLabel.setProperty("text", "");
                    this.commissionLabel.getWidget().setVisible(false);
                }
                else
                {
                    this.commissionLabel.setProperty("text", comString + " " + comValueString);
                    this.commissionLabel.getWidget().setVisible(true);
                }
                

                // Re-wraps the label text to its preferred width, or to its current width when
                // there is no positive preferred width.
                JLabel labelWidget = (JLabel) commissionLabel.getWidget();
                String value = labelWidget.getText();
                int width = labelWidget.getPreferredSize() != null && labelWidget.getPreferredSize().width > 0 ? labelWidget.getPreferredSize().width :
                labelWidget.getSize().width;                
     
            	SkinUiUtils.setWrappedLabelText(labelWidget, value, width,null);

                this.commissionLabel.getWidget().revalidate();
            }
        } catch (final Exception error) {
            ProblemNotifier.notifyError(error);
        }
    }
    
    /**
     * Appends the formatted sum to the label's localized caption, then wraps it the same way as
     * the commission label. A null sum hides the label.
     */
    protected final void showMinSum(final Sum sum) {
        try {
            if (sum == null) {
                this.minSumLabel.getWidget().setVisible(false);
            } else {
                String value = WidgetLocalizer.getLocalizedText(this.minSumLabel);
                this.minSumLabel.setProperty("text", value + " " + TextFormatter.formatSum(sum));

                JLabel labelWidget = (JLabel) minSumLabel.getWidget();
                value = labelWidget.getText();
                int width = labelWidget.getPreferredSize() != null && labelWidget.getPreferredSize().width > 0 ? labelWidget.getPreferredSize().width :
                labelWidget.getSize().width;                
     
            	SkinUiUtils.setWrappedLabelText(labelWidget, value, width, null);

                this.minSumLabel.getWidget().revalidate();
            }
        } catch (final Exception error) {
            ProblemNotifier.notifyError(error);
        }
    }
    
    /**
     * Only the first initialised field is used, and it must be numeric or letter, otherwise an
     * `InitException` is thrown. Errors from fetching the field propagate as they are, while any
     * error inside the try block is wrapped in `InitException`.
     */
    @Override
    public void init(final ScreenDescription desc, final ScreenInit init) throws InitException {
        super.init(desc, init);
        validateDescription(desc);
        IdentityField field = desc.getSequence().initFields(ScreenUtil.toModel(init.getData())).get(0);

        if (field.getType() != FieldType.Numeric && field.getType() != FieldType.Letter) {
            throw new InitException("Field has wrong type");
        }
        try {
            BannerPlacer.placeBanner(imagePanel, init.getService(), menuRedirectListener, true, "NUMERIC", "TOP");
            bindNextAction();

            // The panel stays hidden while widgets and listeners are rebuilt and is shown again
            // only at the end of a successful init.
            panel.setVisible(false);
            
            // The commission is computed from the "keeper-sum" entry of the init data.
            final Commission commission = MenuCommissionUtils.getCashCommission(init, init.getData().get("keeper-sum"));
            showCommission(commission);
            this.showMinSum(init.getService().getMinSum());
            this.commissionPanel.getWidget().revalidate();
            NumericField nf;
            TextField tf;
            InputField INPUT_FIELD;
            String help;
            // Both branches follow the same steps for their field type. Each creates the input
            // panel and takes its model, relays value requests to the screen listener, and sets
            // the title. Each also lets the model update the next button through the field's
            // validator and builds the help text.
            if (field.getType() == FieldType.Numeric) {
                nf = (NumericField) field;
                INPUT_FIELD = nf;
                inputPanel = new NumericInput(contentPanel, nf, init.getData().get(field.getId()), new InputChangeListener());
                inputModel = ((NumericInput) inputPanel).getPanelWidget();
                inputModel.addListener(new RequestFieldListener(new RequestRelay()));
                inputPanel.setTitle(nf.getTitle());
                if (headerButton != null) {
                    inputModel.addListener(new ValidateUpdaterListener(headerButton, nf.getValidator()));
                }
                help = buildHelpText(nf.getHelp(), init);
            } else {
                tf = (TextField) field;
                INPUT_FIELD = tf;
                inputPanel = new TextInput(contentPanel, (TextField) field, init.getData().get(field.getId()), new InputChangeListener());
                inputModel = ((TextInput) inputPanel).getPanelWidget();
                inputModel.addListener(new RequestFieldListener(new RequestRelay()));
                inputPanel.setTitle(tf.getTitle());
                if (headerButton != null) {
                    inputModel.addListener(new ValidateUpdaterListener(headerButton, tf.getValidator()));
                }
                help = buildHelpText(tf.getHelp(), init);
            }
            if (helpLabel != null) {
                helpLabel.setText(help);
            }
            inputPanel.setInfoButtonVisible(false);
            if (headerButton != null) {
                // Sets the next button's starting state from whether the prefilled value is
                // already valid.
                headerButton.setEnabled(inputPanel.getInputComponent().isValid());
            }
            // The keyboard listener and the notifier are pointed at the same model, so keyboard
            // input and the Next/Prev/Exit actions act on one value. The keyboard layout is taken
            // from the field's keyboard description.
            keyboardListener.setModel(inputModel);
            actionNotifier.init();
            ((NumericActionNotifier) actionNotifier).setField(INPUT_FIELD);
            ((NumericActionNotifier) actionNotifier).setModel(inputModel);
            keyboardBinding.init(INPUT_FIELD.getKeyboard());
            
            
            panel.setVisible(true);
        } catch (final Exception error) {
            throw new InitException(error);
        }
    }
    
    /**
     * Keeps the listener for `RequestRelay` and passes it to the notifier. The cast relies on the
     * notifier created by the two-argument constructor.
     */
    @Override
    public void setListener(final ScreenListener value) {
        this.screenListener = value;
        ((NumericActionNotifier) actionNotifier).setListener(value);
    }

    @Override
    public KeyboardListener getKeyboardListener() {
        return keyboardListener;
    }

    /**
     * Normalizes the HTML, then fills the template from the init data and passes the result
     * through `FieldUtil.getHelp`. It then puts the formatted service minimum and maximum in place
     * of their placeholders, so "from $min_sum_purchase" becomes "from " followed by the formatted
     * minimum.
     */
    protected static String buildHelpText(String src, ScreenInit init) {
    	src = TextFormatter.normalizeHtml(src);
        src = FieldUtil.getHelp(StoreHelper.processHelpTemplate(src, init.getData()));
        src = src.replace("$min_sum_purchase", TextFormatter.formatSum(init.getService().getMinSum()));
        src = src.replace("$max_sum_purchase", TextFormatter.formatSum(init.getService().getMaxSum()));
        return src;
    }
    
}
