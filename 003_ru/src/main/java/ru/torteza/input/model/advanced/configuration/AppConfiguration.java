package ru.torteza.input.model.advanced.configuration;

import java.io.File;

/**
 * Конфигурация программы
 */
public final class AppConfiguration {
    /**
     * Тип программного обеспечения
     */
    private SoftwareType softwareType;
    /**
     * Домашний каталог
     */
    private String homePath;
    /**
     * Пароль для декодировки пакетов
     */
    private String decryptPassword;
    /**
     * Каталог с шаблонами экранов ввода
     */
    private File dsPath;
    /**
     * Каталог для файлов декодировки
     */
    private File encodePath;
    /**
     * Бинарный каталог
     */
    private File binPath;

    /**
     * Единственный экземпляр настроек приложения
     */
    private static final AppConfiguration instance;

    /**
     * Блоировка создание по умолчанию
     */
    private AppConfiguration() {
    }

    /**
     * Получение экземпляра настроек программы
     *
     * @return Возвращает единтсвенный экземпляр настроек
     */
    public static AppConfiguration getInstance() {
        // The instance is created in the static initializer, so this never returns null, and every
        // caller shares and changes the same object.
        return instance;
    }

    /**
     * Получение типа программного обеспечения
     *
     * @return Возвращает тип программного обеспечения
     */
    public final SoftwareType getSoftwareType() {
        return softwareType;
    }

    /**
     * Установка типа программного обеспечения
     *
     * @param softwareType тип программного обеспечения
     */
    public final void setSoftwareType(SoftwareType softwareType) {
        this.softwareType = softwareType;
    }

    /**
     * Получение домашнего каталога
     *
     * @return Возвращает домашний каталог
     */
    public final String getHomePath() {
        return homePath;
    }

    /**
     * Установка домашнего каталога
     *
     * @param homePath домашний каталог
     */
    public final void setHomePath(String homePath) {
        // This root is used for sequence files; if it is unset, the concatenated path starts with
        // the text "null". Setters and getters are unsynchronized, so a value set on one thread
        // has no visibility guarantee for others.
        this.homePath = homePath;
    }

    /**
     * Получение каталога с шаблонами экранов ввода
     *
     * @return Возвращает каталог с шаблонами экранов ввода
     */
    public final File getDsPath() {
        return dsPath;
    }

    /**
     * Установка каталога с шаблонами экранов ввода
     *
     * @param dsPath каталог с шаблонами экранов ввода
     */
    public final void setDsPath(File dsPath) {
        this.dsPath = dsPath;
    }

    /**
     * Получение каталога расшировки файлов
     *
     * @return Возвращает каталог расшировки файлов
     */
    public final File getEncodePath() {
        return encodePath;
    }

    /**
     * Установка каталога расшировки файлов
     *
     * @param encodePath каталог расшировки файлов
     */
    public final void setEncodePath(File encodePath) {
        this.encodePath = encodePath;
    }

    /**
     * Получение бинарного каталога
     *
     * @return Возвращает бинарный каталог
     */
    public final File getBinPath() {
        return binPath;
    }

    /**
     * Установка бинарного каталога
     *
     * @param binPath бинарный каталог
     */
    public final void setBinPath(File binPath) {
        this.binPath = binPath;
    }

    /**
     * Получение пароля декодировки пакетов
     *
     * @return Возвращает пароль декодирования пакетов
     */
    public final String getDecryptPassword() {
        return decryptPassword;
    }

    /**
     * Установка пароля декодировки пакетов
     *
     * @param decryptPassword пароль декодировки пакетов
     */
    public final void setDecryptPassword(String decryptPassword) {
        this.decryptPassword = decryptPassword;
    }

    static {
        // Creating the instance at class load means getInstance needs no lock and always returns
        // the same object.
        instance = new AppConfiguration();
    }
}
