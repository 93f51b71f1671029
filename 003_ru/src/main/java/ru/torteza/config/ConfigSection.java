package ru.torteza.config;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Секция файла конфигурации
 *
 */

public interface ConfigSection {

    /**
     * Получение группы секции.
     *
     * @return группа
     */
    public String getGroup();

    /**
     * Получение ключа секции.
     *
     * @return ключ
     */
    public String getKey();
    
    /**
     * Чтение конфигурации из элемента
     * @param element элемент
     * @throws ParseException при ошибке разбора
     */
    public void read(Element element) throws ParseException;
    
    /**
     * Генерация точки данных конфигурации
     * @param doc документ настроек
     * @return секция конфигурации
     */
    public Node generate(Document doc);

}
