/*
 * Mutable, serializable message about an update on a device, pairing a state code with an update
 * type code. The two code sets reuse the same numbers, so 0 means off as a state but software
 * update as a type; which field holds a value decides its meaning.
 */
package ru.torteza.srv.api.status;

import java.io.Serializable;

/**
 * <p>
 * Сообщение о состоянии обновления на устройстве
 *
 * </p>
 */
public class UpdateState implements Serializable {
    private static final long serialVersionUID = 0x01;
    /**
     * Обновление ПО
     */
    public static final short SOFTWARE_UPDATE_TYPE = 0;
    public static final short ADV_UPDATE_TYPE = 1;
    /**
     * Обновление данных
     */
    public static final short DATA_UPDATE_TYPE = 2;
    /**
     * Обновление отключено
     */
    public static final short UPDATE_OFF = 0;
    /**
     * Обновление включено.
     */
    public static final short UPDATE_ON = 1;
    /**
     * Обновление завершено успешно
     */
    public static final short UPDATE_SUCCSESS = 2;
    /**
     * Ошибка обновления
     */
    public static final short UPDATE_ERROR = 3;
    /**
     * Статус обновления
     */
    private short state;
    /**
     * Тип обновления на данном устройстве
     */
    private short type;

    /**
     * Both fields start at 0, that is UPDATE_OFF and SOFTWARE_UPDATE_TYPE.
     */
    public UpdateState() {
    }

    /**
     * Type keeps its default 0, which reads as SOFTWARE_UPDATE_TYPE.
     */
    public UpdateState(short state) {
        this.state = state;
    }

    public UpdateState(short state, short type) {
        this.state = state;
        this.type = type;
    }

    public short getState() {
        return state;
    }

    public void setState(short state) {
        this.state = state;
    }

    public short getType() {
        return type;
    }

    public void setType(short type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return new StringBuilder("UpdateState{").
                append("state=").append(state).
                append(", type=").append(type).
                append('}').toString();
    }
}
