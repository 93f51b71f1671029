/*
 * Runs a payment status lookup: _start loads the single-screen "paystat" form and shows it, and
 * PayStatusListener checks the entered sum and date when the customer presses next. A valid
 * request goes as a PayStatusRequest to the cheque context's background runner; its execute calls
 * findOperationAdv, and its onComplete shows the localized state or a connection error. The error
 * dialogs run the cancel runnable captured from the last screen action.
 */
package ru.torteza.module.input.paystat;

import i18n.LocalizedMessages;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.torteza.app.context.AppContext;
import ru.torteza.app.task.Task2;
import ru.torteza.application.KeyboardFocusContentScreen;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui2.screen.ActionType;
import ru.torteza.gui2.screen.CommonScreen;
import ru.torteza.gui2.screen.CommonScreenStore;
import ru.torteza.gui2.screen.ScreenAdapter;
import ru.torteza.gui2.screen.ScreenHelper;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.field.InitException;
import ru.torteza.input.model.form.Form;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.input.model.screen.description.SumScreenDescription;
import ru.torteza.module.PaymentHelper;
import ru.torteza.module.Restorable;
import ru.torteza.module.input.AbstractInputModule;
import ru.torteza.module.input.DescriptionException;
import ru.torteza.module.input.Environment;
import ru.torteza.module.input.InputScreenHelper;
import ru.torteza.module.input.ModuleInitException;
import ru.torteza.module.input.form.FormLoader;
import ru.torteza.module.utils.ModuleActionListener;
import ru.torteza.parser.ParseException;
import ru.torteza.srv.api.oth.FindOperationResult;
import ru.torteza.srv.connector.ConnectorException;

/**
 * Payment status enquiry by the long cheque number (provider AdvPaymentStatusProvider). It works
 * like PayStatusInput, but the server search is findOperationAdv: account, sum, date and the
 * cheque number as printed, without the point.
 */
public final class PayStatusModule extends AbstractInputModule {

    /**
     * Shared by all instances, and every use is inside synchronized (dateFormat), because
     * SimpleDateFormat keeps mutable parsing state.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");

    /**
     * Set in _start; onComplete reads the dealer's support value and the locale from it, so it
     * must be set before any request runs.
     */
    private Environment environment;

    public PayStatusModule(AppContext context) {
        super(context);
    }

    /**
     * The same rule as PayStatusInput: a digit-only value counts back that many days from now,
     * anything else is day.month.year. Returns null for a date later than now or older than three
     * days; throws for a value that is neither form.
     */
    static Date checkDate(String value, Date now) throws java.text.ParseException {
        Date parsed;
        Calendar c = new GregorianCalendar();
        c.setTime(now);
        // Example with now at 15:00 on the 10th: "2" gives 15:00 on the 8th and "3" gives 15:00 on
        // the 7th, which equals the limit and passes, while "4" returns null.
        if (value.matches("\\d+")) {
            c.add(Calendar.DAY_OF_YEAR, -Integer.parseInt(value));
            parsed = c.getTime();
        } else {
            // Typed dates parse to midnight, so with now at 15:00 on the 10th a typed 7th is older
            // than the limit and rejected, while the 8th passes.
            synchronized (dateFormat) {
                parsed = dateFormat.parse(value);
            }
        }
        // A typed date for today is midnight, which is not after now, so it passes; any later day
        // returns null.
        if (parsed.after(now)) {
            return null;
        }
        Calendar oldest = new GregorianCalendar();
        oldest.setTime(now);
        // The lower bound is exactly three days before now, to the millisecond, not the start of
        // that day.
        oldest.add(Calendar.DAY_OF_MONTH, -3);
        if (parsed.before(oldest.getTime())) {
            return null;
        }
        return parsed;
    }

    @Override
    protected final void _start(Environment environment, Restorable restore) throws DescriptionException, ModuleInitException {
        this.environment = environment;
        try {
            Form form = FormLoader.loadByName("paystat", environment.getLocale());
            List<ScreenDescription> screens = form.getScreenSequence().getScreens();
            // The form must hold exactly one screen; any other count is raised as a ParseException
            // and so reaches the caller as a DescriptionException.
            if (screens.size() != 1) {
                throw new ParseException("Wrong number of screens");
            }

            CommonScreen cs = CommonScreenStore.getScreen("letter", screens.get(0).getDecor());
            cs.init(
                    ScreenHelper.processBack(screens.get(0), true, restore != null),
                    InputScreenHelper.createScreenInit(environment, new HashMap<String, Object>()));
            cs.setListener(new PayStatusListener());
            context.showScreen(new KeyboardFocusContentScreen(cs));
        } catch (InitException ex) {
            throw new ModuleInitException(ex);
        } catch (ParseException ex) {
            throw new DescriptionException(ex);
        }
    }

    @Override
    protected final void _restore() {
    }

    @Override
    protected final SumScreenDescription _createSSD(Environment env) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Shows an error dialog for the given message key, then runs the saved cancel runnable if one
     * was captured.
     */
    private void showError(String key) {
        DialogScreen ds = ComponentFactory.getInstance().createDialog(DialogType.Error, LocalizedMessages.get(key), 10, DC.cases(1), UserCase.Ok);
        context.showDialog(ds);
        PaymentHelper.runIfPresent(cancelListener);
    }

    final class PayStatusListener extends ScreenAdapter {

        @Override
        public void onAction(String actionType, Map<String, Object> input, Runnable canceller) {
            // Saved before any return, so that every later error dialog can run it.
            cancelListener = canceller;

            // Any action other than next cancels the module without checking the input.
            if (!ActionType.isNext(actionType)) {
                cancel(null);
                return;
            }
            log.info(input);
            // Fields are read from the input map by name; the sum is then turned into kopecks with
            // rounding, so "150.5" becomes 15050 and "99.99" becomes 9999 although the float
            // product is 9998.9996.
            InputElement account = (InputElement) input.get("account");
            InputElement sumElement = (InputElement) input.get("sum");
            InputElement date = (InputElement) input.get("date");
            InputElement docElement = (InputElement) input.get("doc");

            // sum in kopecks
            int sum = Math.round(Float.parseFloat(sumElement.getValue()) * 100);
            Date parsedDate;
            try {
                // Now is taken at each action, so the three-day window moves with the clock.
                parsedDate = checkDate(date.getValue(), new Date());
            } catch (java.text.ParseException ex) {
                showError("Provider.paystat.date.failure");
                return;
            }
            // Null means out of the window (in the future or older than three days), which gets a
            // different message from a date that cannot be parsed.
            if (parsedDate == null) {
                showError("Provider.paystat.date.error");
                return;
            }

            // A missing, null or blank cheque number is sent as null; otherwise it is sent
            // trimmed.
            String doc = docElement == null || docElement.getValue() == null || docElement.getValue().trim().isEmpty()
                    ? null : docElement.getValue().trim();
            String day;
            // Reformatting makes the date uniform: a day count such as "2" is sent as the
            // dd.MM.yyyy date it resolved to.
            synchronized (dateFormat) {
                day = dateFormat.format(parsedDate);
            }
            // The request runs through the cheque context's runner, and nothing else happens here
            // until onComplete.
            context.getChequeContext().execute(new PayStatusRequest(account.getValue(), sum, day, doc));
        }
    }

    /**
     * Holds fixed request data; execute returns either the server result or the
     * ConnectorException, so onComplete branches on the type instead of catching.
     */
    final class PayStatusRequest implements Task2 {

        private final String account;
        private final Integer sum;
        private final String date;
        private final String checkNumber;

        public PayStatusRequest(String account, int sum, String date, String checkNumber) {
            this.account = account;
            this.sum = sum;
            this.date = date;
            this.checkNumber = checkNumber;
        }

        @Override
        public final String getTitle() {
            return LocalizedMessages.get("Request.wait");
        }

        @Override
        public final Object execute() {
            log.info("Make request, data=" + account + ", " + sum + ", " + date + ", " + checkNumber);
            try {
                // The argument order differs from the constructor: cheque number, date, account,
                // then sum.
                return context.getClientInterface().findOperationAdv(checkNumber, date, account, sum);
            } catch (ConnectorException ex) {
                // Returning the exception lets onComplete show the connection-error dialog.
                return ex;
            }
        }

        @Override
        public final void onComplete(Object obj) {
            log.info(obj);
            if (obj instanceof FindOperationResult) {
                FindOperationResult fr = (FindOperationResult) obj;
                // The text is the message for key Provider.paystat.state.<state>, formatted with
                // the dealer's support value as argument {0}.
                DialogScreen ds = ComponentFactory.getInstance().createDialog(DialogType.Info, MessageFormat.format(LocalizedMessages.get("Provider.paystat.state." + fr.getState()), environment.getDealer().getSupport()), 20, DC.cases(1), UserCase.Ok);
                DialogListener dl;
                // On close, negative states run the saved cancel runnable, while zero and above
                // cancel the module through ModuleActionListener.
                if (fr.getState() < 0) {
                    dl = new DialogListener() {
                        @Override
                        public final void dialogClosed(UserCase userCase) {
                            PaymentHelper.runIfPresent(cancelListener);
                        }
                    };
                } else {
                    dl = new ModuleActionListener(PayStatusModule.this);
                }
                ds.addListener(dl);
                context.showDialog(ds);
            } else {
                // Anything that is not a result, such as the ConnectorException returned by
                // execute, is handled as a connection failure.
                Exception ex = (Exception) obj;
                log.error("Сбой при онлайн запросе", ex);
                DialogScreen ds = ComponentFactory.getInstance().createDialog(DialogType.Error, LocalizedMessages.get("Request.failure.connect"), 10, DC.cases(1, environment.getLocale()), UserCase.Ok);
                context.showDialog(ds);
                PaymentHelper.runIfPresent(cancelListener);
            }
        }
    }
}
