/*
 * Prepares operations and input screens for receipt printing. A group operation can be kept whole,
 * with its child commissions summed into the group result. It can also be split into one plain
 * operation per child, with the group's cash shared out across the children in list order.
 * prepareForPrint copies an operation, strips hidden input elements from it and from any children,
 * then fills device serial numbers and clears PIN data when the session pack carries a cancel or
 * timeout flag. The phone and e-mail screens share the same localized Prev/Next buttons, and
 * localize rewrites point and service names in place, point first.
 */
package ru.torteza.module.receipt;

import i18n.LocalizedMessages;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.configuration.SerialNumbersStorage;
import ru.torteza.app.configuration.SerialNumbersStore;
import ru.torteza.app.AppServices;
import ru.torteza.app.session.Session;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashBackCard;
import ru.torteza.input.model.field.FieldSequence;
import ru.torteza.input.model.field.IdentityField;
import ru.torteza.input.model.field.text.Keyboard;
import ru.torteza.input.model.field.text.KeyboardCase;
import ru.torteza.input.model.field.text.KeyboardType;
import ru.torteza.input.model.field.text.RegexFormatter;
import ru.torteza.input.model.field.text.RegexValidator;
import ru.torteza.input.model.field.text.TextField;
import ru.torteza.input.model.field.text.VoidFilter;
import ru.torteza.input.model.screen.ButtonInit;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.input.model.screen.description.UniScreenDescription;
import ru.torteza.module.PaymentHelper;
import ru.torteza.module.input.mobile.MobileFilter;
import ru.torteza.operation.ChildOperation;
import ru.torteza.operation.GroupOperation;
import ru.torteza.operation.Operation;
import ru.torteza.reference.point.Point;
import ru.torteza.reference.point.PointLang;
import ru.torteza.reference.service.Service;
import ru.torteza.reference.service.ServiceLang;
import ru.torteza.service.comission.SumResult;

/**
 * Helpers for preparing operations and input screens for receipt printing.
 */
public final class OperationPrinter {

    /**
     * The class has only static members, so the private constructor keeps it from being
     * instantiated.
     */
    private OperationPrinter() {   
    }
    
    /**
     * Set commission in group operation if it has it in child operations.
     * @param go operation
     * @return copy with the summed child commission, or the same operation if children have none
     */
    public static GroupOperation withChildCommission(GroupOperation go) {
        // Adds up every non-null child commission; a child with a null commission contributes
        // nothing to the total.
        Sum commTotal = new Sum();
        for (ChildOperation co: go.getChildOperations()) {
            if (co.getCommission() != null) {
                commTotal = commTotal.add(co.getCommission());
            }
        }
        // When the summed total is empty, the original instance is returned, so callers cannot
        // assume they always get a copy.
        if (!commTotal.isEmpty()) {
            GroupOperation res = new GroupOperation(go);
            // The child operations are set explicitly on the copy from the original group after
            // the copy constructor runs.
            res.setChildOperations(go.getChildOperations());
            res.getSumResult().setCommission(commTotal);
            return res;
        }
        return go;
    }
    
    /**
     * For regular printing split group operations on several operations of each child operation.
     * @param go group operation
     * @return resulting operations, each one is single ChildOperation
     */
     public static List<Operation> splitOperations(GroupOperation go) {
        List<Operation> ops = new LinkedList<Operation>();
        boolean isFirst = true;
        // This is the group's cash pool, which is drawn down as each child takes its cash share in
        // list order.
        Sum cashSum = go.getKeeper().getCashSum();
        Sum commTotal = new Sum();
        for (ChildOperation co: go.getChildOperations()) {
            if (co.getCommission() != null) {
                commTotal = commTotal.add(co.getCommission());
            }
        }
        // Any part of the group commission not covered by the children is kept as an extra, for
        // example group 30 and children 10 + 15 give an extra of 5. If the children cover it or
        // exceed it, the extra stays an empty Sum.
        Sum commAdd = new Sum();
        if (go.getSumResult().getCommission().compareTo(commTotal) > 0) {
            commAdd = go.getSumResult().getCommission().sub(commTotal);
        }
        for (ChildOperation co: go.getChildOperations()) {
            Operation op = new Operation();
            op.setFeHash(go.getFeHash());
            op.setService(go.getService());
            op.setCommission(go.getCommission());
            // Null child ids and check numbers become 0 so the primitive-style setters always
            // receive a value.
            op.setIdOperation(co.getIdOperation() == null ? 0 : co.getIdOperation());
            op.setCheckNumber(co.getCheckNumber() == null ? 0 : co.getCheckNumber());
            op.setCashlessData(go.getCashlessData());
            op.getForm().putAll(co.getForm());
            op.getViews().putAll(co.getViews());
            op.getTitles().putAll(co.getTitles());
            op.getInputElements().putAll(co.getInputElements());
            // Hidden elements are removed from the maps just filled for op, after all four have
            // been copied from the child.
            PaymentHelper.removeHiddenElements(op.getInputElements(), op.getForm(), op.getViews(), op.getTitles());
            op.setDate(go.getDate());
            op.setChange(go.getChange());
            Sum comm = co.getCommission() == null ? new Sum() : co.getCommission();
            Sum change;
            // Only the first child carries the PIN code, the group's change and the extra
            // commission. Every later child gets an empty change, so these amounts are not counted
            // twice.
            if (isFirst) {
                op.setPinCode(go.getPinCode());
                op.setPinCodeNominal(go.getPinCodeNominal());
                change = go.getSumResult().getChange();
                comm = comm.add(commAdd);
                go.getSumResult().getCommService();
                isFirst = false;
            } else {
                change = new Sum();
            }
            // The child's total is its outcome plus commission plus change, for example 100 + 5 +
            // 0 = 105.
            Sum in = co.getSumOutcome().add(comm).add(change);
            Sum cash;
            // Cash is capped by what remains in the pool, and the rest is cashless. With a pool of
            // 150 and child totals of 100 and 80, the first child gets 100 cash and the second
            // gets 50 cash and 30 cashless, which leaves the pool at 0.
            if (in.compareTo(cashSum) <= 0) {
                cash = new Sum(in);
            } else {
                cash = new Sum(cashSum);
            }
            cashSum = cashSum.sub(cash);
            Sum cashless = in.sub(cash);
            Keeper keeper = new Keeper();
            // The keeper holds a single cashback card for the whole child total, whatever the
            // cash/cashless split.
            keeper.addCashBackCard(new CashBackCard(0, in));
            op.setKeeper(keeper);
            // The child outcome fills both outcome arguments, and every child carries the group's
            // provider fee.
            op.setSumResult(new SumResult(cash, cashless, co.getSumOutcome(), co.getSumOutcome(), comm, change, go.getSumResult().getProviderFee(), null));
            ops.add(op);
        }
        return ops;
    }

    /**
     * Operation copy with removed hidden data fields,
     * preparation for printing.
     * @param printOperation operation to copy
     * @return prepared copy, or null if the operation is null.
     */
    public static Operation prepareForPrint(Operation printOperation) {
        // The group check comes first because a GroupOperation is also an Operation. instanceof is
        // false for null, so a null argument reaches the final branch and null is returned.
        if (printOperation instanceof GroupOperation) {
            GroupOperation go = new GroupOperation(printOperation);
            PaymentHelper.removeHiddenElements(go.getInputElements(), go.getForm(), go.getViews(), go.getTitles());
            // A group may have no child list; when present, each child is cleaned through the
            // copy's getChildOperations.
            if (go.getChildOperations() != null) {
                for (ChildOperation childOp: go.getChildOperations()) {
                    PaymentHelper.removeHiddenElements(childOp.getInputElements(), childOp.getForm(), childOp.getViews(), childOp.getTitles());
                }
            }
            fillDeviceSerials(go);
            return go;
        } else if (printOperation != null) {
            Operation op = new Operation(printOperation);
            PaymentHelper.removeHiddenElements(op.getInputElements(), op.getForm(), op.getViews(), op.getTitles());
            fillDeviceSerials(op);
            return op;
        } else {
            return null;
        }
    }

    /**
     * Clears PIN data on a cancelled or timed-out session, then sets the fiscal controller and
     * terminal serials. Each serial is set only when its source is available; otherwise the copied
     * value is left as it was.
     */
    private static void fillDeviceSerials(Operation op) {
        Session session = Session.getInstance();
        if (PaymentHelper.hasCancelOrTimeoutFlag(session.getPack())) {
            op.setPinCode(null);
            op.setPinCodeNominal(null);
        }
        if (AppServices.getFiscalController() != null) {
            op.setFiscalControllerSerialNo(AppServices.getFiscalController().getDeviceInfo().getSerial());
        }
        SerialNumbersStore store = SerialNumbersStorage.getInstance().getStore();
        // The terminal serial is set only when the store has numbers and a TERMINAL entry.
        if (store.getNumbers() != null && store.getSerial(SerialNumbersStore.Type.TERMINAL) != null) {
            op.setTerminalSerialNo(store.getSerial(SerialNumbersStore.Type.TERMINAL));
        }
    }

    /**
     * Create phone number input screen configured from application defaults.
     * @param locale locale to be used for messages
     * @return screen for phone number input.
     */
    public static ScreenDescription createPhoneScreen(Locale locale) {
        Keyboard kbr = new Keyboard(KeyboardType.Digital);
        TextField tf = new TextField();
        // The field id is the same one the e-mail screen uses, so either screen yields its value
        // under one key.
        tf.setId("echeckaddress");
        tf.setTitle(LocalizedMessages.get("Provider.mobile.phone.number", locale));
        // The limit of 10 characters matches the ten digits the validator expects.
        tf.setMaxLength(10);
        tf.setKeyboard(kbr);
        String example = AppDefaults.getInstance().getStringValue("Provider.mobile.input.field.example", "8( ) - -");
        tf.setExampleValue(example);
        // The filter comes from configuration: the value "ru" selects MobileFilter, and any other
        // value selects VoidFilter.
        String country = AppDefaults.getInstance().getStringValue("Provider.mobile.input.filter.country", "ru");
        if ("ru".equals(country)) {
            tf.setFilter(new MobileFilter());
        } else {
            tf.setFilter(new VoidFilter());
        }
        tf.setHelp(LocalizedMessages.get("Provider.mobile.phone.help", locale));
        RegexFormatter formatter = new RegexFormatter();
        // The display mask can be overridden in configuration. Gaps are padded with spaces, and
        // the masks map is left empty, so only the default mask is supplied.
        String mask = AppDefaults.getInstance().getStringValue("Provider.mobile.input.mask", "8(***)***-****");
        formatter.setDefaultMask(mask);
        formatter.setPadding(' ');
        Map<String, String> fm = new HashMap<String, String>();
        formatter.setMasks(fm);
        tf.setFormatter(formatter);
        List<String> vr = new LinkedList<String>();
        RegexValidator validator = new RegexValidator(vr, null);
        // The pattern is added to vr after the validator has been constructed with that list.
        vr.add("^\\d{10}");
        tf.setValidator(validator);

        FieldSequence fs = new FieldSequence();
        fs.setFields(Arrays.asList(new IdentityField[]{tf}));
        ScreenDescription sd = new ScreenDescription();
        // The screen type is "digital", matching the digital keyboard, and the screen id is
        // "input".
        sd.setType("digital");
        sd.setTitle(LocalizedMessages.get("Provider.mobile.phone.screen.title", locale));
        sd.setSequence(fs);
        sd.setId("input");
        Map<String, ButtonInit> buttons = createButtons(locale);
        sd.setButtons(buttons);
        return sd;
    }

    /**
     * Create screen field prompt for e-mail.
     * @param locale locale to be used for messages
     * @return screen instance
     */
    public static ScreenDescription createEmailScreen(Locale locale) {
        // The keyboard allows any input with "en" and "symb" layouts in lower case.
        Keyboard keyboard = new Keyboard(KeyboardType.Any, Arrays.asList("en", "symb"), KeyboardCase.Lower, true, null);
        RegexValidator validator = new RegexValidator(Arrays.asList(AppDefaults.getInstance().getStringValue("Print.email.input.field.reg", "^(\\S+@\\S+?\\.[a-zA-Z]{2,6})$")), null);
        TextField lf = new TextField();
        lf.setId("echeckaddress");
        lf.setKeyboard(keyboard);
        lf.setMaxLength(80);
        lf.setValidator(validator);
        lf.setTitle(LocalizedMessages.get("Module.print.additional.check.mail.field.title", locale));
        FieldSequence fs = new FieldSequence(Arrays.asList(new IdentityField[]{lf}));
        // The screen type "letter" is passed to the constructor instead of being set with setType.
        ScreenDescription sd = new UniScreenDescription("letter");
        sd.setSequence(fs);
        sd.setTitle(LocalizedMessages.get("Module.print.additional.check.mail.title", locale));
        Map<String, ButtonInit> buttons = createButtons(locale);
        sd.setButtons(buttons);
        return sd;
    }

    /**
     * A new map is built on each call, so the two screens never share one buttons instance.
     */
    private static Map<String, ButtonInit> createButtons(Locale locale) {
        Map<String, ButtonInit> buttons = new HashMap<String, ButtonInit>();
        buttons.put("Prev", new ButtonInit(LocalizedMessages.get("Action.cancel", locale)));
        buttons.put("Next", new ButtonInit(LocalizedMessages.get("Action.next", locale)));
        return buttons;
    }

    /**
     * Localize operation according to locale:
     * set printName fields and localized fields into name fields.
     *
     * @param operation incoming operation
     * @param locale locale to localize titles
     * @return the same operation, localized in place.
     */
    public static Operation localize(Operation operation, Locale locale) {
        // The point is localized first and then the service. Both change the operation's own Point
        // and Service objects, so the returned reference is the argument itself.
        return localizeService(localizePoint(operation, locale), locale);
    }

    private static Operation localizePoint(Operation operation, Locale locale) {
        Point point = operation.getPoint();
        // A null locale, a missing point or a missing language map leaves the operation untouched.
        if (locale == null || point == null || point.getLangs() == null) {
            return operation;
        }
        // The full tag is tried first and the bare language second, for example "ru_RU" and then
        // "ru".
        PointLang pl = point.getLangs().get(locale.getLanguage() + "_" + locale.getCountry());
        if (pl == null) {
            pl = point.getLangs().get(locale.getLanguage());
        }
        // A language entry's print name wins over its name, and if both are empty the name stays
        // as it was. Without a language entry, the point's own non-empty print name replaces its
        // name.
        if (pl != null) {
            if (pl.getPrintName() != null && !pl.getPrintName().isEmpty()) {
                operation.getPoint().setName(pl.getPrintName());
            } else if (pl.getName() != null && !pl.getName().isEmpty()) {
                operation.getPoint().setName(pl.getName());
            }
        } else {
            if (point.getPrintName() != null && !point.getPrintName().isEmpty()) {
                operation.getPoint().setName(point.getPrintName());
            }
        }
        return operation;
    }

    private static Operation localizeService(Operation operation, Locale locale) {
        Service service = operation.getService();
        if (locale == null || service == null || service.getLangs() == null) {
            return operation;
        }
        // The lookup order matches localizePoint: language_country first, then the bare language.
        ServiceLang sl = service.getLangs().get(locale.getLanguage() + "_" + locale.getCountry());
        if (sl == null) {
            sl = service.getLangs().get(locale.getLanguage());
        }
        if (sl != null) {
            // Name and print name are overwritten even when the language entry holds null or empty
            // values. Print text and warning change only when the entry has non-empty values.
            operation.getService().setName(sl.getName());
            operation.getService().setPrintName(sl.getPname());
            if (sl.getPrintText() != null && !sl.getPrintText().isEmpty()) {
                operation.getService().setPrintText(sl.getPrintText());
            }
            if (sl.getWarning() != null && !sl.getWarning().isEmpty()) {
                operation.getService().setWarning(sl.getWarning());
            }
        }
        return operation;
    }

}
