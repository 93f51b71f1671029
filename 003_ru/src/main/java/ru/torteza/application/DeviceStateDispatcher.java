package ru.torteza.application;

import java.util.LinkedHashSet;
import java.util.Set;

import ru.torteza.hdw.handling.DeviceState;
import ru.torteza.hdw.handling.DeviceStateListener;

/**
 * Класс-диспетчер событий устройств.
 * В его задачу входит распределение событий слушателям.
 */
public final class DeviceStateDispatcher implements DeviceStateListener {

    /** Cписок слушателей. */
    private Set<DeviceStateListener> listeners;
    
    /**
     * Инициализирует новый экземпляр класса {@code DeviceStateDispatcher}.
     */
    public DeviceStateDispatcher() {
        // LinkedHashSet keeps listeners in registration order and ignores duplicates.
        listeners = new LinkedHashSet<>();
    }

    /** 
     * Получает список слушателей событий устройств.
     * 
     * @return Список слушателей.
     */
    public Set<DeviceStateListener> getListeners() {
        return listeners;
    }
    
    /** 
     * Производит диспетчеризацию полученного события.
     * То есть передачу его всем подписчикам.
     * 
     * @param ds Диспетчеризуемое событие.
     */
    @Override
    public final void onState(DeviceState ds) {
        // Dispatch is synchronous and in order. An exception from one listener stops delivery to
        // the rest.
        for (DeviceStateListener dsl : getListeners()) {
            dsl.onState(ds);
        }
    }
    
}
