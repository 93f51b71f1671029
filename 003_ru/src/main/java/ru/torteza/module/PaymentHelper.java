/*
 * Static helpers used during a payment. They read point reference data with fallbacks, classify a
 * Pack by its service's processing type and change-type bits, copy and reshape input maps, build
 * the sum distribution and search screens, and reset card devices. Many of them read shared state
 * from singletons such as ReferenceManager, AppDefaults, Session and the card holders rather than
 * from arguments. openSearchScreen and createCompleteInit read the current Session pack, so it
 * must exist before they are called. Several read methods swallow every Throwable and return
 * placeholder or null results instead of throwing.
 */
package ru.torteza.module;

import i18n.LocalizedMessages;

import java.io.File;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.log4j.Logger;

import ru.torteza.app.AppEnvironment;
import ru.torteza.app.ProblemNotifier;
import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.context.AppContext;
import ru.torteza.app.context.ServiceContext;
import ru.torteza.app.session.CashBackCard;
import ru.torteza.app.session.Pack;
import ru.torteza.app.session.Payment;
import ru.torteza.app.session.Session;
import ru.torteza.application.KeyboardFocusContentScreen;
import ru.torteza.cards.v2.module.CardModule;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.DisplayedUserCase;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.screen.popup.dialog.custom.CompleteInit;
import ru.torteza.gui.utils.menu.MenuByServiceIdVisitor;
import ru.torteza.gui.utils.menu.MenuUtils;
import ru.torteza.gui2.screen.CommonScreen;
import ru.torteza.gui2.screen.ScreenHelper;
import ru.torteza.gui2.screen.ScreenInit;
import ru.torteza.gui2.screen.ScreenListener;
import ru.torteza.hdw.dev.crd.CardReader;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.PrefillItem;
import ru.torteza.input.model.field.FieldSequence;
import ru.torteza.input.model.field.InitException;
import ru.torteza.input.model.field.numeric.NumericField;
import ru.torteza.input.model.field.numeric.Range;
import ru.torteza.input.model.field.text.Keyboard;
import ru.torteza.input.model.field.text.KeyboardType;
import ru.torteza.input.model.field.text.NumericRangeValidator;
import ru.torteza.input.model.field.text.VoidModificator;
import ru.torteza.input.model.field.text.VoidFormatter;
import ru.torteza.input.model.field.text.VoidFilter;
import ru.torteza.input.model.screen.ButtonInit;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.input.model.screen.description.UniScreenDescription;
import ru.torteza.module.card.CardModuleStore;
import ru.torteza.module.input.Environment;
import ru.torteza.module.input.InputScreenHelper;
import ru.torteza.module.input.advanced.CardReaderHolder;
import ru.torteza.module.rule.Rule;
import ru.torteza.module.rule.RuleLoader;
import ru.torteza.parser.ParseException;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.fraud.FraudControlRule;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.point.Dealer;
import ru.torteza.reference.point.PaymentSystem;
import ru.torteza.reference.point.Point;
import ru.torteza.reference.point.PointOptions;
import ru.torteza.reference.service.ProcessingType;
import ru.torteza.reference.service.Service;
import ru.torteza.service.comission.SumResult;
import ru.torteza.system.util.PathUtils;
import ru.torteza.system.util.PinGenerator;

/**
 * Вспомогательные методы для платежей.
 */
public final class PaymentHelper {

    /**
     * Decor name given to the sum distribution screen built by showSumDiffScreen; it is static but
     * not final, so one value is shared by every call.
     */
    private static String diffSumDecor = "diff-sum";

    /**
     * Shared logger of the "pay" category for prefill, reinit, screen and redirect messages.
     */
    private static final Logger log = Logger.getLogger("pay");

    /**
     * Builds a locale from the point options' language and the default locale's country, e.g.
     * language "en" with a default of ru_RU gives en_RU; missing options or any Throwable fall
     * back to Locale.getDefault().
     */
    public static Locale getLocale() {
        try {
            PointOptions opts;
            if ((opts = ReferenceManager.getInstance().getPointOptions()) != null) {
                return new Locale(opts.getLanguage(), Locale.getDefault().getCountry());
            }
        } catch (Throwable e) {
            // значение по умолчанию
        }
        return Locale.getDefault();
    }

    /**
     * Never returns null: a missing dealer or any Throwable from the reference manager yields a
     * dealer of five empty strings, so callers can read it without checks.
     */
    public static Dealer getDealer() {
        try {
            Dealer dealer;
            if ((dealer = ReferenceManager.getInstance().getDealer()) != null) {
                return dealer;
            }
        } catch (Throwable e) {
            // значение по умолчанию
        }
        return new Dealer("", "", "", "", "");
    }

    /**
     * Same fallback scheme as getDealer, with a placeholder Point(0, "", "").
     */
    public static Point getPoint() {
        try {
            Point point;
            if ((point = ReferenceManager.getInstance().getPoint()) != null) {
                return point;
            }
        } catch (Throwable e) {
            // значение по умолчанию
        }
        return new Point(0, "", "");
    }

    /**
     * Same fallback scheme as getDealer, with a placeholder PaymentSystem of two empty strings.
     */
    public static PaymentSystem getPaymentSystem() {
        try {
            PaymentSystem paymentSystem;
            if ((paymentSystem = ReferenceManager.getInstance().getPaymentSystem()) != null) {
                return paymentSystem;
            }
        } catch (Throwable e) {
            // значение по умолчанию
        }
        return new PaymentSystem("", "");
    }

    /**
     * True only when the pack's service is processed Online or HalfOnline and the sum result's out
     * sum is not empty; a null pack gives false, but a pack without a service or sum result would
     * throw.
     */
    public static boolean isOnlineOutput(Pack pack) {
        if (pack == null) {
            return false;
        }

        ProcessingType type;
        if ((type = pack.getService().getProcessingType()) != ProcessingType.Online
                && type != ProcessingType.HalfOnline) {
            return false;
        }
        if (pack.getSumResult().getOut().isEmpty()) {
            return false;
        }
        return true;
    }

    /**
     * Same processing type test as isOnlineOutput without the out sum check, so an online pack
     * with an empty out sum still counts as online processing.
     */
    public static boolean isOnlineProcessing(Pack pack) {
        if (pack == null) {
            return false;
        }

        Service srv;
        if ((srv = pack.getService()).getProcessingType() != ProcessingType.Online
                && srv.getProcessingType() != ProcessingType.HalfOnline) {
            return false;
        }
        return true;
    }

    /**
     * Delegates to isOnlineOutput, so the two always give the same answer.
     */
    public static boolean isOnlinePayable(Pack pack) {
        return isOnlineOutput(pack);
    }

    /**
     * OR-ing the change type with 1 equals 1 only for change types 0 and 1, so only those return
     * true: 0|1=1 gives true, 2|1=3 and 0x10|1=0x11 give false; a null pack or service gives
     * false.
     */
    public static boolean isPayableChange(Pack pack) {
        if (pack == null || pack.getService() == null
                || (pack.getService().getChangeType() | 1) != 1) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Puts one InputElement per prefill entry into store, reading the value named by the map key
     * from the Environment bean through commons-beanutils. The element is stored under the rule's
     * own key and titled by its title, else its key id. A failed read, including a null property
     * value whose toString throws, is reported and logged, and the loop goes on with the next
     * entry.
     */
    public static void prefillFromEnvironment(Map<String, PrefillItem> prefill,
                                              Environment values, Map<String, Object> store) {
        if (prefill == null || prefill.isEmpty()) {
            return;
        }
        if (store == null) {
            return;
        }

        PrefillItem rule;
        for (String key : prefill.keySet()) {
            rule = prefill.get(key);
            try {
                String result = PropertyUtils.getProperty(values, key).toString();

                log.info("Add value: " + key + "->" + rule
                        + ", result: " + result);

                String title;

                if (rule.getTitle() != null) {
                    title = rule.getTitle();
                } else {
                    title = rule.getKeyId();
                }

                store.put(rule.getKey(),
                        new InputElement(rule.getKey(), title, result, rule.getFlags()));
            } catch (Exception e) {
                ProblemNotifier.notifyProblem("Prefill error: " + rule + "->" + key
                        + ", result: " + e.getMessage());
                log.error("Prefill error", e);
            }
        }
    }

    /**
     * Copies each non-null value into result, wrapping String values in an InputElement with an
     * empty title and copying other objects as they are; null values are skipped and existing keys
     * in result are overwritten.
     */
    public static void copyInputValues(Map<String, Object> elements, Map<String, Object> result) {
        if (elements == null || elements.isEmpty()) {
            return;
        }
        if (result == null) {
            return;
        }

        for (String key : elements.keySet()) {

            if (elements.get(key) != null && elements.get(key) instanceof String) {
                result.put(key, new InputElement(key, "", (String) elements.get(key)));
            } else if (elements.get(key) != null) {
                result.put(key, elements.get(key));
            }
        }
    }

    /**
     * Загрузка преобразованного списка входных параметров
     */
    public static Map<String, Object> loadReinitParams(Pack pack, String form) {
        // Null is returned whenever there is nothing to rework: no pack, no payments, or no data
        // on the first payment.
        if (pack == null) {
            return null;
        }
        if (pack.getPayments() == null || pack.getPayments().isEmpty()) {
            return null;
        }

        // из раздела resources/reinit/rules.xml
        try {
            // The rules file under the application home is read on every call and filtered by
            // service id and form; a ParseException yields null, while other exceptions reach the
            // caller.
            List<Rule> rules = RuleLoader.load(new File(PathUtils.getAppHome() + "/resources/reinit/rules.xml"),
                    String.valueOf(pack.getService().getId()), form);

            Map<String, Object> data;
            if ((data = pack.getPayments().get(0).getData()) == null) {
                return null;
            }
            Map<String, Object> result = new HashMap<>(data);

            // Rules are applied in list order to the copy, so later rules see earlier changes and
            // the first payment's own data map is not modified.
            for (Rule r : rules) {
                r.apply(result);
            }

            return result;
        } catch (ParseException e) {
            log.error(e);
            return null;
        }
    }

    /**
     * Получить локализованное сообщение или возврат значения по умолчанию
     */
    public static String getLocalizedOrDefault(String key, Locale locale, String def) {
        String message;

        // A message that contains the key text is treated as not found and def is returned;
        // otherwise the localized message is used.
        if ((message = LocalizedMessages.get(key, locale)).contains(key)) {
            return def;
        } else {
            return message;
        }
    }

    /**
     * Сброс суммы платежа до состояния, когда все пойдет сдачей.
     */
    public static void resetPayment(Pack pack) {
        // Mutates the pack's existing SumResult in place: commission and both out sums become
        // empty Sums and every payment's out sum is cleared, so the change, equal to the income,
        // is the only sum kept.
        SumResult result = pack.getSumResult();

        // сдачей пойдет все как было внесено
        result.setChange(result.getIncome());

        result.setCommission(new Sum());
        result.setOut(new Sum());

        result.setOutProv(new Sum());

        if (pack.getPayments() != null) {
            for (Payment payment : pack.getPayments()) {
                payment.setSumOut(new Sum());
            }
        }
        pack.setSumResult(result);

        // Marking the pack cancelled feeds hasCancelOrTimeoutFlag and getChangeResultCode, which
        // test isCancel.
        pack.setCancel(true);

        // With change-type bit 0x10 set the payback type becomes 5; otherwise it becomes 1 and a
        // CashBackCard is created from a PinGenerator value and the change sum, e.g. an income of
        // 500 gives a card for 500.
        if (isCashBackRequired(pack)) {
            pack.setPaybackType(5);
        } else {
            pack.setPaybackType(1);
            pack.setCbc(new CashBackCard(PinGenerator.generate(), pack.getSumResult().getChange()));
        }
    }

    /**
     * Returns a LinkedHashMap copy without the "#sum" entry, keeping raw's iteration order and
     * leaving raw untouched; a null map stays null.
     */
    public static Map<String, Object> withoutSumKey(Map<String, Object> raw) {
        if (raw == null) {
            return null;
        }
        Map<String, Object> cleared = new LinkedHashMap<>(raw);

        cleared.remove("#sum");

        return cleared;
    }

    /**
     * Распределение сумм
     */
    public static void showSumDiffScreen(ScreenListener listener, CommonScreen screen,
                                         Environment env, AppContext payContext,
                                         Sum summary, Sum balance)
            throws InitException {

        // для распределения сумма не задавалась
        if (balance == null) {
            balance = new Sum();
        }

        // Builds the screen description in code: one numeric field whose accepted range runs from
        // the lower bound amount to the upper bound configSum, plus Prev, Exit, Next and PayPart
        // buttons.
        UniScreenDescription desc = new UniScreenDescription();
        desc.setTitle(LocalizedMessages.get("Provider.screen.sum.diff.title", env.getLocale()));
        desc.setDecor(diffSumDecor);
        desc.setId("diff");


        // надо создать подходящее поле
        NumericField numericField = new NumericField();
        numericField.setId("diff-sum");

        // A decimal point key is offered only when Payment.sum.diff.allow-decimals is true;
        // otherwise only digits can be typed, although the field is set up for two decimals.
        if (AppDefaults.getInstance().getBooleanProperty("Payment.sum.diff.allow-decimals", false)) {
            numericField.setKeyboard(new Keyboard(KeyboardType.Digital, '.'));
        } else {
            numericField.setKeyboard(new Keyboard(KeyboardType.Digital));
        }

        // The field allows up to 5 integer digits and 2 decimals, and its default value is cleared
        // until the bounds are known.
        numericField.setDecimalCount(2);
        numericField.setUnitCount(5);
        numericField.setDefaultValue(null);
        numericField.setFilter(new VoidFilter());
        numericField.setDataFormatter(new VoidFormatter());
        numericField.setModificator(new VoidModificator());

        // summary must be non-null, because configSum is compared and read below without a check,
        // whereas a null balance was already replaced by an empty Sum.
        Sum configSum = summary;
        Sum amount = balance;


        // ограничение границами сервиса
        if (env.getMenuItem().getService().getMinSum() != null
                && amount.compareTo(env.getMenuItem().getService().getMinSum()) < 0) {
            amount = env.getMenuItem().getService().getMinSum();
        }
        if (env.getMenuItem().getService().getMaxSum() != null
                && configSum.compareTo(env.getMenuItem().getService().getMaxSum()) > 0) {
            configSum = env.getMenuItem().getService().getMaxSum();
        }

        // на всякий случай что-то перепутано
        if (amount.compareTo(configSum) > 0) {
            configSum = amount;
        }

        // целая сумма показывается без копеек
        if (configSum.getBasicSum() % 100 == 0) {
            numericField.setDefaultValue(String.valueOf(configSum.getBasicSum() / 100));
        } else {
            numericField.setDefaultValue(String.valueOf(configSum.getSum()));
        }


        String help = LocalizedMessages.get("Provider.screen.sum.diff.help", env.getLocale());

        // The help pattern receives the unclamped summary as {0}, the upper bound as {1} and the
        // lower bound as {2}.
        numericField.setHelp(MessageFormat.format(help, summary, configSum, amount));

        // Input is accepted only within one float range from amount to configSum, both taken from
        // getSum().
        numericField.setValidator(new NumericRangeValidator(
                Collections.singletonList(new Range((float) amount.getSum(), (float) configSum.getSum()))
        ));

        desc.setSequence(new FieldSequence(Collections.singletonList(numericField)));


        Map<String, ButtonInit> buttons = new HashMap<>();

        buttons.put("Prev", new ButtonInit(null));
        buttons.put("Exit", new ButtonInit(null));
        buttons.put("Next", new ButtonInit(null));
        buttons.put("PayPart", new ButtonInit(null));
        desc.setButtons(buttons);


        HashMap<String, Object> elements = new HashMap<>();

        // исходному платежу следует прописать идентификатор
        try {
            // id1 comes from the first payment of the current Session pack; if the pack, payments
            // or data are missing, the error is logged, the two distribution entries after it are
            // skipped, and the screen is still shown.
            elements.put("id1", Session.getInstance().getPack().getPayments().get(0)
                    .getData().get("id1"));
            // сумма на распределение
            elements.put("#distrib-input", summary);
            elements.put("#distrib-min", amount);
        } catch (Exception ex) {
            log.error(ex, ex);
        }


        screen.setListener(listener);
        // The description passes through ScreenHelper.processBack with both flags true, and the
        // elements are turned into the screen init for the given environment.
        screen.init(ScreenHelper.processBack(desc, true, true),
                InputScreenHelper.createScreenInit(env, elements));

        // The initialized screen is wrapped in a KeyboardFocusContentScreen before the payment
        // context shows it.
        payContext.showScreen(new KeyboardFocusContentScreen(screen));
    }

    /**
     * True when the pack's service has change-type bit 0x10; a null pack or service gives false.
     */
    public static boolean isCashBackRequired(Pack pack) {
        if (pack == null) {
            return false;
        }
        return hasCashBackFlag(pack.getService());
    }

    public static boolean hasCashBackFlag(Service service) {
        if (service != null && (service.getChangeType() & 0x10) > 0) {
            return true;
        }
        return false;
    }

    /**
     * Same test as hasRefundFlag applied to the pack's service, using change-type bit 0x20; a null
     * pack or service gives false.
     */
    private static boolean isRefundPack(Pack pack) {
        if (pack != null) {
            Service srv;
            if ((srv = pack.getService()) != null && (srv.getChangeType() & 0x20) > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tests change-type bit 0x20, e.g. a change type of 0x30 gives true and 0x10 gives false.
     */
    private static boolean hasRefundFlag(Service service) {
        if (service != null && (service.getChangeType() & 0x20) > 0) {
            return true;
        }
        return false;
    }

    /**
     * A null Runnable is ignored; otherwise it runs on the calling thread.
     */
    public static void runIfPresent(Runnable r) {
        if (r != null) {
            r.run();
        }
    }

    /**
     * Lists each cash unit as nominal=>count joined by ", ", e.g. "100=>2, 500=>1", in the order
     * the keeper's map iterates; a null keeper gives an empty string.
     */
    public static String formatCashUnits(Keeper k) {
        if (k == null) {
            return "";
        }

        StringBuilder sb = new StringBuilder();

        CashUnit cu;
        for (Map.Entry<CashUnit, Integer> kv : k.getCashUnits().entrySet()) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            cu = kv.getKey();
            sb.append(cu.getNominal()).append("=>").append(kv.getValue());
        }
        return sb.toString();
    }

    /**
     * Reads Module.processing.revertCard from the defaults on each call, false when it is not set.
     */
    public static boolean isRevertCardEnabled() {
        return AppDefaults.getInstance().getBooleanProperty("Module.processing.revertCard", false);
    }

    /**
     * Удаляет из платежа карточные данные вроде RRN, номера терминала и валюты.
     */
    public static void clearSensitiveData(Payment payment) {
        // Only these eight keys are removed from the payment's data map; other entries are kept,
        // and a payment without data is left alone.
        if (payment == null || payment.getData() == null) {
            return;
        }
        payment.getData().remove("auth");
        payment.getData().remove("rrn");
        payment.getData().remove("curr");
        payment.getData().remove("merchant");
        payment.getData().remove("stan");
        payment.getData().remove("terminal");
        payment.getData().remove("is-cashless");
        payment.getData().remove("account-client");
    }

    /**
     * Удаляет скрытые элементы ввода.
     * <p/>
     * Одновременно удаляются данные формы, данные представления и тайтлы всех
     * удаляемых полей.
     */
    public static void removeHiddenElements(Map<String, InputElement> modelInputs,
                                            Map<String, String> data, Map<String, String> form, Map<String, String> view) {
        // Removal goes through the iterator so the map can shrink during the loop; each element
        // with flag 2 also has its key removed from data, form and view, which must be non-null
        // whenever such an element exists.
        InputElement elem;
        Iterator<Map.Entry<String, InputElement>> it = modelInputs.entrySet().iterator();
        while (it.hasNext()) {
            elem = it.next().getValue();
            if (elem.hasFlag(2)) {
                it.remove();
                data.remove(elem.getKey());
                form.remove(elem.getKey());
                view.remove(elem.getKey());
            }
        }
    }

    /**
     * Brings the devices back to idle before a screen that starts anew (the lock screen): any
     * card reader or card module operation still running is cancelled.
     */
    public static void refresh() {
        // Delegates to cancelCardOperations, which resets the reader before cancelling the card
        // module session.
        cancelCardOperations();
    }

    /**
     * Отмена текущих операций картридера и карточного модуля.
     */
    public static void cancelCardOperations() {
        // The reader is reset only when present and ready, then any open card module session is
        // cancelled and closed. Any Throwable is swallowed; one thrown by the reader lookup or
        // isReady skips the card module step.
        try {
            CardReader reader;
            if ((reader = CardReaderHolder.getInstance().getCardReader()) != null && reader.isReady()) {
                resetCardReader(reader);
            }

            CardModule tcm;
            if ((tcm = CardModuleStore.getInstance().getSession()) != null) {
                cancelCardModule(tcm);
            }

        } catch (Throwable ex) {
            // ошибки игнорируются
        }
    }

    /**
     * A failing beginSession does not stop initialize and release from being tried; if initialize
     * throws, release is skipped.
     */
    private static void resetCardReader(CardReader reader) {
        try {
            reader.beginSession();
        } catch (Throwable e) {}
        try {
            reader.initialize();
            reader.release();
        } catch (Throwable ex) {}
    }

    private static void cancelCardModule(CardModule tcm) {
        // An IllegalStateException from cancelOperation is ignored so the session close below
        // still runs.
        try {
            tcm.cancelOperation();
        } catch (IllegalStateException ex) {}

        // закрывается всегда
        CardModuleStore.getInstance().closeSessionQuietly(true);
    }

    /**
     * Поиск правила для указанного кода сервиса.
     *
     * @param serviceId - код сервиса
     * @return правило сервиса, иначе правило точки или null
     */
    public static FraudControlRule findFraudRule(int serviceId) {
        // pointRule keeps the latest rule seen without a service id and is returned when no rule
        // matches serviceId; a Throwable during the scan also returns whatever pointRule holds at
        // that moment.
        FraudControlRule pointRule = null;
        try {
            List<FraudControlRule> rules;
            if ((rules = ReferenceManager.getInstance().getFraudControlRules()) == null) {
                return null;
            }

            FraudControlRule rule;
            for (FraudControlRule r : rules) {
                // для точки может действовать "просто правило"
                if ((rule = r).getIdService() == null) {
                    pointRule = rule;
                    continue;
                }
                // A matching service rule is returned at once, even when a point rule appears
                // later in the list; getIdService is unboxed for this comparison.
                if (rule.getIdService() == serviceId) {
                    return rule;
                }
            }
            return pointRule;
        } catch (Throwable e) {
            return pointRule;
        }
    }

    /**
     * Редирект на другой сервис из меню платежей.
     *
     * @param serviceId код сервиса в справочнике
     * @param data      данные входа
     */
    public static boolean redirectToService(int serviceId, Map<String, Object> data,
                                            Environment env, ServiceContext context) {
        try {

            log.info("Requested redirect to service: " + serviceId);

            // A redirect proxy in the environment takes precedence over the menu search and counts
            // as success.
            if (env.getRedirectProxy() != null) {
                env.getRedirectProxy().execute();
                return true;
            }

            MenuItem menuItem = null;
            try {
                MenuByServiceIdVisitor visitor;
                // The menu is searched for the service id, with Module.input.redirect.childs,
                // default true, passed to the visitor; a search failure is logged and treated as
                // not found.
                MenuUtils.processMenu(visitor =
                        new MenuByServiceIdVisitor(serviceId,
                                AppDefaults.getInstance().getBooleanProperty("Module.input.redirect.childs", true)));
                menuItem = visitor.getMenuItem();
            } catch (Exception ex) {
                log.error(ex, ex);
            }

            if (menuItem != null) {
                log.info("Found service: " + menuItem.getService().getName());
                // The current pack's keeper is only logged; the found menu item is opened with a
                // null second argument.
                Keeper k = Session.getInstance().getPack().getKeeper();
                log.info("Redirect with keeper: " + k);
                AppEnvironment.getInstance().open(menuItem, null);
                return true;
            }

            // When no item is found, the problem is reported, an error dialog with timeout 10 is
            // shown and false is returned, as it is after any exception.
            ProblemNotifier.notifyProblem("Redirect to service " + serviceId + " not found");
            log.info("Service not found, show dialog");
            DialogScreen screen = ComponentFactory.getInstance().createDialog(
                    DialogType.Error,
                    LocalizedMessages.get("Module.input.redirect.notfound", env.getLocale()),
                    10, DC.cases(8, env.getLocale()),
                    UserCase.Ok);

            context.showDialog(screen);
        } catch (Exception ex) {
            log.error(ex, ex);
        }
        return false;
    }

    /**
     * Отобразить диалог ошибки.
     */
    public static void showErrorDialog(AppContext payContext, int timeout, String errorMessage, DisplayedUserCase[] cases) {
        // Shows an error dialog whose default case is Ok, passing the timeout and cases through
        // unchanged.
        DialogScreen dlg = ComponentFactory.getInstance().createDialog(
                DialogType.Error, errorMessage, timeout, cases, UserCase.Ok);
        payContext.showDialog(dlg);
    }

    /**
     * Открытие экрана поиска
     *
     * @return true в случае успеха
     */
    static public boolean openSearchScreen(AppContext context, CommonScreen screen,
                                           Map<String, Object> data, Environment env, ScreenListener l) {
        // The description is built before the try; only InitException from init yields false,
        // while other exceptions, e.g. from a missing Session pack, reach the caller.
        ScreenDescription desc = createSearchDescription();
        try {
            screen.setListener(l);

            ScreenInit init = InputScreenHelper.createScreenInit(env, data);
            Pack pack = Session.getInstance().getPack();
            // The search screen receives the current pack's payments along with the input data.
            init.setPayments(pack.getPayments());

            screen.init(desc, init);

            context.showScreen(new KeyboardFocusContentScreen(screen));
        } catch (InitException ex) {
            log.error(ex, ex);
            return false;
        }
        return true;
    }

    /**
     * Описание экрана поиска
     */
    private static ScreenDescription createSearchDescription() {
        // Only Exit and Search buttons, both with a null ButtonInit argument, and no field
        // sequence.
        ScreenDescription desc = new ScreenDescription();
        Map<String, ButtonInit> buttons = new HashMap<>();
        buttons.put("Exit", new ButtonInit(null));
        buttons.put("Search", new ButtonInit(null));

        desc.setButtons(buttons);
        return desc;
    }

    /**
     * Checks the pack against its own service; a null pack gives false.
     */
    public static boolean hasCancelOrTimeoutFlag(Pack pack) {
        if (pack == null) {
            return false;
        }
        return hasCancelOrTimeoutFlag(pack, pack.getService());
    }

    /**
     * True when the pack is cancelled and the service has flag 4194304, or timed out and the
     * service has flag 8388608; other combinations and null arguments give false.
     */
    public static boolean hasCancelOrTimeoutFlag(Pack pack, Service srv) {
        if (pack == null || srv == null) {
            return false;
        }
        // есть флаги и отменяет либо таймаут и разрешен таймаут
        if (((pack.isCancel() && srv.isFlagExist(4194304L))
                || (pack.isTimeout() && srv.isFlagExist(8388608L)))) {
            return true;
        }
        return false;
    }

    /**
     * Код способа выдачи сдачи по флагам сервиса.
     */
    public static int getChangeResultCode(Pack pack) {
        // Timeout takes priority over cancel: a timed-out pack maps the error change type, a
        // cancelled one the cancel change type, and a pack that is neither passes -1, which maps
        // to 0; a null pack or service also gives 0.
        if (pack != null && pack.getService() != null) {
            if (pack.isTimeout()) {
                return mapServiceFlagToCode(pack.getService().getErrorChangeType());
            } else {
                return mapServiceFlagToCode(pack.isCancel() ? (int) pack.getService().getCancelChangeType() : -1);
            }
        }
        return 0;
    }

    // конвертация из кодов сервиса в коды модуля
    private static int mapServiceFlagToCode(int srvFlag) {
        // Only these six single values map to module codes, e.g. 2 gives 3 and 4 gives 2; combined
        // values such as 3 or 0x30 fall to the default 0.
        switch (srvFlag) {
            case 1:
                return 1;
            case 2:
                return 3;
            case 4:
                return 2;
            case 8:
                return 6;
            case 16:
                return 5;
            case 32:
                return 8;
            default:
                return 0;
        }
    }


    public static CompleteInit createCompleteInit(Environment env, Map<String, Object> data) {
        // env must hold a menu item and the current Session must have a pack; the first and fourth
        // CompleteInit arguments are null, and the payment tool name comes from PackPayments.
        return new CompleteInit(null, env.getMenuItem().getService(), env.getMenuItem().getCommission(), null, data, env.getLocale(),
                env.getDateOfStartPayment(), PackPayments.getPaymentToolName(Session.getInstance().getPack().getPaymentTool()),
                env.getMenuItem(),
                env.getAllowedNotes(), env.getAllowedCoins());
    }
}
