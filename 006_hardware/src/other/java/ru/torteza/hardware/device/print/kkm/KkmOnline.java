package ru.torteza.hardware.device.print.kkm;

import java.io.IOException;

/**
 * Дополнительная функциональность для онлайн-ккм
 */
public interface KkmOnline {
    /**
     * Печатает последние Z-отчёты
     * @param count количество отчётов
     * @return результат печати
     */
    ReportResult printLastZreports(int count) throws IOException;
}
