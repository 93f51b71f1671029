package ru.torteza.application.collection;

import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.reference.point.ServerUser;

/**
 * Запрос на инкассацию
 */
public final class CollectionRequest {

    /**
     * класс устройства, для уоторого запрошена инкассация
     */
    private DeviceClass deviceClass;

    /**
     * Инициатор
     */
    private MoneyCollectionInitiator initiator;

    /**
     * Пользователь
     */
    private ServerUser user;

    /**
     * Создается запрос с указанием, что инициатором является сам аппаратный модуль.
     * 
     * @param deviceClass
     *            необх. Класс устройства
     */
    private CollectionRequest(DeviceClass deviceClass) {
        // Delegates so the null checks live in one constructor; the initiator defaults to
        // CashInHardware with no user.
        this(deviceClass, MoneyCollectionInitiator.CashInHardware, null);
    }

    /**
     * Задать запрос
     * 
     * @param deviceClass
     *            необх. Класс устрйоства
     * @param initiator
     *            необх. Инициатор запроса
     * @param user
     *            пользователь
     */
    private CollectionRequest(
            DeviceClass deviceClass, MoneyCollectionInitiator initiator, ServerUser user) {
        // deviceClass and initiator are mandatory. A null throws NullPointerException with a
        // message, so the error appears at construction and not at first use.
        if (null == deviceClass) {
            throw new NullPointerException("DeviceClass must be specify");
        }

        if (null == initiator) {
            throw new NullPointerException("MoneyCollectionInitiator must be specify");
        }

        this.deviceClass = deviceClass;
        this.initiator = initiator;
        this.user = null;
    }

    /** класс устройства, для уоторого запрошена инкассация */
    private DeviceClass getDeviceClass() {
        return this.deviceClass;
    }

    /** Инициатор */
    private MoneyCollectionInitiator getInitiator() {
        return this.initiator;
    }

    /** Пользователь */
    private ServerUser getUser() {
        return this.user;
    }

    /** {@inheritDoc} */
    public final String toString() {
        // Lists all three fields; an absent user prints as null.
        return "CollectionRequest{" + "deviceClass=" + this.deviceClass + ", initiator=" + this.initiator + ", user="
            + this.user + '}';
    }
}
