package ru.torteza.hardware.device.print.connection;

import java.io.File;
import java.io.IOException;

import ru.torteza.hardware.device.print.pos.PrintOptions;
import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.io.Port;

/**
 * Базовый API принтеров
 */
public interface PrinterApi {

    /**
     * Status value meaning no error. Compare status codes against this name rather than a bare
     * literal. Like any interface field it is implicitly public static final, so implementing
     * classes see it unqualified.
     */
    int STATUS_OK = 0;
    /**
     * Mode value to pass to setMode when no other mode is chosen. This interface does no range
     * check on mode, so any int reaches the implementation unchanged. The constant is inherited by
     * every PrinterApi implementation.
     */
    int MODE_DEFAULT = 3;

    /**
     * задает некоторые параметры печати PrintOptions
     *
     * @param opt класс параметров
     * @throws IOException возникло исключение неверный метод настройки или
     * ошибка передачи данных
     */
    public void setConfig(PrintOptions opt) throws IOException;

    /**
     * Устанавливает статус модели принтера
     *
     * @param model модель
     * @throws IOException в случае исключения port не корректно установлен
     */
    public void setModel(String model) throws IOException;

    /**
     * Устанавливает статус режима печати принтера
     *
     * @param mode режим работы
     * @throws IOException в случае исключения port не корректно установлен
     */
    public void setMode(int mode) throws IOException;

    /**
     * Осуществляет сброс принтера
     *
     * @throws IOException в случае исключения port не корректно установлен
     */
    public void reset() throws IOException;

    /**
     * Отдаёт команду на обрезку бумаги
     *
     * @throws IOException в случае исключения port не корректно установлен
     */
    public void cut() throws IOException;

    /**
     * Устанавливает плотность печати
     *
     * @param density коэффициент плотности
     * @throws IOException в случае исключения port не корректно установлен
     */
    public void setDensity(int density) throws IOException;

    /**
     * Подача ленты на позицию вырезки
     *
     * @throws IOException в случае исключения port не корректно установлен
     */
    public void feed() throws IOException;

    /**
     * Отправляет принтеру файл
     *
     * @param file файл
     * @throws IOException в случае исключения port не корректно установлен
     */
    public void sendFile(File file) throws IOException;

    /**
     * Резервирует место под файл во внутренней памяти принтера
     *
     * @param filename имя файла
     * @param size размер файла
     * @throws IOException в случае исключения
     */
    public void reserveFile(String filename, int size) throws IOException;

    /**
     * Возвращает статус принтера
     *
     * @return статус принтера
     * @throws IOException в случае исключения port не корректно установлен или
     * не возможно передать запрос получить статус в принтер
     */
    public PrinterStatus getStatus() throws IOException;

    /**
     * Производит обращение к принтеру и возвращает его идентификатор
     *
     * @return идентификатор
     * @throws IOException в случае исключения port
     */
    public int getModelId() throws IOException;

    /**
     * Возвращает используемый порт
     *
     * @return Port
     */
    public Port getPort();

    /**
     * Возвращает прошивку принтера.
     *
     * @return прошивка принтера
     */
    public String getFirmware();

    /**
     * Возвращает модель принтера.
     *
     * @return модель принтера
     */
    public String getModel();

    /**
     * Возвращает название API.
     *
     * @return тип
     */
    public String getName();
}
