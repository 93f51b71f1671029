package ru.torteza.hardware.proto.payonline;

import java.io.IOException;

/**
 * Ожидание готовности ККМ к работе.
 */
public final class ReadyWaiter {
    /**
     * Опрашивает статус ККМ в ожидании выхода в рабочий режим.
     * Рабочий режим считается достигнутым при следующем значении
     * байта "Состояние ККМ": mode=4, submode=0. Опрос прекращается
     * также, если чтение статуса вернуло ненулевой код ошибки.
     * <p>
     * Метод опрашивает устройство не более 100 раз
     * с интервалом в 100 мсек.
     *
     * @param api      коммандный протокол
     * @param state    не используется
     * @param substate не используется
     *
     * @throws IOException в случае невозможности связаться с
     * устройством или возникновения ошибок протокола обмена
     */
    public static void waitReady(PayonlineKkmDriver api, int state, int substate)
            throws IOException {
        // Returns normally both when the working mode is reached and after the hundredth poll,
        // about 10 s of pauses later, so the caller cannot tell the two apart. A non-zero error
        // code also returns without an exception.
        for (int i = 0; i < 100; i++) {
            OperationResult2<DeviceStatus2> r = api.readKkmInfo();
            if (r.getError() != 0) {
                break;
            }
            DeviceStatus2 status = r.getData();
            if (status.getMode() == 4 && status.getSubMode() == 0) {
                break;
            }

            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the wait ends with an IOException.
                Thread.currentThread().interrupt();
                throw new IOException(e);
            }
        }
    }
}
