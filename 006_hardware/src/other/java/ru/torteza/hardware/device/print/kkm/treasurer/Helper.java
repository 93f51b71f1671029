/*
 * Treasurer-device routines built on TreasurerApi. waitUntil polls the short state until the mode
 * and submode match. setPresenterParams leaves the current mode, enters mode 4 and reads table
 * 2,1,22, reporting device errors as a return code.
 */
package ru.torteza.hardware.device.print.kkm.treasurer;

import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.print.kkm.treasurer.msg.Messages;
import ru.torteza.hardware.device.print.kkm.treasurer.msg.TreasurerResultException;

public class Helper {
    private static final Logger log = Logger.getLogger("print");

    /**
     * Polls up to 100 times with 50 ms pauses. If the state never matches, it returns normally
     * without signalling a timeout.
     */
    public static void waitUntil(TreasurerApi api, int state, int substate) throws IOException {
        int ioCount = 0;
        try {
            for (int i = 0; i < 100; i++) {
                try {
                    TreasurerShortState shortState = api.getShortState();
                    if (shortState.getMode() == state && shortState.getSubmode() == substate) {
                        break;
                    }
                    Thread.sleep(50L);
                } catch (IOException ex) {
                    ioCount++;
                    if (ioCount == 5)
                        throw ex;
                    Thread.sleep(500L);
                }
            }
        } catch (InterruptedException ex) {
            // Restores the interrupt flag before wrapping the exception, so callers can still see
            // that the thread was interrupted.
            Thread.currentThread().interrupt();
            throw new IOException(ex);
        }
    }

    public static int setPresenterParams(TreasurerApi api, int type, int params) throws IOException {
        try {
            log.debug("Блок управления презентером, модель: " + type);
            log.debug("Выхожу из режима: ");
            // The steps run in order: exit the current mode, select mode 4, then read the table,
            // and each result goes through addResEx.
            Messages.addResEx(api.exitMode());
            log.debug("Выбираю режим программирования");
            Messages.addResEx(api.selectMode((byte) 4));
            TreasurerResult<byte[]> data = api.readTable(2, 1, 22);
            Messages.addResEx(data);
            byte conrol = data.getData()[0];
            log.debug("Читаю таблицу 2,1,22");
            log.debug("Значение: " + String.format("%02X", conrol));
            log.debug("Новое значение: " + String.format("%02X", conrol));
            if (data.getData()[0] != conrol) {
                log.debug("Записываю таблицу");
                Messages.addResEx(api.writeTable(2, 1, 22, new byte[]{conrol}));
            } else {
                log.debug("Не требуется модификация таблицы");
            }
        } catch (TreasurerResultException ex) {
            // A failure reported as TreasurerResultException is returned as its error code instead
            // of being thrown. A run with no such failure returns 0.
            return ex.getErrorCode();
        }
        return 0;
    }
}
