/*
 * Runs two fixed routines on a treasurer KKM driver: polling session status until the device
 * reports mode 3, submode 0, and a sequence that confirms the open document, switches to mode 4
 * and reads table 2, row 1, field 22. Both work only through the driver passed in and keep no
 * state of their own.
 */
package ru.torteza.hardware.device.print.kkm.treasurer;

import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.print.kkm.treasurer.msg.TreasurerMessages;
import ru.torteza.hardware.device.print.kkm.treasurer.msg.TreasurerResultException;

public final class PrinterControl {
    private static final Logger log = Logger.getLogger("print");

    /**
     * Polls up to 100 times, sleeping 50 ms after a non-idle reply and 500 ms after an
     * IOException; failed reads also use up attempts, and the counter is never reset, so the fifth
     * IOException overall is rethrown. After 100 polls without idle it returns normally.
     */
    public static void waitForIdle(final ru.torteza.hardware.device.print.kkm.treasurer.TreasurerKkmDriver api, final int state, final int substate) throws IOException {
        int ioCount = 0;
        try {
            // Опрос до режима 3, подрежима 0 (не более 100 попыток)
            for (int i = 0; i < 100; i++) {
                try {
                    TreasurerState als;
                    if (((als = api.readSessionStatus()).getMode() == 3) && (als.getSubmode() == 0)) {
                        return;
                    }
                    Thread.sleep(50);
                } catch (final IOException ex) {
                    if (++ioCount == 5) {
                        throw ex;
                    }
                    Thread.sleep(500);
                }
            }
            return;
        } catch (final InterruptedException ex) {
            // Restores the interrupt flag before wrapping, so code further up still sees the
            // interrupt.
            Thread.currentThread().interrupt();
            throw new IOException(ex);
        }

    }

    public static int syncConfigTable(final ru.torteza.hardware.device.print.kkm.treasurer.TreasurerKkmDriver api, final int type) throws IOException {
        try {
            log.debug("Блок управления презентером, модель: " + type);
            log.debug("Выхожу из режима: ");
            TreasurerMessages.checkResult(api.confirmDocument());
            log.debug("Выбираю режим программирования");
            TreasurerMessages.checkResult(api.switchMode((byte) 4));
            TreasurerResult<byte[]> data;
            TreasurerMessages.checkResult(data = api.readTableField(2, 1, 22));
            final byte conrol = data.getData()[0];

            log.debug("Читаю таблицу 2,1,22");
            log.debug("Значение: " + String.format("%02X", conrol));
            log.debug("Новое значение: " + String.format("%02X", conrol));

            if (data.getData()[0] != conrol) {
                log.debug("Записываю таблицу");
                TreasurerMessages.checkResult(api.writeTableField(2, 1, 22, new byte[]{conrol}));
            } else {
                log.debug("Не требуется модификация таблицы");
            }
            return 0;
        } catch (final TreasurerResultException ex) {
            // Returns 0 once every step passes; a TreasurerResultException from any checkResult
            // call becomes its error code, while an IOException from the driver propagates.
            return ex.getErrorCode();
        }
    }

}
