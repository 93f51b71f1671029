package ru.torteza.gui.utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import ru.torteza.cash.CashFactory;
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
 * Базовый класс определения необходимости отправки чеков
 */
public class SmsSuccessVerifier {

    public static final String SMS_SUCCESS_FIELD = "sms-check";

    /**
     * A point attribute. The value "1" turns SMS notification off.
     */
    public static final String SMS_NOTIFY_DISABLE = "atm_disable_sms_notify";

    /**
     * Нужен ли вообще телефон для отправки
     * @param si - параметры экрана
     * @return о необходимости телефона
     */
    public static boolean isEnabled(ScreenInit si) {
        Service service = si.getService();
        Point point = si.getPoint();
        Map<String, Object> data = si.getData();
        return isEnabled(service, point, data);
    }

    /**
     * Нужен ли вообще телефон для отправки
     * @param service - услуга
     * @param point - точка приема
     * @param data - Данные из инпута и фронден процессинга в диалоге с пользователем
     * @return о необходимости телефона
     */
    public static boolean isEnabled(Service service, Point point, Map<String, Object> data) {
      // The point-level disable flag is checked first and overrides everything, including
      // notification type 2.
      if( "1".equals( point.getAttributes().get(SMS_NOTIFY_DISABLE) ) ){
        return false;
      }
        // тип уведомления 2 - SMS
        if (point.getNotificationProfile() != null && point.getNotificationProfile().getType() == 2) {
            return true;
        }
        // The phone field is looked up under the key named by the service. A value that is not an
        // InputElement counts as no phone.
        Object get = data.get(service.getSuccessSmsPhone());
        if (get instanceof InputElement){
            InputElement ie = (InputElement)get;
            // && binds tighter than ||, so either a non-empty original value or a non-empty value
            // is enough.
            if (ie.getOriginalValue()!=null && !ie.getOriginalValue().isEmpty() || ie.getValue()!=null && !ie.getValue().isEmpty()) {
                return service.getSuccessSms() && point.getNotificationProfile() != null &&
                        point.getNotificationProfile().getCost() != null && service.getSuccessSmsPhone() != null && !service.getSuccessSmsPhone().isEmpty();
            }
        }
        return false;
    }

    /**
     * Нужен ли вообще телефон для отправки
     * @param service - услуга
     * @param point - точка приема
     * @param data - Данные из инпута и фронден процессинга в диалоге с пользователем
     * @return о необходимости телефона
     */
    public static boolean isEnabled(Service service, Point point, List<InputElement> data) {
        // Unlike the map overload, this one ignores the point disable flag and notification type
        // 2. The element list is scanned only when the service and profile checks pass. Null
        // elements and elements without a key are skipped.
        if (service.getSuccessSms() && point.getNotificationProfile() != null &&
                point.getNotificationProfile().getCost() != null && service.getSuccessSmsPhone() != null && !service.getSuccessSmsPhone().isEmpty()) {
            for (InputElement ie: data) {
                if (ie != null && ie.getKey() != null && ie.getKey().equals(service.getSuccessSmsPhone())) {
                    if (ie.getOriginalValue()!=null && !ie.getOriginalValue().isEmpty() || ie.getValue()!=null && !ie.getValue().isEmpty()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Происходит ли взимание денег
     * @param si - параметры диалога
     * @return о взимании денег
     */
    public static boolean isSelected(ScreenInit si) {
        Service service = si.getService();
        return isSelected(service, si.getCommission(), si.getPoint());
    }

    /**
     * происходит ли взимание денег
     * @param service - услуга
     * @param comm - коммиссия
     * @param point - точка приема
     * @return о взимании денег
     */
    public static boolean isSelected(Service service, Commission comm, Point point) {
        // Notification type 2 means money is charged whatever the commission.
        if (point.getNotificationProfile() != null && point.getNotificationProfile().getType() == 2) {
            return true;
        }
        // Money is charged if any of the service commission, the service minimum commission or the
        // given commission is non-empty.
        return!isEmptyCommission(service.getCommission()) || !isEmptyCommission(service.getMinComm()) || !isEmptyCommission(comm);
    }

    /** пустая коммиссия
     * @param commission - коммиссия
     * @return о пустоте
     */
    private static boolean isEmptyCommission(Commission commission){
        // Null counts as empty. A commission is non-empty if it has a positive percent, a
        // non-blank fixed value, any step, or a unit with a non-zero fixed value bound to a known
        // coin or note unit.
        if (commission == null){
           return true;
        }

        TreeSet<CommissionStep> steps = commission.getSteps();
        double percent = commission.getPercentValue();
        if (percent > 0){
            return false;
        }
        String fixValue = commission.getFixedValue();
        if (fixValue != null && !fixValue.isEmpty()){
            return false;
        }
        if (steps != null && !steps.isEmpty()){
            return false;
        }
        HashSet<CommissionUnit> units = commission.getUnits();
        if (units != null && !units.isEmpty()){
            // Coins are registered before notes, so a note unit that shares an id with a coin
            // replaces it.
            Map<Integer, CashUnit> unitsList = new HashMap<>();
            for(CashUnit cu: CashFactory.getDefaultInstance().getCoinUnits()){
                unitsList.put(cu.getId(), cu);
            }
            for(CashUnit cu: CashFactory.getDefaultInstance().getCashUnits()){
                unitsList.put(cu.getId(), cu);
            }
            TreeMap<Sum, Sum> coins = new TreeMap<Sum, Sum>();
            TreeMap<Sum, Sum> notes = new TreeMap<>();
            for(CommissionUnit unit: units){
                // Units with a zero fixed amount never make the commission non-empty.
                if (unit.getFixedValue().getBasicSum() == 0) continue;
                CashUnit cu = unitsList.get(unit.getCashUnit());
                // тип 4 - монеты, тип 3 - купюры
                if (cu != null && cu.getType() == 4){
                    coins.put(cu.getNominal(), unit.getFixedValue());
                }   else if (cu != null && cu.getType() == 3){
                    notes.put(cu.getNominal(), unit.getFixedValue());
                }
            }
            // The maps are keyed by nominal only to test for emptiness. Their contents are not
            // used further.
            if (!notes.keySet().isEmpty() || !coins.keySet().isEmpty()){
                return false;
            }
        }
        return true;
    }

    /**
     * получение стоимости смс
     * @param point -точка приема
     * @return стоимость смс
     */
    public static Sum getSmsCost(Point point){
        // Null when there is no profile or no cost. intValue drops any fractional part of the
        // cost.
        Sum smsSum = null;
        NotificationProfile notificationProfile = point.getNotificationProfile();
        if (notificationProfile != null && notificationProfile.getCost() != null) {
            smsSum = new Sum(notificationProfile.getCost().intValue());
        }
        return smsSum;
    }

    /**
     * Получение типа дополнительного взимания средств
     * @param point - точка приема
     * @return Тип дополнительного взимания средств, 0 если профиль уведомлений не задан
     */
    public static short getNotificationType(Point point){
        NotificationProfile notificationProfile = point.getNotificationProfile();
        if (notificationProfile != null) {
            return notificationProfile.getType();
        }
        return 0;
    }

}
