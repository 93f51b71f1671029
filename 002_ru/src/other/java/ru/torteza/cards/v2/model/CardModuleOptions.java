package ru.torteza.cards.v2.model;

/**
 * Опции для создания CardModule.
 * @see PanFilterOptions
 */
public class CardModuleOptions {
    /**
     * May be null. CardApplication then uses the PAN-filter settings from the configuration file,
     * as it also does when all four lists are null.
     */
    private final PanFilterOptions panFilter;

    /**
     * Создаёт экземпляр CardModuleOptions.
     * @param panFilter - набор опций для PAN-фильтра. Если опции заданы, они используются
     *                  вместо опций PAN-фильтра из конфигурационного файла
     */
    public CardModuleOptions(PanFilterOptions panFilter) {
        this.panFilter = panFilter;
    }

    /**
     * Возвращает опции для PAN-фильтра.
     *
     * @return опции для PAN-фильтра.
     */
    public PanFilterOptions getPanFilter() {
        return panFilter;
    }

    @Override
    public String toString() {
        return "CardModuleOptions{" + "panFilter=" + panFilter + '}';
    }
}
