/*
 * Checks the status of an earlier payment. A single-screen form collects the account, sum and
 * date, plus an optional receipt number. The listener converts and validates these inputs, then a
 * task asks the server for the matching operation and shows its state. _start loads the form named
 * "paystat", requires exactly one screen with four or five fields, seeds the screen with the
 * terminal's point id and installs PayStatusListener. The environment saved by _start and the
 * canceller saved by the listener are used by both inner classes, so the request can return the
 * user to input after its answer arrives.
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
import ru.torteza.module.input.AbstractInputModule;
import ru.torteza.module.input.DescriptionException;
import ru.torteza.module.input.Environment;
import ru.torteza.module.input.InputScreenHelper;
import ru.torteza.module.input.ModuleInitException;
import ru.torteza.module.input.form.FormLoader;
import ru.torteza.module.Restorable;
import ru.torteza.module.utils.ModuleActionListener;
import ru.torteza.parser.ParseException;
import ru.torteza.srv.api.oth.FindOperationResult;
import ru.torteza.srv.connector.ConnectorException;
import ru.torteza.app.task.Task2;

public final class PayStatusInput extends AbstractInputModule {

    /**
     * Used by the listener to parse a typed date and by the request to send the date back out in
     * the same day.month.year text form.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");

    /**
     * Saved by _start, then read by the listener for the point id fallback and by the request for
     * the dealer's support text and the locale.
     */
    private Environment environment;

    public PayStatusInput(AppContext context) {
        super(context);
    }

    @Override
    protected final void _start(Environment environment, Restorable restore) throws DescriptionException, ModuleInitException {
        this.environment = environment;
        try {
            Form form = FormLoader.loadByName("paystat", environment.getLocale());
            List<ScreenDescription> screens = form.getScreenSequence().getScreens();
            // Any screen count other than one is thrown as a ParseException, which the catch below
            // turns into a DescriptionException.
            if (screens.size() != 1) {
                throw new ParseException("Wrong number of screens");
            }

            int fsize = screens.get(0).getSequence().getFields().size();

            // A field count outside 4..5, for example 3 or 6, fails the same way as a wrong screen
            // count.
            if (fsize < 4 || fsize > 5) {
                throw new ParseException("Wrong number of fields: " + fsize);
            }

            Map<String, Object> obj = new HashMap<String, Object>();
            // The terminal's point id goes into the screen's initial values as a decimal string
            // under the key "point".
            obj.put("point", new InputElement("point", "point", environment.getPoint().getId() + ""));

            CommonScreen cs = CommonScreenStore.getScreen("letter", form.getScreenSequence().getScreens().get(0).getDecor());

            cs.init(
                    ScreenHelper.processBack(screens.get(0), true, restore != null),
                    InputScreenHelper.createScreenInit(environment, obj));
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
        // This module builds no sum screen description, so any call throws.
        throw new UnsupportedOperationException("Not supported yet.");
    }



    final class PayStatusListener extends ScreenAdapter {

        @Override
        public void onAction(String actionType, Map<String, Object> input, Runnable canceller) {
            // Stored in the module so that both the rejection branches below and
            // PayStatusRequest.onComplete can run it later.
            cancelListener = canceller;

            // Only Next is processed. The sum text is scaled by 100 and rounded, so "12.34"
            // becomes 1234.
            if (ActionType.isNext(actionType)) {
                log.info(input);
                InputElement account = (InputElement) input.get("account");
                InputElement sumElement = (InputElement) input.get("sum");
                InputElement date = (InputElement) input.get("date");
                InputElement docElement = (InputElement) input.get("doc");
                InputElement point = (InputElement) input.get("point");

                // sum in kopecks
                int sum = Math.round(Float.parseFloat(sumElement.getValue()) * 100);
                Date parsedDate;
                try {
                    // a plain number means "that many days ago"
                    if (date.getValue().matches("\\d+")) {
                        Calendar c = new GregorianCalendar();
                        // For example, "2" moves the current time back two days, and "0" leaves it
                        // at the current time.
                        c.add(Calendar.DAY_OF_YEAR, -Integer.parseInt(date.getValue()));
                        parsedDate = c.getTime();
                    } else {
                        // Otherwise the text must match dd.MM.yyyy; if it does not, control jumps
                        // to the date.failure dialog.
                        parsedDate = dateFormat.parse(date.getValue());
                    }

                    Calendar sysDate = new GregorianCalendar();
                    // Dates later than now are rejected.
                    if (parsedDate.after(sysDate.getTime())) {
                        DialogScreen ds = ComponentFactory.getInstance().createDialog(DialogType.Error, LocalizedMessages.get("Provider.paystat.date.error"), 10, DC.cases(1), UserCase.Ok);
                        context.showDialog(ds);
                        PaymentHelper.runIfPresent(cancelListener);
                        return;
                    }

                    // The lower bound is now minus three days. A date typed as two days ago
                    // (midnight) passes, while "5" (five days ago) fails the check below.
                    sysDate.add(Calendar.DAY_OF_MONTH, -3);

                    if (parsedDate.before(sysDate.getTime())) {
                        DialogScreen ds = ComponentFactory.getInstance().createDialog(DialogType.Error, LocalizedMessages.get("Provider.paystat.date.error"), 10, DC.cases(1), UserCase.Ok);
                        context.showDialog(ds);
                        PaymentHelper.runIfPresent(cancelListener);
                        return;
                    }

                } catch (java.text.ParseException ex) {
                    // Unparsable date text gets its own message key, separate from the
                    // out-of-range one.
                    DialogScreen ds = ComponentFactory.getInstance().createDialog(DialogType.Error, LocalizedMessages.get("Provider.paystat.date.failure"), 10, DC.cases(1), UserCase.Ok);
                    context.showDialog(ds);
                    PaymentHelper.runIfPresent(cancelListener);
                    return;
                }

                // Stays null when doc is absent or is not 1 to 5 digits, for example empty or
                // "12a"; the request is then sent without a check number.
                Integer docNum = null;
                if (docElement != null && docElement.getValue().matches("^\\d{1,5}$")) {
                    docNum = Integer.parseInt(docElement.getValue());
                    // Only 1..32500 is accepted, so "0" or "40000" gets the doc error.
                    if (docNum <= 0 || docNum > 32500) {
                        DialogScreen ds = ComponentFactory.getInstance().createDialog(DialogType.Error, LocalizedMessages.get("Provider.paystat.doc.error"), 10, DC.cases(1), UserCase.Ok);
                        context.showDialog(ds);
                        PaymentHelper.runIfPresent(cancelListener);
                        return;
                    }
                }

                // Uses the point entered on the screen if there is one, otherwise the
                // environment's point id.
                int pointNumber = point == null ? environment.getPoint().getId() : Integer.parseInt(point.getValue());

                // The range 1..32000 keeps the later cast to short from changing the value.
                if (pointNumber <= 0 || pointNumber > 32000) {
                    DialogScreen ds = ComponentFactory.getInstance().createDialog(DialogType.Error, LocalizedMessages.get("Provider.paystat.point.error"), 10, DC.cases(1), UserCase.Ok);
                    context.showDialog(ds);
                    PaymentHelper.runIfPresent(cancelListener);
                    return;
                }

                // The date is formatted again here, so a days-ago number is sent as a dd.MM.yyyy
                // string.
                context.getChequeContext().execute(new PayStatusRequest(account.getValue(), sum, dateFormat.format(parsedDate), docNum, (short) pointNumber));

            } else {
                // Any action other than Next cancels the module.
                cancel(null);
            }
        }
    }

    /**
     * Runs through the cheque context: execute queries the server, and onComplete turns the result
     * into a dialog.
     */
    final class PayStatusRequest implements Task2 {

        private final String account;
        private final Integer sum;
        private final String date;
        private final Integer checkNumber;
        private final Short point;

        public PayStatusRequest(String account, int sum, String date, Integer checkNumber, short point) {
            super();
            this.account = account;
            this.sum = sum;
            this.date = date;
            this.checkNumber = checkNumber;
            this.point = point;
        }

        @Override
        public final String getTitle() {
            return LocalizedMessages.get("Request.wait");
        }

        @Override
        public final Object execute() {
            log.info("Make request, data=" + account + ", "+sum+", " + date + ", "+checkNumber+", "+point);
            try {
                // A ConnectorException is returned rather than thrown, so onComplete receives
                // either a FindOperationResult or that exception.
                return context.getClientInterface().findOperation(point, checkNumber, date, account, sum);
            } catch (ConnectorException ex) {
                return ex;
            }
        }

        @Override
        public final void onComplete(Object obj) {
            log.info(obj);

            if (obj instanceof FindOperationResult) {
                FindOperationResult fr = (FindOperationResult) obj;
                // The message is looked up by state, for example state 2 uses
                // Provider.paystat.state.2, and the dealer's support value fills its {0}
                // placeholder.
                DialogScreen ds = ComponentFactory.getInstance().createDialog(DialogType.Info, MessageFormat.format(LocalizedMessages.get("Provider.paystat.state." + fr.getState()), environment.getDealer().getSupport()), 20, DC.cases(1), UserCase.Ok);

                DialogListener dl;
                // For a negative state, closing the dialog runs the stored canceller; other states
                // pass the close to ModuleActionListener for this module.
                if (fr.getState() < 0) dl = new DialogListener() {

                    @Override
                    public final void dialogClosed(UserCase userCase) {
                        PaymentHelper.runIfPresent(cancelListener);
                    }
                };
                else dl = new ModuleActionListener(PayStatusInput.this);

                ds.addListener(dl);
                
                context.showDialog(ds);
            } else {
                // Any other result is treated as the exception from execute and reported as a
                // connection failure in the environment's locale.
                Exception ex = (Exception) obj;
                log.error("Сбой при онлайн запросе", ex);
                DialogScreen ds = ComponentFactory.getInstance().createDialog(DialogType.Error, LocalizedMessages.get("Request.failure.connect"), 10, DC.cases(1, environment.getLocale()), UserCase.Ok);
                context.showDialog(ds);
                PaymentHelper.runIfPresent(cancelListener);
            }
        }
    }
}
