package ru.torteza.hdw.dev.cpd;

import java.util.Properties;

import ru.torteza.hardware.lookup.DeviceFactory;
import ru.torteza.hdw.CreatingException;
import ru.torteza.storage.io.Serializator;

/**
 * Фабрика драйверов приема денег
 */
public interface ImplementationFactory extends DeviceFactory
{
    /**
     * Создать драйвер приема денег
     *
     * @param params параметры конфигурации драйвера
     * @param io     хранилище
     * @return драйвер приема денег
     * @throws CreatingException ошибка создания драйвера
     */
    DeviceComponents create(Properties params, Serializator io)
            throws CreatingException;
}
