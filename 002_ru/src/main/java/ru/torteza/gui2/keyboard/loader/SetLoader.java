package ru.torteza.gui2.keyboard.loader;

import java.util.Locale;
import java.util.Map;

import ru.torteza.gui2.keyboard.KeySettings;
import ru.torteza.gui2.keyboard.SetConfiguration;

/**
 * Загрузчик конфигураций клавиш и настроечной информации
 *
 */
public interface SetLoader {
    /**
     * Загрузить конфигурацию для заданной раскладки клавиатуры
     * @param name наименование раскладки
     * @return возвращает общую информацию о конфигурации раскладки, либо null, если конфигурация не была найдена
     */
    SetConfiguration readLayout(String name);

    /**
     * Отображение клавиш ввода для раскладки
     * @return пары Ключ->значение
     */
    Map<String, String> readKeyMapping();

    /**
     * Загрузить настройки используемых клавиш
     * @param locale локаль для получения локализации
     * @return настройки используемых клавиш
     */
    Map<String, KeySettings> readKeySettings(Locale locale);
}
