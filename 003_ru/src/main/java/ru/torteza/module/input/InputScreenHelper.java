/*
 * Static helpers that build what a data-entry screen needs. The ScreenInit builders combine
 * environment values, the current session's keeper sum and provider fee, and a currency rate.
 * Other helpers return sum screen descriptions and button maps, with every button created from a
 * null ButtonInit. replacePlaceholders substitutes ${key} placeholders across the InputElements of
 * a data map. The class holds no state; the ScreenInit builders read Session state each time they
 * are called.
 */
package ru.torteza.module.input;

import java.util.HashMap;
import java.util.Map;

import ru.torteza.app.session.Pack;
import ru.torteza.app.session.Session;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.cash.currency.CurrencyConverter;
import ru.torteza.gui2.screen.ScreenInit;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.screen.ButtonInit;
import ru.torteza.input.model.screen.description.SumScreenDescription;
import ru.torteza.module.Restorable;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.Service;
import ru.torteza.service.comission.Commission;
import ru.torteza.service.comission.FeeSum;

/**
 * Класс, хранящий вспомогательные методы по работе с введением данных пользователем.
 */
public final class InputScreenHelper {

    /**
     * The environment is checked before the parent, so when both are null the message names the
     * environment.
     */
    private static void checkParameters(final Environment env, final Restorable parent) throws ModuleInitException {
        if (env == null) {
            throw new ModuleInitException("Enviroment is not set");
        }

        if (parent == null) {
            throw new ModuleInitException("Parent is not set");
        }
    }

    /**
     * Requires env.getMenuItem() to be non-null, since the service and the commission are both
     * taken from that menu item.
     */
    public static ScreenInit createScreenInit(final Environment env, final Map<String, Object> data) {
        MenuItem mi = env.getMenuItem();
        return createScreenInit(env, data, mi.getService(), mi.getCommission());
    }

    public static ScreenInit createScreenInit(final Environment env, final Map<String, Object> data, final Service service, final Commission commission) {
        // With no current keeper the sum is null, and with no pack the provider fee is null.
        Keeper k = Session.getInstance().getCurrentKeeper();
        Sum sum = k == null ? null : k.getSum();
        Pack p = Session.getInstance().getPack();
        FeeSum fee = p == null ? null : p.getProviderFee();
        // Without a service the rate is 1.0. Otherwise it is looked up by the service's currency
        // code and id.
        Double rate = (service == null) ? Double.valueOf(1.0) : CurrencyConverter.findRate(service.getCurrencyCode(), service.getId());
        return new ScreenInit(service, commission, env.getDealer(), env.getPoint(), data, null, 0, 0, env.getLocale(),
                env.getServiceType(), rate, env.isPrinterError(), env.getAllowedNotes(), env.getAllowedCoins(), env.getDateOfStartPayment(), sum, env.getMenuItem(), fee);
    }

    /**
     * Builds a new description each call, with id "sum" and five buttons: the Prev, Exit and Next
     * navigation buttons plus Cbc and Commission.
     */
    public static SumScreenDescription createSumScreenDescription() {
        SumScreenDescription ssd = new SumScreenDescription();
        ssd.setId("sum");
        Map<String, ButtonInit> buttons = new HashMap<String, ButtonInit>();
        buttons.put("Prev", new ButtonInit(null));
        buttons.put("Exit", new ButtonInit(null));
        buttons.put("Next", new ButtonInit(null));
        buttons.put("Cbc", new ButtonInit(null));
        buttons.put("Commission", new ButtonInit(null));
        ssd.setButtons(buttons);
        return ssd;
    }

    /**
     * Returns a new map on each call, so a caller can change it without affecting other callers.
     */
    public static Map<String, ButtonInit> createCommissionButtons() {

        Map<String, ButtonInit> buttons = new HashMap<String, ButtonInit>();
        buttons.put("Commission", new ButtonInit(null));
        buttons.put("Prev", new ButtonInit(null));
        buttons.put("Exit", new ButtonInit(null));
        buttons.put("Next", new ButtonInit(null));

        return buttons;
    }

    private static Map<String, ButtonInit> createSkipButtons() {
        Map<String, ButtonInit> buttons = new HashMap<String, ButtonInit>();
        buttons.put("Prev", new ButtonInit(null));
        buttons.put("Exit", new ButtonInit(null));
        buttons.put("Next", new ButtonInit(null));
        buttons.put("Skip", new ButtonInit(null));
        return buttons;
    }

    /**
     * Заменяет в описании и значении InputElement последовательность <code>${key}</code> на <code>value</code>.
     *
     * @param data данные, которые используются для замены.
     */
    public static void replacePlaceholders(final Map<String, Object> data) {
        // Null data is a no-op.
        if (data == null) {
            return;
        }

        // This map is filled completely before any substitution, so an inserted value that itself
        // contains "${...}" is inserted as is and not resolved further. Only elements with both a
        // key and a value are included, so a placeholder that names an element with a null value
        // stays literal.
        Map<String, String> keyValue = new HashMap<String, String>();
        for (Object o : data.values()) {
            if (o instanceof InputElement) {
                InputElement element = (InputElement) o;
                if (element.getKey() != null && element.getValue() != null) {
                    keyValue.put(element.getKey(), element.getValue());
                }
            }
        }

        for (Object o : data.values()) {
            if (!(o instanceof InputElement)) {
                continue;
            }
            InputElement element = (InputElement) o;
            for (String key : keyValue.keySet()) {
                // While any of the three texts still contains "${", the element is replaced by a
                // new one built from its fields and stored in data under its key. The edits then
                // go to the new element, and the element first found in data keeps its text.
                if (element.getKeyTitle() != null && element.getKeyTitle().contains("${")
                        || element.getValue() != null && element.getValue().contains("${")
                        || element.getValueTitle() != null && element.getValueTitle().contains("${")) {
                    element = new InputElement(element.getKey(), element.getKeyTitle(), element.getOriginalValue(), element.getValue(), element.getValueTitle(),
                            element.getFlags());
                    data.put(element.getKey(), element);
                }

                // Example: if id1 has the value "123", the key title "Paid ${id1}" becomes "Paid
                // 123" when the loop reaches key id1. Keys are visited in HashMap order.
                if (element.getKeyTitle() != null) {
                    element.setKeyTitle(element.getKeyTitle().replace("${" + key + "}", keyValue.get(key)));
                }

                if (element.getValue() != null) {
                    element.setValue(element.getValue().replace("${" + key + "}", keyValue.get(key)));
                }

                if (element.getValueTitle() != null) {
                    element.setValueTitle(element.getValueTitle().replace("${" + key + "}", keyValue.get(key)));
                }
            }
        }
    }
}
