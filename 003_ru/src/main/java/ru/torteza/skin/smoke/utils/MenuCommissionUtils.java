/*
 * Helpers for menu and payment screens. They filter menu items and services by their button state
 * and visibility, build step-by-step commission descriptions, and collect the input elements and
 * help text of a screen. resolveCommission is the main path. It takes the menu item's commission,
 * may replace it with a personal-number commission when the screen holds an amount, and then
 * clamps it between the service's min and max commissions by comparing the fee each one gives for
 * the same amount. getCashCommission and getCommissionForSource only gather the arguments for it
 * from a screen init object.
 */
package ru.torteza.skin.smoke.utils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import ru.torteza.app.CommissionCalculator;
import ru.torteza.cash.Sum;
import ru.torteza.gui.screen.content.menu.StateUtil;
import ru.torteza.gui.screen.menu.LayerData;
import ru.torteza.gui.screen.popup.dialog.custom.CompleteInit;
import ru.torteza.gui.utils.FieldUtil;
import ru.torteza.gui.utils.ScreenUtil;
import ru.torteza.gui.utils.menu.ComplexMenuItem;
import ru.torteza.gui.utils.menu.HotKeyVisitor;
import ru.torteza.gui.utils.menu.MenuUtils;
import ru.torteza.gui2.screen.ScreenInit;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.StoreHelper;
import ru.torteza.input.model.TransactionSum;
import ru.torteza.input.model.field.Field;
import ru.torteza.input.model.field.IdentityField;
import ru.torteza.input.model.field.InitException;
import ru.torteza.input.model.screen.description.ConfirmScreenDescription;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.reference.bwlist.PersonalNumber;
import ru.torteza.reference.bwlist.PersonalNumberType;
import ru.torteza.reference.menu.ButtonStatus;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.menu.MenuItemState;
import ru.torteza.reference.service.ServiceType;
import ru.torteza.service.comission.Commission;
import ru.torteza.service.comission.CommissionStep;
import ru.torteza.service.comission.CommissionType;
import ru.torteza.service.comission.CommissionUnit;
import ru.torteza.skin.smoke.locale.MessageBundles;

public final class MenuCommissionUtils {

    /**
     * An item with no state counts as enabled. This differs from getEnabledRootItems, which drops
     * items whose state cannot be found. The list keeps the order of the visitor's sorted items.
     */
    public static List<ComplexMenuItem> getEnabledMenuItems(boolean addHotToMax, int componentCount) {
        HotKeyVisitor vis;
        MenuUtils.processMenu(vis = new HotKeyVisitor(componentCount, addHotToMax));
        ComplexMenuItem[] sortedItems = vis.getSortedItems();

        List<ComplexMenuItem> itemsList = new ArrayList<ComplexMenuItem>();

        ComplexMenuItem[] items = sortedItems;
        int length = sortedItems.length;
        for (int i = 0; i < length; ++i) {
            ComplexMenuItem cmi = items[i];
            if (cmi.getState() == null
                    || (cmi.getState() != null
                    && (cmi.getState().getButtonStatus() != ButtonStatus.Blocked
                    && cmi.getState().getButtonStatus() != ButtonStatus.Hidden))) {
                itemsList.add(cmi);
            }
        }
        return itemsList;
    }

    /**
     * An item is kept only when StateUtil returns a state for it that is neither Blocked nor
     * Hidden. A null menu array gives an empty list.
     */
    public static List<MenuItem> getEnabledRootItems(LayerData data) {
        List<MenuItem> rootItemsList = new ArrayList<MenuItem>();
        if (data.getRoot().getMenuItems() != null) {
            MenuItem[] menuItems = data.getRoot().getMenuItems();
            int length = menuItems.length;
            for (int i = 0; i < length; ++i) {
                MenuItem mi = menuItems[i];

                MenuItemState mis = StateUtil.getState(mi, data.getMenuItemStates());
                if (mis != null
                        && mis.getButtonStatus() != ButtonStatus.Blocked
                        && mis.getButtonStatus() != ButtonStatus.Hidden) {
                    rootItemsList.add(mi);
                }
            }
        }
        return rootItemsList;
    }

    /**
     * Blocked and Hidden are treated the same, and an item without a state is never blocked.
     */
    public static boolean isItemBlocked(ComplexMenuItem cmi) {
        if (cmi.getState() != null
                && (cmi.getState().getButtonStatus() == ButtonStatus.Blocked
                || cmi.getState().getButtonStatus() == ButtonStatus.Hidden)) {
            return true;
        }
        return false;
    }

    public static boolean isStateBlocked(MenuItemState mis) {
        if (mis != null
                && (mis.getButtonStatus() == ButtonStatus.Blocked
                || mis.getButtonStatus() == ButtonStatus.Hidden)) {
            return true;
        }
        return false;
    }

    /**
     * Service types and menu items are merged into one list and sorted together by ItemComparator.
     * Only service types are filtered afterwards: those whose name starts with "#" or that are
     * flagged hidden. Menu items always stay.
     */
    public static List<Object> getVisibleServices(LayerData data) {

        LinkedList<Object> localServiceList = new LinkedList<Object>();
        ServiceType[] types = data.getRoot().getTypes();
        MenuItem[] menuItems = data.getRoot().getMenuItems();

        if (types != null) {
            localServiceList.addAll(Arrays.asList(types));
        }
        if (menuItems != null) {
            localServiceList.addAll(Arrays.asList(menuItems));
        }

        Collections.sort(localServiceList, new ItemComparator());
        ListIterator<Object> it = localServiceList.listIterator();
        while (it.hasNext()) {
            Object obj = it.next();
            if (obj instanceof ServiceType) {
                ServiceType st = (ServiceType) obj;
                if (st.getName().startsWith("#") || st.getHidden()) {
                    it.remove();
                }
            }
        }

        return localServiceList;
    }

    /**
     * Returns false only for a non-null, empty collection. A null collection yields true, and
     * hasSteps and hasNominals follow the same rule.
     */
    public static boolean hasUnits(Commission commission) {
        if (commission.getUnits() != null
                && commission.getUnits().isEmpty()) {
            return false;
        }
        return true;
    }

    public static boolean hasSteps(Commission commission) {
        if (commission.getSteps() != null
                && commission.getSteps().isEmpty()) {
            return false;
        }
        return true;
    }

    public static boolean hasNominals(Commission commission) {
        if (commission.getNominals() != null
                && commission.getNominals().isEmpty()) {
            return false;
        }
        return true;
    }

    /**
     * Relies on the set's iteration order, so a sorted set gives ascending ranges. Each step's key
     * spans from its own sum to the next step's sum, and the last step gets an open-ended "from"
     * key. With steps at 0, 500 and 1000 the keys cover 0 to 500, 500 to 1000, and from 1000.
     * Equal keys overwrite earlier entries, and the LinkedHashMap keeps insertion order.
     */
    public static Map<String, String> buildStepDescriptions(Set<CommissionStep> comStepList) {

        Map<String, String> map = new LinkedHashMap<String, String>();

        if (comStepList.isEmpty()) {
            return map;
        }

        String key, value;
        CommissionStep[] comStepsArray = comStepList.toArray(new CommissionStep[0]);

        for (int i = 0; i < comStepsArray.length; i++) {
            CommissionStep cs = comStepsArray[i];
            CommissionStep cs2;
            if (i < comStepsArray.length - 1) {
                cs2 = comStepsArray[i + 1];
                key = MessageFormat.format(MessageBundles.getMessage("Screen.std.comission.screen.fromto"), cs.getSum().getSum(), TextFormatter.formatSum(cs2.getSum()));
            } else {
                key = MessageFormat.format(MessageBundles.getMessage("Screen.std.comission.screen.from"), TextFormatter.formatSum(cs.getSum()));
            }
            // A positive percent and a positive fixed sum both appear. A positive percent alone
            // gets the percent text. In every other case only the fixed sum is shown, including
            // when both are zero.
            if (cs.getFixedValue().getSum() > 0 && cs.getPercentValue() > 0) {
                value = MessageFormat.format(MessageBundles.getMessage("Screen.std.comission.screen.step.percentfix"), cs.getPercentValue(), TextFormatter.formatSum(cs.getFixedValue()));
            } else if (cs.getPercentValue() > 0) {
                value = MessageFormat.format(MessageBundles.getMessage("Screen.std.comission.screen.step.percent"), cs.getPercentValue());
            } else {
                value = TextFormatter.formatSum(cs.getFixedValue());
            }
            map.put(key, value);
        }

        return map;
    }

    public static boolean hasFixedValue(CommissionUnit unit) {
        if (unit.getFixedValue() != null && unit.getFixedValue().getSum() > 0) {
            return true;
        }
        return false;
    }

    /**
     * True only for the "#sum" key holding an InputElement, so resolveCommission compares personal
     * numbers against the entered amount field.
     */
    private static boolean isSumElement(Object obj, String key) {
        if (obj instanceof InputElement && "#sum".equals(key)) {
            return true;
        }
        return false;
    }

    /**
     * Commissions match by id, and a null on either side never matches.
     */
    private static boolean isSameCommission(Commission comm, Commission comm2) {
        if (comm != null && comm2 != null
                && comm2.getId() == comm.getId()) {
            return true;
        }
        return false;
    }

    /**
     * A TransactionSum holds an integer scaled by its fraction digits: 12345 with 2 digits becomes
     * 123.45. Typed text must match the whole pattern of digits, optionally followed by a dot and
     * at most two decimals. "100", "100." and "100.50" are accepted, while "1,5" and "" give null.
     */
    private static Sum extractSum(Map<String, Object> screenData) {
        Sum sum;
        if (screenData != null
                && screenData.get("#sum") != null) {
            Object obj = screenData.get("#sum");
            if (obj instanceof TransactionSum) {
                TransactionSum ts = (TransactionSum) obj;
                sum = new Sum((double) ts.getSum() * Math.pow(10D, (double) (-ts.getFractionDigits())));
            } else {
                if (obj instanceof InputElement) {
                    InputElement sumIE = (InputElement) obj;
                    if (sumIE.getValue().matches("^\\d+(\\.\\d{0,2})?")) {
                        sum = new Sum(Double.parseDouble(sumIE.getValue()));
                    } else {
                        sum = null;
                    }
                } else {
                    sum = null;
                }
            }
        } else {
            sum = null;
        }
        return sum;

    }

    /**
     * Confirm screens that list their fields use that list and its order. Other screens use every
     * key in the screen data. The cast is sound because isHiddenElement returns true for anything
     * that is not an InputElement.
     */
    public static List<InputElement> getInputElements(ScreenDescription sd, ScreenInit si) {

        Collection<String> keys;
        List<String> fields = null;

        if (sd instanceof ConfirmScreenDescription) {
            ConfirmScreenDescription csd = (ConfirmScreenDescription) sd;
            fields = csd.getFields();
        }

        if (fields == null || fields.isEmpty()) {
            keys = si.getData().keySet();
        } else {
            keys = fields;
        }

        Object obj;
        List<InputElement> ieList = new ArrayList<InputElement>();
        for (String key : keys) {
            obj = si.getData().get(key);
            if (!isHiddenElement(obj)) {
                ieList.add((InputElement) obj);
            }
        }
        return ieList;

    }

    /**
     * inputSum must be a Sum or null, because any other type fails the cast.
     */
    public static Commission getCashCommission(ScreenInit init, Object inputSum) {
        Sum sum = null;
        if (inputSum != null) {
            sum = (Sum) inputSum;
        }
        return resolveCommission(
            sum, init.getMenuItem().getCommission(), init.getService().getCommission(),
            init.getService().getMinComm(), init.getMenuItem().isIgnoreMinMaxCommission(),
            init.getData(), init.getDateOfStartPayment(), "CASH");

    }

    public static Commission getCommissionForSource(CompleteInit init, String source) {
        return resolveCommission(
            null, init.getMenuItem().getCommission(), init.getService().getCommission(),
            init.getService().getMinComm(), init.getMenuItem().isIgnoreMinMaxCommission(),
            init.getData(), init.getDateOfStartPayment(), source);
    }

    /**
     * screenData is read for "pernumbers" before extractSum checks for null, so callers must pass
     * a non-null map.
     */
    public static Commission resolveCommission(
            Sum inputSum, Commission miCommission,
            Commission maxCommission, Commission minCommission,
            boolean ignoreMinMaxCommission, Map<String, Object> screenData,
            Date dateOfStartPayment, String paySource) {

        PersonalNumber[] personalNumbers = (PersonalNumber[]) screenData.get("pernumbers");
        Sum sum = inputSum;
        Sum dataSum;
        Commission curCommission = miCommission;

        // Personal numbers are checked only when the screen holds a parsable amount. For each
        // number, the loop compares the "#sum" element's value with that number. A White match
        // replaces the commission, and a later matching White number overrides an earlier one. The
        // break leaves only the inner key loop.
        if ((dataSum = extractSum(screenData)) != null) {
            sum = dataSum;
            if (personalNumbers != null
                    && personalNumbers.length > 0) {

                for (PersonalNumber pn : personalNumbers) {
                    Object obj;
                    InputElement value;

                    for (String key : screenData.keySet()) {
                        obj = screenData.get(key);
                        if (isSumElement(obj, key)) {
                            value = (InputElement) obj;
                            if (value.getValue().equals(pn.getNumber())) {
                                if (pn.getType() == PersonalNumberType.White) {
                                    curCommission = pn.getCommission();
                                }
                                break;
                            }
                        }
                    }
                }
            }
        }

        // Falls back to a zero direct commission, so the clamping below always has something to
        // calculate with.
        if (curCommission == null) {
            Logger.getLogger("gui").error("MenuItem or personal commission is null!");
            curCommission = new Commission(0, "nullcommission", CommissionType.Direct, 0.0, new Sum(0));
        }

        // Returns the chosen commission without clamping. When min and max are the same commission
        // by id, that commission is returned without comparing fees.
        if (ignoreMinMaxCommission) {
            return curCommission;
        } else if (isSameCommission(minCommission, maxCommission)) {
            return maxCommission;
        }

        Sum maxCom, minCom, com;
        // With no amount entered, fees are compared at a sum of 1000.
        Sum compareSum = (sum != null) ? sum : new Sum(1000);

        // The min check runs before the max check, so max wins when both apply. Say the fee at the
        // compare sum is 5 for the current commission, 10 for min and 8 for max. Min replaces the
        // current commission because 10 > 5, then max replaces min because 10 > 8.
        if (minCommission != null) {
            minCom = CommissionCalculator.calcCommission(compareSum, null, minCommission, null, null, null, dateOfStartPayment, paySource);
            com = CommissionCalculator.calcCommission(compareSum, null, curCommission, null, null, null, dateOfStartPayment, paySource);
            if (minCom.compareTo(com) > 0) {
                curCommission = minCommission;
            }
        }

        if (maxCommission != null) {
            maxCom = CommissionCalculator.calcCommission(compareSum, null, maxCommission, null, null, null, dateOfStartPayment, paySource);
            com = CommissionCalculator.calcCommission(compareSum, null, curCommission, null, null, null, dateOfStartPayment, paySource);
            if (maxCom.compareTo(com) < 0) {
                curCommission = maxCommission;
            }
        }

        return curCommission;
    }

    /**
     * Drops fields flagged as existing whose id is absent from the screen data. Fields that are
     * not flagged are always kept.
     */
    public static List<IdentityField> getInitFields(ScreenDescription sd, ScreenInit si) throws InitException {
        List<IdentityField> initFields = sd.getSequence().initFields(ScreenUtil.toModel(si.getData()));
        Iterator<IdentityField> iterator = initFields.iterator();
        while (iterator.hasNext()) {
            Field field = iterator.next();
            if (field.isExist() && !(si.getData().containsKey(field.getId()))) {
                iterator.remove();
            }
        }

        return initFields;
    }

    /**
     * True when the sequence's field list is null or empty.
     */
    public static boolean hasNoFields(ScreenDescription sd) {
        if (sd.getSequence().getFields() != null
                && !sd.getSequence().getFields().isEmpty()) {
            return false;
        }
        return true;
    }

    /**
     * Turns newlines into <br>, adds the <html> prefix, then fills template values from the screen
     * data. Null or empty help gives "".
     */
    public static String getHelpText(String help, ScreenInit si) {
        if (help != null && !help.isEmpty()) {
            String result = help;
            if (help.contains("\n")) {
                result = help.replace("\n", "<br>");
            }
            return FieldUtil.getHelp(StoreHelper.processHelpTemplate(TextFormatter.wrapHtml(result), si.getData()));
        }
        return "";
    }

    /**
     * An element counts as hidden when its key starts with "#" and bit 1 of its flags is set. Any
     * value that is not an InputElement is hidden too.
     */
    private static boolean isHiddenElement(Object obj) {
        if (!(obj instanceof InputElement)) {
            return true;
        }
        InputElement ie = (InputElement) obj;
        if (ie.getKey().startsWith("#")
                && (ie.getFlags() & 1) != 0) {
            return true;
        }
        return false;

    }

}
