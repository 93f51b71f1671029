/*
 * Decides whether a payment screen should offer SMS success notification and whether notification
 * counts as selected. It uses the service settings, the point's notification profile and
 * attributes, and the entered data. The overloads that take a ScreenInit only unpack the service,
 * point, data or commission and delegate. getSmsCost and getNotificationType read the point's
 * notification profile and return null or 0 when there is none.
 */
package ru.torteza.gui.utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import ru.torteza.cash.CashSchemeRegistry;
import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.gui2.screen.ScreenInit;
import ru.torteza.input.model.InputElement;
import ru.torteza.reference.point.NotificationProfile;
import ru.torteza.reference.point.Point;
import ru.torteza.reference.service.Service;
import ru.torteza.service.comission.Commission;
import ru.torteza.service.comission.CommissionStep;
import ru.torteza.service.comission.CommissionUnit;

/**
 * УТИЛИТА ДЛЯ ПРОВЕРКИ НЕОБХОДИМОСТИ ПЕЧАТИ ПРОСЬБЫ ПОДКЛЮЧИТЬ ОПОВЕЩЕНИЕ ПО SMS
 */
public class SmsSuccessVerifier {
    public static final String SMS_SUCCESS_FIELD = "sms-check";
    /**
     * Point attribute key; a value of exactly "1" turns notification off for that point.
     */
    public static final String SMS_NOTIFY_DISABLE = "atm_disable_sms_notify";
    
    public static boolean isEnabled(ScreenInit si) {
        Service service = si.getService();
        Point point = si.getPoint();
        Map<String, Object> data = si.getData();
        return isEnabled(service, point, data);
    }

    public static boolean isEnabled(Service service, Point point, Map<String, Object> data) {
        // A missing attribute is not equal to "1", so notification stays allowed.
        if ("1".equals(point.getAttributes().get(SMS_NOTIFY_DISABLE))) {
            return false;
        }
        // Profile type 2 enables notification whatever the service settings or the entered phone.
        if(point.getNotificationProfile() !=null
                && point.getNotificationProfile().getType()== 2){
            return true;
        }

        // The service names the input field that holds the phone number, and data maps field keys
        // to their elements.
        Object value = data.get(service.getSuccessSmsPhone());
        if (value instanceof InputElement) {
            InputElement ie = (InputElement) value;
            // Because && binds tighter than ||, this passes when either the original value or the
            // current value is non-empty.
            if (ie.getOriginalValue() != null && !ie.getOriginalValue().isEmpty()
                    || ie.getValue() != null && !ie.getValue().isEmpty()) {
                // Even with a phone entered, the service must have success SMS switched on, the
                // profile must carry a cost and the phone field name must be non-empty.
                if (service.getSuccessSms() && point.getNotificationProfile() != null &&
                        point.getNotificationProfile().getCost() != null &&
                        service.getSuccessSmsPhone() != null && !service.getSuccessSmsPhone().isEmpty()) {

                    return true;
                }
            }
        }
        return false;
    }
    /**
     * Applies the same service and phone checks to a list, finding the element by key. It skips
     * the disable attribute and the type-2 shortcut. The first element whose key matches and whose
     * value is non-empty gives true.
     */
    public static boolean isEnabled(Service service, Point point, List<InputElement> data) {
        if (service.getSuccessSms() && point.getNotificationProfile() != null &&
                        point.getNotificationProfile().getCost() != null &&
                        service.getSuccessSmsPhone() != null && !service.getSuccessSmsPhone().isEmpty()) {
            for (InputElement ie : data) {
                if (ie != null
                    && ie.getKey()!=null
                    && ie.getKey().equals(service.getSuccessSmsPhone())) {
                    if (ie.getOriginalValue() != null && !ie.getOriginalValue().isEmpty()
                            || ie.getValue() != null && !ie.getValue().isEmpty()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static boolean isSelected(ScreenInit si) {
        Service service = si.getService();
        Commission comm = si.getCommission();
        Point point = si.getPoint();
        return isSelected(service, comm, point);
    }

    public static boolean isSelected(Service service, Commission comm, Point point) {
        if(point.getNotificationProfile() !=null
                && point.getNotificationProfile().getType()== 2){
            return true;
        }
        // Notification is selected when any of the service commission, the service minimum
        // commission or the given commission is non-empty; a null one counts as empty.
        if (     !isEmptyCommission(service.getCommission())
                ||
                !isEmptyCommission(service.getMinComm()) 
                ||
                !isEmptyCommission(comm)) {
            return true;
        }
        return false;
    }

    /**
     * A commission is non-empty if it has a positive percent, a non-empty fixed value or any
     * steps. It is also non-empty if a unit has a non-zero fixed value and maps to a coin or
     * banknote of the configured currency.
     */
    private static boolean isEmptyCommission(Commission commission) {
        if (commission == null) return true;
        TreeSet<CommissionStep> steps = commission.getSteps();
        if (commission.getPercentValue() > 0) {
            return false;
        } else if (commission.getFixedValue() != null && !commission.getFixedValue().isEmpty()) {
            return false;
        } else if (steps != null && !steps.isEmpty()) {
            return false;
        }
        HashSet<CommissionUnit> units = commission.getUnits();
        if (units == null || units.isEmpty()) return true;
        Map<Integer, CashUnit> unitsList = new HashMap<Integer, CashUnit>();
        // Coins and banknotes are indexed by id, and a banknote that shares an id with a coin
        // replaces it.
        for (CashUnit cu : CashSchemeRegistry.forConfiguredCurrency().getCoins()) {
            unitsList.put(cu.getId(), cu);
        }
        for (CashUnit cu : CashSchemeRegistry.forConfiguredCurrency().getBanknotes()) {
            unitsList.put(cu.getId(), cu);
        }
        TreeMap<Sum, Sum> coins = new TreeMap<Sum, Sum>();
        TreeMap<Sum, Sum> notes = new TreeMap<Sum, Sum>();
        // Units are skipped if they have a zero basic sum, an id outside the configured currency,
        // or a cash unit type other than 4 or 3. Only whether anything was collected matters, not
        // which nominals.
        for (CommissionUnit unit : units) {
            if (unit.getFixedValue().getBasicSum() != 0) {
                CashUnit cu = unitsList.get(unit.getCashUnit());
                if (cu != null && cu.getType() == 4) {
                    coins.put(cu.getNominal(), unit.getFixedValue());
                } else if (cu != null && cu.getType() == 3) {
                    notes.put(cu.getNominal(), unit.getFixedValue());
                }
            }
        }
        if (!(notes.keySet().isEmpty() && coins.keySet().isEmpty())) {
            return false;
        }
        return true;
    }

    /**
     * Возвращает стоимость уведомления сообщения.
     *
     * @param point - точка.
     * @return - стоимость уведомления
     */
    public static Sum getSmsCost(Point point){
        Sum smsSum = null;
        NotificationProfile notificationProfile;
        if((notificationProfile=point.getNotificationProfile())!= null && notificationProfile.getCost()!=null){
            // The cost is passed through intValue into a new Sum.
            smsSum = new Sum(notificationProfile.getCost().intValue());
        }
        return smsSum;
    }

    /**
     * Возвращает тип оповещения  из настроечного профиля точки.
     *
     * @param point - точка.
     * @return - тип оповещения
     */
    public static short getNotificationType(Point point){
        NotificationProfile notificationProfile;
        if((notificationProfile=point.getNotificationProfile())!= null){
            return notificationProfile.getType();
        }
        return 0;
    }

}
