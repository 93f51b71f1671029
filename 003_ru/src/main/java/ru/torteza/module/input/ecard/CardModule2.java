/*
 * Runs the input step of a transport-card payment: it shows a wait screen, starts the transport
 * module with a TransportListener, and turns the module's numbered events into screens for
 * presenting the card, confirming its data and choosing an amount. Each screen listener sends the
 * user's choice back to the transport side as "Enter" or "Cancel" through the AnswerListener it
 * was given. Choosing an amount leads to startPayment, which installs the payment and processing
 * modules on the shared environment and hands over to _startPayment. The environment is stored by
 * _start and read by every listener afterwards. The series and systematic card numbers are filled
 * only while the confirmation text is built, so they reach payment only if that screen was built
 * first.
 */
package ru.torteza.module.input.ecard;

import i18n.LocalizedMessages;

import java.awt.EventQueue;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import ru.torteza.app.context.AppContext;
import ru.torteza.application.CommonContentScreen;
import ru.torteza.application.KeyboardAdapter2;
import ru.torteza.application.KeyboardFocusContentScreen;
import ru.torteza.application.transport.TransportHolder;
import ru.torteza.cash.Sum;
import ru.torteza.ecard.AnswerListener;
import ru.torteza.ecard.TPOListener;
import ru.torteza.ecard.TransportModule;
import ru.torteza.ecard.model.AmountParameter;
import ru.torteza.ecard.model.BooleanParameter;
import ru.torteza.ecard.model.CompoundParameter;
import ru.torteza.ecard.model.DateTimeParameter;
import ru.torteza.ecard.model.Detail;
import ru.torteza.ecard.model.Display;
import ru.torteza.ecard.model.NumericParameter;
import ru.torteza.ecard.model.SubParameter;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.screen.popup.wait.WaitScreen;
import ru.torteza.gui.useraction.UserAction;
import ru.torteza.gui2.screen.ActionType;
import ru.torteza.gui2.screen.CommonScreen;
import ru.torteza.gui2.screen.CommonScreenStore;
import ru.torteza.gui2.screen.ScreenAdapter;
import ru.torteza.hdw.dev.keyboard.KeyboardDevice;
import ru.torteza.input.model.Data;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.TransactionSum;
import ru.torteza.input.model.field.FieldSequence;
import ru.torteza.input.model.field.IdentityField;
import ru.torteza.input.model.field.InitException;
import ru.torteza.input.model.field.numeric.NumericField;
import ru.torteza.input.model.field.numeric.Range;
import ru.torteza.input.model.field.selector.SelectorField;
import ru.torteza.input.model.field.selector.SelectorItem;
import ru.torteza.input.model.field.selector.StaticStore;
import ru.torteza.input.model.field.text.Keyboard;
import ru.torteza.input.model.field.text.KeyboardType;
import ru.torteza.input.model.field.text.NumericRangeValidator;
import ru.torteza.input.model.field.text.VoidModificator;
import ru.torteza.input.model.field.text.VoidFormatter;
import ru.torteza.input.model.field.text.VoidFilter;
import ru.torteza.input.model.screen.description.InfoScreenDescription;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.input.model.screen.description.SumScreenDescription;
import ru.torteza.module.Restorable;
import ru.torteza.module.input.AbstractInputModule;
import ru.torteza.module.input.DescriptionException;
import ru.torteza.module.input.Environment;
import ru.torteza.module.input.InputScreenHelper;
import ru.torteza.module.input.ModuleInitException;
import ru.torteza.module.payment.AnswerPaymentModule;
import ru.torteza.module.processing.EcardModule;
import ru.torteza.module.utils.ModuleActionListener;

/**
 * Модуль ввода данных для оплаты услуг с помощью транспортных карт.
 *
 */
public final class CardModule2 extends AbstractInputModule {

    private Environment environment;
    private WaitScreen waitScreen;
    /**
     * Read once when the module is created; it may be null, and _start checks for that before
     * using it.
     */
    private TransportModule transportModule = TransportHolder.getTransport();

    /**
     * Filled by systemConfirmScreenDescription from numeric parameters typed "Series" and
     * "Systematic", and joined with a space by startPayment into the card number sent to payment.
     */
    private String seriesNumber;
    private String systematicNumber;

    public CardModule2(AppContext context) {
        super(context);

        // One wait screen is created per module instance with empty text; _start sets its text
        // before each show.
        this.waitScreen = ComponentFactory.getInstance().createWaitScreen("");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void _start(Environment environment, Restorable page)
            throws DescriptionException, ModuleInitException {

        // Kept in a field because the listener classes below run later, outside this call, and
        // read the locale, menu item and modules from it.
        this.environment = environment;

        waitScreen.setText("Ожидайте, идет выполнение операции");
        context.showWait(waitScreen);

        // Without a transport module the flow cannot continue, so an error dialog is shown
        // instead; its result goes to a ModuleActionListener bound to this module.
        if (transportModule != null) {
            transportModule.start(new TransportListener());
        } else {
            log.info("Transport module is not present, show error");
            String msg = LocalizedMessages.get("Provider.ecard.nocm", environment.getLocale());

            DialogScreen dialog = ComponentFactory.getInstance().createDialog(
                    DialogType.Error,
                    msg,
                    10,
                    DC.cases(8, environment.getLocale()),
                    UserCase.Ok
            );

            dialog.addListener(new ModuleActionListener(this));
            context.showDialog(dialog);
        }
    }

    /**
     * Nothing is restored; each start begins a new exchange with the transport module.
     */
    @Override
    protected void _restore() {
    }

    /**
     * Returns a description whose only setting is the type "sum"; startPayment obtains it through
     * createSSD.
     */
    @Override
    protected SumScreenDescription _createSSD(Environment environment) {
        SumScreenDescription ssd = new SumScreenDescription();
        ssd.setType("sum");
        return ssd;
    }

    /**
     * Builds the HTML body of the card confirmation screen from the display model, one "name
     * value<br>" line per parameter, with an extra "<br>" between groups even when a group is
     * absent. A null display gives just "<html>". As a side effect it records the card numbers: a
     * numeric parameter of type "Series" with value "12" adds its line and sets seriesNumber to
     * "12". If several parameters share a type, the last one wins.
     */
    private String systemConfirmScreenDescription(Display d) {

        String currentDitail = "<html>";
        log.debug(d);
        if (d != null) {
            if (d.getTransportCardType() != null) {
                // The card type is shown as its full name followed by its code in brackets.
                currentDitail += d.getTransportCardType().getFullStringValue() + " (" + d.getTransportCardType().getCodeStringValue() + ")<br>";
            }
            currentDitail += "<br>";
            if (d.getBooleanParameter() != null) {
                for (BooleanParameter p : d.getBooleanParameter()) {
                    // The parameter value is read as text by Boolean.parseBoolean, so only a
                    // case-insensitive "true" prints the positive word and any other value, null
                    // included, prints the negative one.
                    currentDitail += p.getStringValue() + " " + (Boolean.parseBoolean(p.getValue()) ? "да" : "нет") + "<br>";
                }
            }
            currentDitail += "<br>";
            if (d.getNumericParameter() != null) {
                for (NumericParameter p : d.getNumericParameter()) {
                    currentDitail += p.getName() + " " + p.getValue() + "<br>";
                    if ("Series".equals(p.getType())) {
                        seriesNumber = p.getValue();
                    } else if ("Systematic".equals(p.getType())) {
                        systematicNumber = p.getValue();
                    }
                }
            }
            currentDitail += "<br>";
            if (d.getCompoundParameter() != null) {
                for (CompoundParameter p : d.getCompoundParameter()) {
                    currentDitail += p.getName() + "<br>";
                    // Compound parameters print their own name and then only the names of their
                    // sub-parameters, without values.
                    if (p.getSubParameter() != null) {
                        for (SubParameter sp : p.getSubParameter()) {
                            currentDitail += sp.getName() + "<br>";
                        }
                    }
                }
            }
            currentDitail += "<br>";
            if (d.getAmountParameter() != null) {
                for (AmountParameter p : d.getAmountParameter()) {
                    currentDitail += p.getName() + " " + p.getValue() + "<br>";
                }
            }
            currentDitail += "<br>";
            if (d.getDiscountPercent() != null) {
                currentDitail += d.getDiscountPercent().getName() + " " + d.getDiscountPercent().getValue() + "<br>";
            }
            currentDitail += "<br>";
            if (d.getDateTimeParameter() != null) {
                for (DateTimeParameter p : d.getDateTimeParameter()) {
                    // Dates are built by joining the day, month and year getters with dots, in
                    // whatever form those getters return.
                    currentDitail += p.getName() + " " + p.getDay() + "." + p.getMonth() + "." + p.getYear() + "<br>";
                }
            }
        }
        return currentDitail;

    }

    /**
     * Does nothing if the detail or its display is null, so the current screen stays up. The
     * payment and processing modules are set on the environment before _startPayment is called,
     * and both share the same AnswerListener, so answers from either side reach the same transport
     * exchange. The chosen amount goes in as the operation sum; the last two arguments are passed
     * as null.
     */
    private void startPayment(Detail detail, AnswerListener al, Sum oper) {
        if (detail != null && detail.getDisplay() != null) {
            log.info(new StringBuilder(">>>go to payment module with detail:").append(detail).toString());
            Map<String, Object> data = new HashMap<String, Object>();
            // The only data item handed to payment is "id1", whose value is the series and
            // systematic numbers joined by a space.
            data.put("id1", new InputElement("id1", "Номер карты", seriesNumber + " " + systematicNumber));
            environment.setPaymentModule(new AnswerPaymentModule((AppContext) context, al));
            environment.setProcessingModule(new EcardModule((AppContext) context, al));
            _startPayment(environment, createSSD(environment), data, oper, null, null);
        }
    }

    /**
     * Receives callbacks from the transport module: onEvent for screen steps, onError for failures
     * and onResult at the end.
     */
    final class TransportListener implements TPOListener {

        @Override
        public void onEvent(int evenet, Detail detail, AnswerListener al) {

            log.info(new StringBuilder("Event from transport module: event =").
                    append(evenet).append(" detail:").append(detail).
                    toString());

            // Only events 1, 2 and 3 are handled; any other value is just logged.
            switch (evenet) {
                // present card screen
                case 1:
                    UserAction.getInstance().update();
                    log.info(">>>PRESENT_CARD_SCREEN");
                    // The wait screen is replaced through showWait with null before the card
                    // prompt is shown.
                    context.showWait(null);
                    CommonScreen cs = CommonScreenStore.getScreen("card/info");
                    // The prompt has no buttons of its own; the WaitScreenListener turns any
                    // screen action into "Enter" or "Cancel" for the transport side.
                    cs.setListener(new WaitScreenListener(al));

                    try {
                        InfoScreenDescription isd = new InfoScreenDescription("info");
                        isd.setTitle(LocalizedMessages.get("Provider.ecard.require.title", environment.getLocale()));
                        isd.setInfo(LocalizedMessages.get("Provider.ecard.require.text", environment.getLocale()));
                        isd.setButtons(null);
                        cs.init(isd, InputScreenHelper.createScreenInit(environment, new HashMap<String, Object>()));
                        context.showScreen(new CommonContentScreen(cs));
                    } catch (InitException ex) {
                        log.error(ex, ex);
                    }
                    break;

                // show card info screen
                case 2:
                    log.info(">>>SHOW_CARD_INFO_SCREEN");
                    try {
                        cs = CommonScreenStore.getScreen("info");
                        // A new KeyboardAdapter2 wrapping this screen's keyboard listener is added
                        // to the keyboard device every time event 2 arrives.
                        KeyboardDevice.getInstance().addListener(new KeyboardAdapter2(cs.getKeyboardListener()));

                        cs.setListener(new WaitScreenListener(al));

                        InfoScreenDescription isd = new InfoScreenDescription("info");
                        isd.setTitle(LocalizedMessages.get("Provider.ecard.confirm.title", environment.getLocale()));

                        // With a null detail the screen shows only the title, and the card numbers
                        // are left unchanged.
                        if (detail != null) {
                            isd.setInfo(systemConfirmScreenDescription(detail.getDisplay()));
                            log.debug(isd.getInfo());
                        }
                        isd.setButtons(null);
                        cs.init(isd, InputScreenHelper.createScreenInit(environment, new HashMap<String, Object>()));
                        context.showScreen(new KeyboardFocusContentScreen(cs));
                    } catch (InitException ex) {
                        log.info(ex, ex);
                    }
                    break;

                // show select nominal screen
                case 3:
                    // These stay 0 unless the display carries the matching amount parameter.
                    // Because maxSum is only ever lowered below, a missing MaxAmount leaves it at
                    // 0. This case reads detail.getDisplay() without a null check, so it expects a
                    // detail with a display.
                    double minSum = 0d;
                    double maxSum = 0d;
                    double stepSum = 0d;
                    double servMinSum = environment.getMenuItem().getService().getMinSum().getSum();
                    double servMaxSum = environment.getMenuItem().getService().getMaxSum().getSum();

                    if (detail.getDisplay().getAmountParameter() != null) {
                        for (AmountParameter param : detail.getDisplay().getAmountParameter()) {
                            // Commas in the value are replaced with dots before parsing.
                            if ("MinAmount".equals(param.getType())) {
                                minSum = Double.parseDouble(param.getValue().replace(",", "."));
                            } else if ("MaxAmount".equals(param.getType())) {
                                maxSum = Double.parseDouble(param.getValue().replace(",", "."));
                            } else if ("StepAmount".equals(param.getType())) {
                                stepSum = Double.parseDouble(param.getValue().replace(",", "."));
                            }
                        }
                    }
                    // The card's limits are narrowed to the service's limits. Example: MinAmount
                    // "50,00" and MaxAmount "1000" with service limits 10 and 500 give minSum 50
                    // and maxSum 500.
                    if (minSum < servMinSum) {
                        minSum = servMinSum;
                    }
                    if (maxSum > servMaxSum) {
                        maxSum = servMaxSum;
                    }

                    // A free-entry screen is used only when no step is given and the limits
                    // differ. Otherwise the user picks from a fixed list: several step multiples,
                    // or a single amount when there is no step.
                    if (stepSum == 0d && minSum != maxSum) {
                        log.info(">>>SHOW_SELECT_NOMINAL_SCREEN");

                        Locale locale = environment.getLocale();

                        // Range takes floats, so the double limits are narrowed here and in the
                        // validator built from this range.
                        Range range = new Range((float) minSum, (float) maxSum);

                        ScreenDescription description = createNominalScreen(locale, range);

                        CommonScreen cs2 = CommonScreenStore.getScreen("digital");

                        try {
                            cs2.init(description, InputScreenHelper.createScreenInit(environment, new HashMap<String, Object>()));
                            cs2.setListener(new DigitalNominalListener(detail, al));
                            context.showScreen(new CommonContentScreen(cs2));
                        } catch (InitException ex) {
                            log.info(ex, ex);
                        }
                    } else {
                        log.info(">>>SHOW_SELECT_NOMINAL_SCREEN");
                        List<SelectorItem> items = new LinkedList<SelectorItem>();

                        if (stepSum != 0d) {
                            // Offers multiples of the step from one step up to below ten steps, so
                            // at most nine amounts. Values below minSum are skipped and the loop
                            // stops at the first value above maxSum. Example: step 100, min 150,
                            // max 500 gives 200, 300, 400 and 500; 100 is skipped and 600 ends the
                            // loop.
                            for (double i = stepSum; i < stepSum * 10; i = i + stepSum) {
                                if (i > maxSum) {
                                    break;
                                }
                                if (i < minSum) {
                                    continue;
                                }
                                Sum nominal = new Sum(i);
                                SelectorItem si = new SelectorItem(nominal.toString(), Double.toString(i));

                                Map<String, Object> data = new HashMap<String, Object>();
                                // The Sum is stored under "#ecard.nominal" so that
                                // SelectorNominalListener can read the chosen amount from the
                                // action data by the same key.
                                data.put("#ecard.nominal", nominal);
                                si.setCustomData(data);

                                Data d = new Data();
                                // The item also carries the amount as a float TransactionSum.
                                d.setSum(new TransactionSum((float) i));
                                si.setData(d);
                                items.add(si);
                            }
                        } else {
                            // With no step, min and max are equal here, so the only choice is
                            // minSum, after clamping to the service limits.
                            Sum nominal = new Sum(minSum);
                            SelectorItem si = new SelectorItem(nominal.toString(), Double.toString(minSum));

                            Map<String, Object> data = new HashMap<String, Object>();
                            data.put("#ecard.nominal", nominal);
                            si.setCustomData(data);

                            Data d = new Data();
                            d.setSum(new TransactionSum((float) minSum));
                            si.setData(d);
                            items.add(si);
                        }
                        SelectorField sf = new SelectorField();
                        sf.setStore(new StaticStore(items));

                        List<IdentityField> fields = new LinkedList<IdentityField>();
                        fields.add(sf);

                        ScreenDescription sd = new ScreenDescription("selector");
                        sd.setTitle(LocalizedMessages.get("Module.input.ecard.select-nominal.title", environment.getLocale()));
                        sd.setSequence(new FieldSequence(fields));
                        // Unlike the other screens built here, the selector gets the commission
                        // buttons from InputScreenHelper.
                        sd.setButtons(InputScreenHelper.createCommissionButtons());

                        // The screen is looked up by the description's own type, which is
                        // "selector".
                        CommonScreen cs2 = CommonScreenStore.getScreen(sd.getType());

                        try {
                            cs2.init(sd, InputScreenHelper.createScreenInit(environment, new HashMap<String, Object>()));
                            cs2.setListener(new SelectorNominalListener(detail, al));
                            context.showScreen(new CommonContentScreen(cs2));
                        } catch (InitException ex) {
                            log.info(ex, ex);
                        }
                    }
                    break;
            }
        }

        /**
         * Builds a one-field numeric entry screen for an amount inside range. The field id
         * "nominal" is the key DigitalNominalListener reads. The field allows five integer digits
         * and two decimals, and the help text shows both limits formatted as Sum.
         */
        private ScreenDescription createNominalScreen(Locale locale, Range range) {

            ScreenDescription digitalScreen = new ScreenDescription("digital");
            digitalScreen.setDecor("info");
            digitalScreen.setTitle(LocalizedMessages.get("Module.payment.ecard.enter-nominal.message", locale));
            digitalScreen.setButtons(null);

            NumericField nf = new NumericField();
            nf.setId("nominal");
            nf.setUnitCount(5);
            nf.setDecimalCount(2);
            nf.setHelp("Минимальная сумма: " + new Sum(range.getBegin()) + "<br>"
                    + "Максимальная сумма: " + new Sum(range.getEnd()));
            nf.setKeyboard(new Keyboard(KeyboardType.Digital, '.'));
            nf.setFilter(new VoidFilter());
            nf.setDataFormatter(new VoidFormatter());
            nf.setModificator(new VoidModificator());

            // The validator checks entered values against this single range.
            nf.setValidator(new NumericRangeValidator(Arrays.asList(range)));

            digitalScreen.setSequence(new FieldSequence(Arrays.asList((IdentityField) nf)));

            return digitalScreen;
        }

        @Override
        public void onError(long code, final String message) {

            log.info(new StringBuilder("Error from transport module: code =").
                    append(code).append(" message:").append(message).
                    toString());

            // The dialog is created and shown on the AWT event-dispatch thread through
            // invokeLater; message is final so the Runnable can capture it.
            EventQueue.invokeLater(new Runnable() {

                @Override
                public void run() {
                    DialogScreen dialog = ComponentFactory.getInstance().createDialog(
                            DialogType.Error,
                            message,
                            10,
                            DC.cases(8, environment.getLocale()),
                            UserCase.Ok
                    );

                    // CardModule2.this is needed because inside the anonymous Runnable plain this
                    // would refer to the Runnable.
                    dialog.addListener(new ModuleActionListener(CardModule2.this));
                    context.showDialog(dialog);
                }
            });
        }

        @Override
        public void onResult(Detail detail) {
            log.info(new StringBuilder("Result from transport module: detail =").
                    append(detail).
                    toString());

            // The result is only logged; the module is then cancelled and no further screen is
            // shown.
            cancel(null);
        }
    }

    /**
     * Used for the card prompt and the confirmation screen, both of which have a single path
     * forward.
     */
    final class WaitScreenListener extends ScreenAdapter {

        private AnswerListener listener;

        public WaitScreenListener(AnswerListener al) {
            this.listener = al;
        }

        @Override
        public void onAction(final String action, Map<String, Object> data, final Runnable cancel) {

            log.info(new StringBuilder("Action on wait screen: ").append(action).toString());

            UserAction.getInstance().update();

            // Any action that is not "next", including back and exit, ends the exchange. The
            // transport side is told "Cancel" before the module itself is cancelled.
            if (!ActionType.isNext(action)) {
                log.info("Cancel card module operation");
                listener.onAction("Cancel");
                CardModule2.this.cancel(null);
                return;
            }
            log.info("Send netx action to tmm");
            // A "next" action only forwards "Enter"; the next screen appears when the transport
            // module sends its following event.
            listener.onAction("Enter");
        }
    }

    /**
     * Handles the amount list built for event 3 and starts payment with the chosen item's Sum.
     */
    final class SelectorNominalListener extends ScreenAdapter {

        private Detail detail;
        private AnswerListener listener;

        public SelectorNominalListener(Detail detail, AnswerListener listener) {
            this.detail = detail;
            this.listener = listener;
        }

        @Override
        public void onAction(final String action, Map<String, Object> data, final Runnable cancel) {

            log.info(new StringBuilder("Selector action: action = ").append(action).toString());
            log.info(new StringBuilder("Data: ").append(data).toString());

            // Back and exit cancel both the transport exchange and the module; actions other than
            // back, exit or next are ignored.
            if (ActionType.isPrev(action) || ActionType.isExit(action)) {
                log.info("Cancel card module operation");
                listener.onAction("Cancel");
                CardModule2.this.cancel(null);
            } else if (ActionType.isNext(action)) {
                // The key matches the one stored in each selector item's custom data.
                Sum nominal = (Sum) data.get("#ecard.nominal");
                log.debug(new StringBuilder("selected nominal=").append(nominal).toString());
                startPayment(detail, listener, nominal);
            }
        }

        /**
         * Storing the new locale on the shared environment makes later lookups, such as the error
         * dialog text, use the language the user picked.
         */
        @Override
        public void onLocale(Locale locale) {
            if (environment != null) {
                environment.setLocale(locale);
            }
        }
    }

    /**
     * Handles the free-entry screen from createNominalScreen and starts payment with the typed
     * amount.
     */
    final class DigitalNominalListener extends ScreenAdapter {

        private Detail detail;
        private AnswerListener listener;

        public DigitalNominalListener(Detail detail, AnswerListener listener) {
            this.detail = detail;
            this.listener = listener;
        }

        @Override
        public void onAction(final String action, Map<String, Object> data, final Runnable cancel) {

            log.info(new StringBuilder("Digital action: action = ").append(action).toString());
            log.info(new StringBuilder("Data: ").append(data).toString());

            if (ActionType.isPrev(action) || ActionType.isExit(action)) {
                log.info("Cancel card module operation");
                listener.onAction("Cancel");
                CardModule2.this.cancel(null);
            } else if (ActionType.isNext(action)) {
                // Reads the InputElement stored under the field id "nominal" and parses its text
                // as a double; the field's range validator limits which values can be entered.
                Sum nominal = new Sum(Double.parseDouble(((InputElement) data.get("nominal")).getValue()));

                log.debug(new StringBuilder("entered nominal=").append(nominal).toString());

                startPayment(detail, listener, nominal);
            }
        }

        @Override
        public void onLocale(Locale locale) {
            // Same as in SelectorNominalListener: the locale is stored on the environment only
            // after _start has set it.
            if (environment != null) {
                environment.setLocale(locale);
            }
        }
    }
}
