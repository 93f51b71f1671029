package ru.torteza.reference.menu;

import java.io.Serializable;

import ru.torteza.cash.unit.CashUnit;
import ru.torteza.cash.unit.CashUnitProfile;
import ru.torteza.reference.service.Service;
import ru.torteza.service.comission.Commission;

/**
 * Элемент меню
 */
public class MenuItem implements Serializable {

    /**
     * Bit 1 of flags. Flags combine with OR, e.g. 3 means both FLAG_SPEC_BUTTON and
     * FLAG_ONLINE_ON_FAIL.
     */
    public static final short FLAG_SPEC_BUTTON = 1;
    /** Разрешено переходить в онлайн при ошибке */
    public static final short FLAG_ONLINE_ON_FAIL = 2;
    /**
     * Fixed so serialized menu items stay compatible; changing it breaks reading of previously
     * serialized items.
     */
    static final long serialVersionUID = 2440727064982518595L;
    /**
     * id пункта меню
     */
    private int idMenuItem;
    /**
     * Drives hashCode, and equals when idMenuItem is not positive.
     */
    private Service service;
    /**
     * комиссия
     */
    private Commission commission;
    /**
     * Является ли данная кнопка кнопкой горячего набора
     */
    private boolean hotKey;
    /**
     * Позиция горячего набора
     */
    private Short hotkeyPosition;
    /**
     * Признак проверки
     */
    private boolean verify;
    /**
     * Является ли кнопка спецкнопкой
     */
    private boolean specialButton;
    /**
     * Порядок следования
     */
    private short sortOrder;
    /**
     * Флаги кнопки
     */
    private short flags;
    /**
     * Stored by reference; the copy constructor shares this array with the source item.
     */
    private CashUnit[] units;
    private MenuItemSchedule[] schedules;
    /**
     * Убирать неактивные услуги
     */
    private boolean hideUnactive;
    /**
     * Игнорировать минимальную и максимальную комиссию
     */
    private boolean ignoreMinMaxCommission;
    private CashUnitProfile cashUnitProfile;
    /**
     * Ставка
     */
    private Integer rate;
    /**
     * Тип экрана
     */
    private String screenType;
    /**
     * декор
     */
    private String decor;

    /**
     * конструктор
     */
    public MenuItem() {
    }

    /** Copy constructor */
    public MenuItem(MenuItem oth) {
        // Shallow copy: service, commission, units, schedules and cashUnitProfile are shared with
        // the source.
        this.idMenuItem = oth.idMenuItem;
        this.service = oth.service;
        this.commission = oth.commission;
        this.hotKey = oth.hotKey;
        this.hotkeyPosition = oth.hotkeyPosition;
        this.verify = oth.verify;
        this.specialButton = oth.specialButton;
        this.sortOrder = oth.sortOrder;
        this.flags = oth.flags;
        // Only the array reference is copied, so changing an element is visible through both
        // items.
        this.units = oth.units;
        this.schedules = oth.schedules;
        this.hideUnactive = oth.hideUnactive;
        this.ignoreMinMaxCommission = oth.ignoreMinMaxCommission;
        this.rate = oth.rate;
        this.cashUnitProfile = oth.cashUnitProfile;
        this.screenType = oth.screenType;
        this.decor = oth.decor;
    }

    /**
     * возвращает id пункта меню
     */
    public int getIdMenuItem() {
        return idMenuItem;
    }

    /**
     * устанавливает id пункта меню
     */
    public void setIdMenuItem(int idMenuItem) {
        this.idMenuItem = idMenuItem;
    }

    /**
     * Получить данные комиссии
     *
     * @return комиссия
     */
    public Commission getCommission() {
        return commission;
    }

    /**
     * установить данные комиссии
     *
     * @param commission что установить
     */
    public void setCommission(Commission commission) {
        this.commission = commission;
    }

    /**
     * Является ли данная кнопка кнопкой горячего набора
     *
     * @return флаг
     */
    public boolean isHotKey() {
        return hotKey;
    }

    /**
     * установить признак горячей клавиши
     *
     * @param hotKey признак
     */
    public void setHotKey(boolean hotKey) {
        this.hotKey = hotKey;
    }

    /**
     * получить данные услуги
     *
     * @return данные услуги
     */
    public Service getService() {
        return service;
    }

    /**
     * установить данные услуги
     *
     * @param service данные
     */
    public void setService(Service service) {
        this.service = service;
    }

    /**
     * Возвращает модули данного пункта меню
     *
     * @return массив модулей
     */
    public CashUnit[] getUnits() {
        return units;
    }

    /**
     * установить модули данного пункта меню
     *
     * @param units массив модулей
     */
    public void setUnits(CashUnit[] units) {
        this.units = units;
    }

    /**
     * Нужно ли проверять
     *
     * @return признак
     */
    public boolean isVerify() {
        return verify;
    }

    /**
     * Установить признак проверки
     *
     * @param verify флаг
     */
    public void setVerify(boolean verify) {
        this.verify = verify;
    }

    /**
     * Является ли данная кнопка спец кнопкой
     *
     * @return признак
     */
    public boolean isSpecialButton() {
        return specialButton;
    }

    /**
     * Установить признак спецкнопки
     *
     * @param specialButton признак
     */
    public void setSpecialButton(boolean specialButton) {
        this.specialButton = specialButton;
    }

    /**
     * Вывести порядок сортировки
     *
     * @return порядок сортировки
     */
    public short getSortOrder() {
        return sortOrder;
    }

    /**
     * Установить порядок сортировки
     */
    public void setSortOrder(short sortOrder) {
        this.sortOrder = sortOrder;
    }

    /**
     * Возвращает флаги кнопки
     *
     * @return комбинация FLAG_SPEC_BUTTON и FLAG_ONLINE_ON_FAIL
     */
    public short getFlags() {
        return flags;
    }

    /**
     * Установить флаги
     */
    public void setFlags(short flags) {
        // Replaces every bit; to add one flag, OR it with getFlags() first.
        this.flags = flags;
    }

    /**
     * Возвращает позицию для горячего набора
     *
     * @return позиция
     */
    public Short getHotkeyPosition() {
        return hotkeyPosition;
    }

    /**
     * Устанавливает позицию для горячего набора для данной кнопки
     */
    public void setHotkeyPosition(Short hotkeyPosition) {
        // Independent of hotKey; setting a position does not change isHotKey().
        this.hotkeyPosition = hotkeyPosition;
    }

    /**
     * Расписание для кнопки
     *
     * @return расписание
     */
    public MenuItemSchedule[] getSchedules() {
        // Null until set, and never carried over by the copy constructor.
        return schedules;
    }

    /**
     * @param schedules расписание
     */
    public void setSchedules(MenuItemSchedule[] schedules) {
        this.schedules = schedules;
    }

    public boolean isHideUnactive() {
        return hideUnactive;
    }

    public void setHideUnactive(boolean hideUnactive) {
        this.hideUnactive = hideUnactive;
    }

    public boolean isIgnoreMinMaxCommission() {
        return ignoreMinMaxCommission;
    }

    public void setIgnoreMinMaxCommission(boolean ignoreMinMaxCommission) {
        this.ignoreMinMaxCommission = ignoreMinMaxCommission;
    }

    public CashUnitProfile getCashUnitProfile() {
        return cashUnitProfile;
    }

    public void setCashUnitProfile(CashUnitProfile cashUnitProfile) {
        this.cashUnitProfile = cashUnitProfile;
    }

    /**
     * Null when unset; the copy constructor always leaves it null.
     */
    public Integer getRate() {
        return rate;
    }

    public void setRate(Integer rate) {
        this.rate = rate;
    }

    public String getScreenType() {
        return screenType;
    }

    public void setScreenType(String screenType) {
        this.screenType = screenType;
    }

    public String getDecor() {
        return decor;
    }

    public void setDecor(String decor) {
        this.decor = decor;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final MenuItem other = (MenuItem) obj;
        // When either id is positive, the ids alone decide equality, ignoring service and commission:
        // two items with id 5 are equal even with different services.
        if (idMenuItem > 0 || other.idMenuItem > 0) {
            return idMenuItem == other.idMenuItem;
        } else if (this.service != other.service && (this.service == null || !this.service.equals(other.service))) {
            return false;
        }
        // For id 0 or below, items are equal when service and commission are both equal or both
        // null.
        return this.commission == other.commission || this.commission != null && this.commission.equals(other.commission);
    }

    @Override
    public int hashCode() {
        // The hash depends on a positive id, otherwise only on service; commission does not affect it.
        int hash = 7;
        if (idMenuItem > 0) {
            return 71 * hash + idMenuItem;
        }
        hash = 71 * hash + (this.service != null ? this.service.hashCode() : 0);
        return hash;
    }

    @Override
    public String toString() {
        // Omits id, hotkey data, flags, units and schedules.
        return "MenuItem[service=" + service + ",comission=" + commission + ",sort=" + sortOrder + ",cashUnitProfile=" +
                cashUnitProfile + ",screenType = " + screenType + ",decor = " + decor + "]";
    }
}
