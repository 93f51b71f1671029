/*
 * Checks payment data online through the client interface and matches entered numbers against
 * personal white and black lists taken from the reference data. The public verify methods either
 * wrap one number as an "id1" input element or take a whole form, then queue an OnlineCheckTask or
 * a VerifyTask on the cheque context and return at once. Each task builds the request from the
 * form, adding purchase sum and commission when both are known, calls the client interface, and in
 * onComplete turns the result or connector exception into listener calls. For most non-Ok outcomes
 * VerifyTask first shows an error dialog, a question dialog or a data-lack screen, and reports to
 * the listener from that dialog's or screen's callback. The static lookups scan personal numbers
 * in three tiers: entries for the exact service, then entries for the service type id, then
 * general entries with service 0 and no type id.
 */
package ru.torteza.provider;

import i18n.LocalizedMessages;

import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.app.CommissionCalculator;
import ru.torteza.app.context.AppContext;
import ru.torteza.app.session.Session;
import ru.torteza.app.task.Task2;
import ru.torteza.application.KeyboardFocusContentScreen;
import ru.torteza.cash.Sum;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.screen.popup.dialog.advanced.AdvDialog;
import ru.torteza.gui2.screen.CommonScreen;
import ru.torteza.gui2.screen.CommonScreenStore;
import ru.torteza.gui2.screen.ScreenAdapter;
import ru.torteza.gui2.screen.ScreenInit;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.StoreHelper;
import ru.torteza.input.model.TransactionSum;
import ru.torteza.input.model.field.InitException;
import ru.torteza.input.model.screen.description.InfoScreenDescription;
import ru.torteza.reference.ReferenceException;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.bwlist.PersonalNumber;
import ru.torteza.reference.bwlist.PersonalNumberType;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.Service;
import ru.torteza.reference.service.VerifyType;
import ru.torteza.service.comission.Commission;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.event.EventType;
import ru.torteza.srv.api.verify.VerifyResult;
import ru.torteza.srv.api.verify.VerifyResultType;
import ru.torteza.srv.connector.ConnectorException;

/**
 * Проверка провайдерами доступности номера
 */
public final class ProviderVerifier {

    /**
     * Application context: runs the tasks through its cheque context, sends requests and events
     * through its client interface, and shows screens and dialogs.
     */
    private final AppContext context;

    /**
     * Для создания диалоговых окон
     */
    private final AdvDialog advDialog;

    /**
     * Shared by the static lookups and both tasks; everything goes to the "pay" logger.
     */
    private static final Logger log = Logger.getLogger("pay");

    /**
     * The dialog helper is created, initialised and given a CloseListener here, so closing one of
     * its dialogs sends the user back to the main menu.
     */
    public ProviderVerifier(AppContext context) {
        this.context = context;
        advDialog = new AdvDialog();
        advDialog.init();
        advDialog.addListener(new CloseListener());
    }

    /**
     * Returns the commission of a white-list personal number whose number equals the value of an
     * InputElement in the form. It returns null when the form is null, the reference data has no
     * personal numbers, nothing matches, or reading the numbers throws ReferenceException. Form
     * values that are not InputElement are ignored. Within a tier every match overwrites the
     * result, so the last match in scan order wins, and a later tier runs only when the earlier
     * ones found nothing.
     */
    public static Commission findPersonalCommission(Map<String, Object> form, int service, Short stid) {
        if (form == null)
            return null;
        Commission res = null;
        InputElement ieRes = null;
        try {
            PersonalNumber[] pns = ReferenceManager.getInstance().getPersonalNumbers();
            if (pns != null) {
                    for (PersonalNumber pn : pns) {
                        // Tier one holds entries bound to this exact service id. For service 42
                        // and a form value equal to the number of an entry with service 42, that
                        // entry's commission is taken and tiers two and three are skipped.
                        if (pn.getType() == PersonalNumberType.White && service == pn.getService()) {
                            for (String key : form.keySet()) {
                                Object obj = form.get(key);
                                if (!(obj instanceof InputElement))
                                    continue;
                                InputElement ie = (InputElement) obj;
                                if (pn.getNumber().equals(ie.getValue())) {
                                    ieRes = ie;
                                    res = pn.getCommission();
                                }
                            }
                        }
                    }
                    // Tier two holds entries bound to the service type id, and it is skipped when
                    // stid is null.
                    if (res == null && stid != null) {
                        for (PersonalNumber pn : pns) {
                            if (pn.getType() == PersonalNumberType.White && stid.equals(pn.getServiceTypeId())) {
                                for (String key : form.keySet()) {
                                    Object obj = form.get(key);
                                    if (!(obj instanceof InputElement))
                                        continue;
                                    InputElement ie = (InputElement) obj;
                                    if (pn.getNumber().equals(ie.getValue())) {
                                        ieRes = ie;
                                        res = pn.getCommission();
                                    }
                                }
                            }
                        }
                    }
                    // Tier three is the last fallback: general entries with no service (0) and no
                    // type id.
                    if (res == null) {
                        for (PersonalNumber pn : pns) {
                            if (pn.getType() == PersonalNumberType.White && pn.getService() == 0 && pn.getServiceTypeId() == null) {
                                for (String key : form.keySet()) {
                                    Object obj = form.get(key);
                                    if (!(obj instanceof InputElement))
                                        continue;
                                    InputElement ie = (InputElement) obj;
                                    if (pn.getNumber().equals(ie.getValue())) {
                                        ieRes = ie;
                                        res = pn.getCommission();
                                    }
                                }
                            }
                        }
                    }
            }
        } catch (ReferenceException ignore) {
        }
        // ieRes is set together with res, so the log names the key and title of the form field
        // that matched.
        if (res != null && ieRes != null) {
            log.info("Find personal commission for " + ieRes.getKey() + ":" +ieRes.getKeyTitle());
        }
        return res;
    }

    /**
     * Принадлежит ли данный номер черному списку
     */
    private static boolean isBlacklistedNumber(String number, int service, Short stid) {
        Map<String, Object> form = new HashMap<String, Object>();
        form.put("id1", number);
        return matchesBlackList(null, form, service, stid);
    }

    /**
     * True when any black-list entry's number equals the value of an InputElement in the form. The
     * given array is used when it is not null, otherwise the numbers are read from
     * ReferenceManager. A null form, no numbers or a ReferenceException give false. The first
     * match returns at once, so the tier order only changes how much is scanned, not the answer.
     */
    public static boolean matchesBlackList(PersonalNumber[] pns, Map<String, Object> form, int service, Short stid) {
        if (form == null)
            return false;
        try {
            // A caller that already holds the personal numbers can pass them and save the
            // ReferenceManager lookup.
            PersonalNumber[] numbers = pns != null ? pns : ReferenceManager.getInstance().getPersonalNumbers();
            if (numbers == null)
                return false;
            for (PersonalNumber pn : numbers) {
                if (pn.getType() == PersonalNumberType.Black && service == pn.getService()) {
                    for (String key : form.keySet()) {
                        Object obj = form.get(key);
                        if (!(obj instanceof InputElement))
                            continue;
                        InputElement ie = (InputElement) obj;
                        if (pn.getNumber().equals(ie.getValue())) {
                            return true;
                        }
                    }
                }
            }
            // The type-id tier runs only when stid is given.
            if (stid != null) {
                for (PersonalNumber pn : numbers) {
                    if (pn.getType() == PersonalNumberType.Black && stid.equals(pn.getServiceTypeId())) {
                        for (String key : form.keySet()) {
                            Object obj = form.get(key);
                            if (!(obj instanceof InputElement))
                                continue;
                            InputElement ie = (InputElement) obj;
                            if (pn.getNumber().equals(ie.getValue())) {
                                return true;
                            }
                        }
                    }
                }
            }
            // General entries (service 0, no type id) apply to every service.
            for (PersonalNumber pn : numbers) {
                if (pn.getType() == PersonalNumberType.Black && pn.getService() == 0 && pn.getServiceTypeId() == null) {
                    for (String key : form.keySet()) {
                        Object obj = form.get(key);
                        if (!(obj instanceof InputElement))
                            continue;
                        InputElement ie = (InputElement) obj;
                        if (pn.getNumber().equals(ie.getValue())) {
                            return true;
                        }
                    }
                }
            }
            return false;
        } catch (ReferenceException e) {
            return false;
        }
    }

    /**
     * Проверить номер
     *
     * @param service  сервис
     * @param number   номер
     * @param listener слушатель результата
     */
    public final void verifyNumber(Service service, String number, VerifyCallback listener, Locale locale, boolean ignoreMMC) {
        // The number goes in as an InputElement under key "id1", the same shape as a form field,
        // so verifyData handles it as one-field form data.
        Map<String, Object> form = new HashMap<String, Object>();
        form.put("id1", new InputElement("id1", "id1", number));

        // This returns before the check is done, and the outcome reaches the callback later
        // through OnlineCheckTask.onComplete.
        verifyData(service, form, listener, locale, ignoreMMC);
    }

    /**
     * Проверить данные оплаты
     *
     * @param service  сервис
     * @param data     данные
     * @param listener слушатель результата
     */
    public final void verifyData(Service service, Map<String, Object> data, VerifyCallback listener, Locale locale, boolean ignoreMMC) {
        // There is no verify-type check here, unlike in verifyDataWithCommission: the online check
        // is queued for any service.
        context.getChequeContext().execute(new OnlineCheckTask(service, data, listener, locale, ignoreMMC));
    }


    /**
     * Проверить номер, сумму и комиссию
     *
     * @param service     сервис
     * @param commission  ком
     * @param verify      проверять ли при необязательной проверке
     * @param number      номер
     * @param listener    слушатель результата
     */
    public final void verifyNumberWithCommission(Service service, Commission commission, boolean verify,
                                                 String number, CommissionVerifyListener listener, Locale locale, boolean ignoreMMC) {
        // The single number is wrapped under "id1" just as in verifyNumber.
        Map<String, Object> form = new HashMap<String, Object>();
        form.put("id1", new InputElement("id1", "id1", number));

        verifyDataWithCommission(service, commission, verify, form, listener, locale, ignoreMMC);
    }

    /**
     * Проверить данные, сумму и комиссию
     *
     * @param service     сервис
     * @param commission  ком
     * @param verify      проверять ли при необязательной проверке
     * @param data        данные
     * @param listener    слушатель результата
     */
    public final void verifyDataWithCommission(Service service, Commission commission, boolean verify,
                                               Map<String, Object> data, CommissionVerifyListener listener, Locale locale, boolean ignoreMMC) {

        // Verification runs for Verify and HalfOnline services, and for Optional services only
        // when verify is true. Any other case calls onSkip at once, on the caller's thread, and
        // queues nothing.
        if (!(service.getVerifyType() == VerifyType.Verify || service.getVerifyType() == VerifyType.HalfOnline ||
                (service.getVerifyType() == VerifyType.Optional && verify))) {

            listener.onSkip();
            return;
        }

        // The commission is passed on so the request can carry purchase sum and commission, and
        // the outcome reaches the listener from VerifyTask.onComplete.
        context.getChequeContext().execute(new VerifyTask(service, commission, data, listener, locale, ignoreMMC));
    }

    /**
     * Извлечь введенную сумму из данных
     *
     * @param data данные
     */
    private static Sum extractSum(Map<String, Object> data) {
        //сумма
        Object obj = data.get("#sum");

        // The value under "#sum" may take any of three shapes. The result stays null when the key
        // is missing, the value has another type, or a text sum fails the format.
        Sum operationSum = null;
        if (obj != null) {
            if (obj instanceof TransactionSum) {
                TransactionSum ts = (TransactionSum) obj;
                // The raw sum is divided by 10 to the power of its fraction digits: 12345 with 2
                // digits gives 123.45.
                operationSum = new Sum(ts.getSum() * Math.pow(10, -ts.getFractionDigits()));
            } else if (obj instanceof InputElement) {
                InputElement ie = (InputElement) obj;
                // The whole value must be digits, optionally followed by a dot and up to two
                // decimals. "150", "150." and "150.25" pass; "150.255", "1,5" and "-5" fail, which
                // logs an error and leaves the sum null.
                if (ie.getValue().matches("^\\d+(\\.\\d{0,2})?")) {
                    operationSum = new Sum(Double.parseDouble(ie.getValue()));
                } else {
                    // Depending on this element flag the log shows either the whole element or
                    // only its raw value; in both cases no sum is returned.
                    if (ie.hasFlag(2048)) {
                        log.error("Wrong sum format: " + ie);
                    } else {
                        log.error("Wrong sum format: " + ie.getValue());
                    }
                }
            } else if (obj instanceof Sum) {
                // A value that is already a Sum is used as it is.
                operationSum = (Sum) obj;
            }
        }
        return operationSum;
    }

    /**
     * Подготовить данные
     */
    private Map<String, InputElement> buildFormData(Service service, Commission commission, Map<String, Object> mdata, boolean ignoreMMC) {
        //подготовка данных к отправке на сервер
        Map<String, InputElement> data = StoreHelper.convertD(mdata);

        //сумма
        //передаём сумму
        Sum operationSum = extractSum(mdata);
        // Purchase sum and commission are added only when both a valid sum and a commission exist.
        // OnlineCheckTask passes a null commission, so its requests never carry these two fields.
        if (operationSum != null && commission != null) {
            // The calculator's result minus the operation sum is taken as the commission: for a
            // sum of 100 and a result of 103 the Commission field gets 3. The calculation uses the
            // current date, "CASH", the ignoreMMC flag and the provider fee from the session pack.
            Sum calculatedCom = CommissionCalculator.calcTradeCommission(operationSum,
                    commission,
                    service.getCommission(),
                    new Date(),
                    "CASH",
                    ignoreMMC,
                    Session.getInstance().getPack().getProviderFee()
            );
            //Обрезаем оплату
            calculatedCom = calculatedCom.sub(operationSum);
            // A negative difference becomes an empty Sum, so no negative commission is sent.
            if (calculatedCom.getBasicSum() < 0) {
                calculatedCom = new Sum();
            }
            // Both fields are sent as the text of each Sum's basic amount.
            String opr = String.valueOf(operationSum.getBasicSum());
            String com = String.valueOf(calculatedCom.getBasicSum());
            // These puts replace any entries the converted form already had under "Sumpurchase" or
            // "Commission".
            data.put("Sumpurchase", new InputElement("Sumpurchase", "Sumpurchase", opr));
            data.put("Commission", new InputElement("Commission", "Commission", com));
        }
        return data;
    }

    /**
     * Сообщить о неправильно введенном номере
     */
    public final void reportNumberFault(MenuItem menuItem, String number) {
        // The event text is the service name and the number, separated by ": ". A menu item
        // without a service gives an empty name.
        context.getClientInterface().enqueueEvent(new Event(EventType.NumberFault, (menuItem.getService() == null ? "" : menuItem.getService().getName()) + ": " + number));
    }

    /**
     * Used only for advDialog's dialogs; whichever case the user picks, the close leads to the
     * main menu.
     */
    final class CloseListener implements DialogListener {

        @Override
        public final void dialogClosed(UserCase userCase) {
            context.returnToMainMenu();
        }
    }

    /**
     * Инкапсурирует проверку вводимых данных
     */
    final class OnlineCheckTask implements Task2 {

        /**
         * Сервис
         */
        private final Service service;

        private Commission commission;

        /**
         * Данные
         */
        private final Map<String, Object> data;

        /**
         * Слушатель результата проверки
         */
        private final VerifyCallback listener;

        private final Locale locale;

        private final boolean ignoreMMC;

        public OnlineCheckTask(Service service, Map<String, Object> data,
                               final VerifyCallback listener, Locale locale, boolean ignoreMMC) {
            this.service = service;
            this.data = data;
            this.listener = listener;
            this.locale = locale;
            this.ignoreMMC = ignoreMMC;
        }

        /**
         * A connector failure is returned, not thrown, so onComplete gets either a VerifyResult or
         * the exception and tells them apart by type. The request goes through forceVerify and
         * never carries sum or commission.
         */
        @Override
		public final Object execute() {
            try {
                log.info("Запускаю онлайн проверку номера");
                return context.getClientInterface().forceVerify(service, buildFormData(service, null, data, ignoreMMC));
            } catch (ConnectorException e) {
                return e;
            }
        }

        /**
         * No dialogs are shown here. Any VerifyResult goes to onResult whatever its type, and
         * anything else goes to onError as an exception, so the callback owns all user
         * interaction.
         */
        @Override
		public final void onComplete(Object object) {
            log.info("Проверка номера завершилась с результатом: " + object);
            if (object instanceof VerifyResult) {
                VerifyResult vr = (VerifyResult) object;
                listener.onResult(vr);

            } else { //ошибка
                listener.onError((Exception) object);
            }
        }

        /**
         * Both tasks use the same localized wait text, in the locale they were created with.
         */
        @Override
		public final String getTitle() {
            return LocalizedMessages.get("Request.verify.wait", locale);
        }
    }

    /**
     * Инкапсулирует проверку вводимых данных
     */
    final class VerifyTask implements Task2 {

        /**
         * Сервис
         */
        private final Service service;

        /**
         * Комиссия
         */
        private final Commission commission;

        /**
         * Данные оплаты
         */
        private final Map<String, Object> data;

        /**
         * Слушатель результата проверки
         */
        private final CommissionVerifyListener listener;

        private final Locale locale;

        private final boolean ignoreMMC;

        public VerifyTask(Service service,
                          Commission commission,
                          Map<String, Object> data,
                          final CommissionVerifyListener listener, Locale locale, boolean ignoreMMC) {
            this.service = service;
            this.commission = commission;
            this.data = data;
            this.listener = listener;
            this.locale = locale;
            this.ignoreMMC = ignoreMMC;
        }

        /**
         * This follows the same return-instead-of-throw pattern, but uses verify and sends sum and
         * commission when buildFormData can work them out. The failure is logged before it is
         * returned.
         */
        @Override
		public final Object execute() {
            try {
                log.info("Run online request");
                return context.getClientInterface().verify(service, buildFormData(service, commission, data, ignoreMMC));
            } catch (ConnectorException ex) {
                log.info("Сбой при обмене", ex);
                return ex;
            }
        }

        @Override
		public final void onComplete(Object object) {
            log.info("Проверка номера завершилась с результатом: " + object);
            // In HalfOnline mode only NotFound, ProviderPermit, ProviderPersonalDataLack and
            // NotVerifiedCanPay stop the flow here. Every other result, Ok or not, goes to
            // onResult unchanged, so the listener must inspect the result type itself.
            if (service.getVerifyType() == VerifyType.HalfOnline) {
                // A failure that is not a VerifyResult goes to the question dialog in the else
                // branch below.
                if (object instanceof VerifyResult) {
                    VerifyResult vr = (VerifyResult) object;
                    if (vr.getResultType() == VerifyResultType.NotFound || vr.getResultType() == VerifyResultType.ProviderPermit ||
                            vr.getResultType() == VerifyResultType.ProviderPersonalDataLack || vr.getResultType() == VerifyResultType.NotVerifiedCanPay) {
                        String msg;
                        // When the result has data items, the "extended" message for the result
                        // type is formatted with the first item's value as its argument. Otherwise
                        // the plain "Request.verify.error." key plus the result type is used.
                        if (vr.getDataItems() != null && vr.getDataItems().length > 0) {
                            msg = MessageFormat.format(LocalizedMessages.get("Request.verify.error.extended." + vr.getResultType(), locale), vr.getDataItems()[0].getValue());
                        } else {
                            msg = LocalizedMessages.get("Request.verify.error." + vr.getResultType(), locale);
                        }
                        //data-lack
                        if (vr.getResultType() == VerifyResultType.ProviderPersonalDataLack) {
                            // When the data-lack screen cannot be built, control falls through to
                            // the error dialog below with the same message, and that ends in
                            // onCancel.
                            CommonScreen screen = buildDataLackScreen(msg);
                            if (screen != null) {
                                // Any action on the screen, whatever its key, calls onRetry, so
                                // the caller returns and repeats the scenario.
                                screen.setListener(new ScreenAdapter() {
                                    @Override
									public final void onAction(String actionKey, Map<String, Object> data, Runnable suspendFlag) {
                                        listener.onRetry();
                                    }
                                });
                                context.showScreen(new KeyboardFocusContentScreen(screen));
                                return;
                            }
                        }
                        // The user may pay without a check: answering Ok sends a new VerifyResult
                        // of type Ok to onResult, and any other answer calls onCancel.
                        if (vr.getResultType() == VerifyResultType.NotVerifiedCanPay) {
                            //Проверить номер невозможно
                            DialogScreen dlg = ComponentFactory.getInstance().createDialog(
                                    DialogType.Question,
                                    msg,
                                    10,
                                    DC.cases(4),
                                    UserCase.Ok);
                            dlg.addListener(new DialogListener() {
                                @Override
								public final void dialogClosed(UserCase userCase) {
                                    if (userCase == UserCase.Ok) {
                                        //продолжить без проверки
                                        listener.onResult(new VerifyResult(VerifyResultType.Ok));
                                    } else {//отмена платежа
                                        listener.onCancel();
                                    }
                                }
                            });
                            context.showDialog(dlg);
                            return;
                        }
                        // Reached by NotFound, ProviderPermit, and data lack without a screen.
                        // Closing the dialog in any way cancels.
                        DialogScreen dlg = ComponentFactory.getInstance().createDialog(
                                DialogType.Error,
                                msg,
                                10,
                                DC.cases(1),
                                UserCase.Ok);
                        dlg.addListener(new DialogListener() {
                            @Override
							public final void dialogClosed(UserCase userCase) {
                                listener.onCancel();
                            }
                        });
                        context.showDialog(dlg);
                        return;
                    }
                    // Results that don't block the flow, Ok included, pass through unchanged.
                    listener.onResult(vr);
                } else {
                    // In HalfOnline mode a failed request doesn't stop the payment: the user is
                    // asked whether to go on without the check.
                    log.error("Сбой при онлайн-запросе", (Throwable) object);
                    String msg = "Не удалось проверить введенные данные, продолжить платеж?";
                    DialogScreen dlg = ComponentFactory.getInstance().createDialog(
                            DialogType.Question,
                            msg,
                            10,
                            DC.cases(24),
                            UserCase.Ok);
                    dlg.addListener(new DialogListener() {
                        @Override
						public final void dialogClosed(UserCase userCase) {
                            // Ok turns into a new Ok result, so the listener cannot tell it from a
                            // real successful check. Any other answer cancels.
                            if (userCase == UserCase.Ok) {
                                //продолжаем
                                listener.onResult(new VerifyResult(VerifyResultType.Ok));
                            } else {
                                //выходим
                                listener.onCancel();
                            }
                        }
                    });
                    context.showDialog(dlg);
                }
                // This return keeps the full-verify branch below from also running.
                return;
            } else {
                // Full-verify mode: only an Ok result goes straight to onResult. Every other
                // result, and any failure, waits for the user and ends in onRetry, onCancel, or an
                // Ok result made from the question dialog.
                String msg;
                if (object instanceof VerifyResult) {
                    VerifyResult vr = (VerifyResult) object;
                    if (vr.getResultType() == VerifyResultType.Ok) {
                        listener.onResult(vr);
                        return;
                    }
                    // The message is built the same way as in the HalfOnline branch: the extended
                    // key with the first data item, or else the plain key.
                    if (vr.getDataItems() != null && vr.getDataItems().length > 0) {
                        msg = MessageFormat.format(LocalizedMessages.get("Request.verify.error.extended." + vr.getResultType(), locale), vr.getDataItems()[0].getValue());
                    } else {
                        msg = LocalizedMessages.get("Request.verify.error." + vr.getResultType(), locale);
                    }
                    //data-lack
                    if (vr.getResultType() == VerifyResultType.ProviderPersonalDataLack) {
                        // When the screen is missing or fails to initialise, control falls through
                        // to the error dialog, which ends in onCancel.
                        CommonScreen screen = buildDataLackScreen(msg);
                        if (screen != null) {
                            screen.setListener(new ScreenAdapter() {
                                @Override
								public final void onAction(String actionKey, Map<String, Object> data, Runnable suspendFlag) {
                                    listener.onRetry();
                                }
                            });
                            context.showScreen(new KeyboardFocusContentScreen(screen));
                            return;
                        }
                    }
                    // This is the same continue-or-cancel question as in HalfOnline mode.
                    if (vr.getResultType() == VerifyResultType.NotVerifiedCanPay) {
                        //Проверить номер невозможно
                        DialogScreen dlg = ComponentFactory.getInstance().createDialog(
                                DialogType.Question,
                                msg,
                                10,
                                DC.cases(4),
                                UserCase.Ok);
                        dlg.addListener(new DialogListener() {
                            @Override
							public final void dialogClosed(UserCase userCase) {
                                if (userCase == UserCase.Ok) {
                                    //продолжить без проверки
                                    listener.onResult(new VerifyResult(VerifyResultType.Ok));
                                } else {//отмена платежа
                                    listener.onCancel();
                                }
                            }
                        });
                        context.showDialog(dlg);
                        return;
                    }
                } else {
                    // For a failure only the generic "Request.verify.error.Failure" text is shown,
                    // and control falls through to the error dialog below.
                    log.error("Сбой при онлайн-запросе", (Exception) object);
                    msg = LocalizedMessages.get("Request.verify.error.Failure", locale);
                }
                // Reached by every non-Ok result not handled above, such as NotFound,
                // ProviderPermit, or data lack without a screen, and by every failure. Closing it
                // always calls onCancel.
                DialogScreen dlg = ComponentFactory.getInstance().createDialog(
                        DialogType.Error,
                        msg,
                        10,
                        DC.cases(1),
                        UserCase.Ok);

                dlg.addListener(new DialogListener() {
                    @Override
					public final void dialogClosed(UserCase userCase) {
                        listener.onCancel();
                    }
                });

                context.showDialog(dlg);
            }
        }

        @Override
		public final String getTitle() {
            return LocalizedMessages.get("Request.verify.wait", locale);
        }

        /**
         * Returns the "data-lack" info screen from the store, set up to show msg. It returns null
         * when the store has no such screen or its init throws InitException, and the caller then
         * falls back to the error dialog.
         */
        private CommonScreen buildDataLackScreen(String msg) {
            CommonScreen cs = CommonScreenStore.getScreen("info", "data-lack");
            if (cs != null) {
                InfoScreenDescription sd = new InfoScreenDescription();
                sd.setInfo(msg);
                try {
                    // The screen is initialised with this task's service, commission, the
                    // service's provider, an empty data map, the task locale and the current date;
                    // the other arguments are null, zero or false.
                    cs.init(sd, new ScreenInit(service, commission, service.getProvider(), null,
                            new HashMap<String, Object>(),
                            null, 0, 0, locale, null, null, false, null, null, new Date(), null, null, null));

                } catch (InitException e) {
                    log.error("Error on init data-lack info screen: " + e.getMessage());
                    return null;
                }
            } else {
                return null;
            }
            return cs;
        }
    }
}
