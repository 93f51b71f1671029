/*
 * Takes a Z-report from the device, either into the device's report buffer or onto paper.
 * handleZReport reads the model and, for models with a buffer, asks for the report to be stored.
 * When the buffer is full, it falls back to paper only for models with a retractor and only when
 * the control allows it. Models without a buffer go to paper through printZReportInMode if
 * allowed. Each successful path selects mode 3, reads the report info, waits for mode 3 submode 0
 * and hands the info to baseKkm. Results are int codes: 0 is success, -1 means paper printing was
 * not allowed.
 */
package ru.torteza.hardware.device.print.kkm.atol;

import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.print.kkm.AbstractKkmDevice;
import ru.torteza.hardware.device.print.kkm.KkmStatusQuery;
import ru.torteza.hardware.device.print.kkm.atol.msg.AtolResultException;
import ru.torteza.hardware.device.print.kkm.atol.msg.MessageUtil;
import ru.torteza.srv.connector.ZReportInfo;

/**
 * Класс обработки Z-отчетов для Атола.
 */
public final class AtolZReports {

    /**
     * Uses the same print logger name as AtolPrinter.
     */
    private static final Logger LOG = Logger.getLogger("print");

    /**
     * Checks if is capable to store/cache at least few report in the own internal memory.
     * @param model an ID of the model
     * @return true if store report in memory
     */
    private static boolean supportsZReportBuffer(final int model) {
        // Models 41, 45 and 46 take the buffered path in handleZReport.
        if (model == 46 || model == 45 || model == 41) {
            return true;
        }
        return false;
    }

    /**
     * Checks if is capable to feed the paper to the paper cutter.
     * @param model an ID of the model
     * @return true if paper can be fed automatically on purpose
     */
    private static boolean supportsRetractor(final int model) {
        // Models 37, 38, 41 and 45 may fall back to paper when the buffer is full.
        if (model == 38 || model == 45 || model == 37 || model == 41)  {
            return true;
        }
        return false;
    }

    /**
     * Waits device to report mode 3 with submode 0.
     * @param api the device instance to use
     * @throws IOException if any errors related to communication with device occur
     */
    private static void waitForIdle(final AtolKkmDriver api, final int state, final int substate)
            throws IOException {
        // Counts failed status reads across the whole wait, not only failures in a row.
        int tries = 0;
        try {
            // Polls up to 100 times, 50 ms apart while the device is busy. A device that never
            // becomes idle costs at least 5 s, after which the method returns without error.
            for (int i = 0; i < 100; i++) {
                try {
                    // wait finish
                    final AtolState atolState = api.readStatus();
                    if (atolState.getMode() == 0x03 && atolState.getSubmode() == 0x00) {
                        break;
                    } else {
                        Thread.sleep(50L);
                    }
                } catch (IOException exception) {
                    // The fifth failed read is rethrown; each earlier failure pauses 500 ms and
                    // uses up one of the 100 polls.
                    if (++tries == 5) {
                        throw exception;
                    }
                    Thread.sleep(500L);
                }
            }
        } catch (InterruptedException exception) {
            // Restores the interrupt flag before wrapping, so callers further up can still see it.
            Thread.currentThread().interrupt();
            throw new IOException(exception);
        }
    }

    private static int printZReportInMode(final AtolKkmDriver api, final int model,
                                          final AbstractKkmDevice baseKkm)
            throws IOException, AtolResultException {
        try {
            // Clears bit 0x20 of table setting 2,1,22 for models 0x25 and 0x29; for other models
            // the setting is left as read.
            setTableFlags(api, model, 0x01);
            LOG.info("\u0412\u044b\u0445\u043e\u0436\u0443 \u0438\u0437 \u0440\u0435\u0436\u0438\u043c\u0430: ");
            MessageUtil.checkResult(api.feedPaper());
            LOG.info("\u0412\u044b\u0431\u0438\u0440\u0430\u044e \u0440\u0435\u0436\u0438\u043c Z-\u043e\u0442\u0447\u0435\u0442\u043e\u0432");
            MessageUtil.checkResult(api.selectMode((byte) 0x03));
            // Read before the report is taken, and handed to baseKkm only after the device is idle
            // again.
            final ZReportInfo zReport = api.getZReportInfo();
            LOG.info("\u0421\u043d\u0438\u043c\u0430\u044e Z-\u043e\u0442\u0447\u0435\u0442 \u0438\u0437 \u043f\u0430\u043c\u044f\u0442\u0438. "
                            + "\u041e\u0434\u043d\u043e\u0432\u0440\u0435\u043c\u0435\u043d\u043d\u043e \u043e\u0442\u043a\u043b\u044e\u0447\u0430\u0435\u043c \u0441\u043d\u044f\u0442\u0438\u0435 \u043e\u0442\u0447\u0435\u0442\u043e\u0432 \u0432 \u043f\u0430\u043c\u044f\u0442\u044c");
            // The paper path finishes the document here, where the buffered path cancels it
            // instead.
            MessageUtil.checkResult(api.finishDocument());
            LOG.info("\u0421\u043d\u0438\u043c\u0430\u044e Z-\u043e\u0442\u0447\u0435\u0442");
            final int resCode = api.printXReport();
            // Any nonzero code is returned without waiting or notifying.
            if (resCode != 0) {
                return resCode;
            }
            LOG.info("\u0416\u0434\u0443 \u0437\u0430\u0432\u0435\u0440\u0448\u0435\u043d\u0438\u044f \u043f\u0440\u043e\u0446\u0435\u0441\u0441\u0430 \u0441\u043d\u044f\u0442\u0438\u044f \u043e\u0442\u0447\u0435\u0442\u0430");
            waitForIdle(api, 0x03, 0x00);
            LOG.info("Z-\u043e\u0442\u0447\u0435\u0442 \u0441\u043d\u044f\u0442");
            baseKkm.notifyReport(zReport);
        } catch (AtolResultException exception) {
            // A failing checked step ends the sequence, and its error code becomes the return
            // value.
            return exception.getErrorCode();
        }
        return 0;
    }


    /**
     * Установка таблицы настроек.
     * @param api the device instance to use
     * @param type an ID of the model
     * @param params flags, bit 0 is checked for models 0x25 and 0x29
     * @return error code, 0 if ok
     * @throws IOException if any errors related to communication with device occur
     */
    public static int setTableFlags(final AtolKkmDriver api, final int type,
                                    final int params) throws IOException {
        // настройка таблицы
        try {
            LOG.debug("\u0411\u043b\u043e\u043a \u0443\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u0438\u044f \u043f\u0440\u0435\u0437\u0435\u043d\u0442\u0435\u0440\u043e\u043c, \u043c\u043e\u0434\u0435\u043b\u044c: " + type);
            LOG.debug("\u0412\u044b\u0445\u043e\u0436\u0443 \u0438\u0437 \u0440\u0435\u0436\u0438\u043c\u0430: ");
            MessageUtil.checkResult(api.feedPaper());
            LOG.debug("\u0412\u044b\u0431\u0438\u0440\u0430\u044e \u0440\u0435\u0436\u0438\u043c \u043f\u0440\u043e\u0433\u0440\u0430\u043c\u043c\u0438\u0440\u043e\u0432\u0430\u043d\u0438\u044f");
            MessageUtil.checkResult(api.selectMode((byte) 0x04));
            // Only the first byte of the answer is used and written back.
            final AtolResult<byte[]> data = api.readTable(2, 1, 22);
            MessageUtil.checkResult(data);
            byte conrol = data.getData()[0];
            LOG.debug("\u0427\u0438\u0442\u0430\u044e \u0442\u0430\u0431\u043b\u0438\u0446\u0443 2,1,22");
            LOG.debug("\u0417\u043d\u0430\u0447\u0435\u043d\u0438\u0435: " + String.format("%02X", conrol));
            // For example, for model 0x25, a read value of 0x3A gives 0x1A with params 1 and stays
            // 0x3A with params 0. Any other model keeps the byte as read.
            if (type == 0x25 || type == 0x29) {
                if ((params & 0x01) > 0) {
                    conrol &= ~0x20;
                } else {
                    conrol |= 0x20;
                }
            }
            LOG.debug("\u041d\u043e\u0432\u043e\u0435 \u0437\u043d\u0430\u0447\u0435\u043d\u0438\u0435: " + String.format("%02X", conrol));
            // Writes only when the byte changed, so an unchanged setting costs one read and no
            // write.
            if (data.getData()[0] != conrol) {
                LOG.debug("\u0417\u0430\u043f\u0438\u0441\u044b\u0432\u0430\u044e \u0442\u0430\u0431\u043b\u0438\u0446\u0443");
                MessageUtil.checkResult(api.writeTable(2, 1, 22, new byte[] {conrol}));
            } else {
                LOG.debug("\u041d\u0435 \u0442\u0440\u0435\u0431\u0443\u0435\u0442\u0441\u044f \u043c\u043e\u0434\u0438\u0444\u0438\u043a\u0430\u0446\u0438\u044f \u0442\u0430\u0431\u043b\u0438\u0446\u044b");
            }
        } catch (AtolResultException exception) {
            // The error code of any failing step is returned, while IOException passes through to
            // the caller.
            return exception.getErrorCode();
        }
        return 0;
    }

    /**
     * Обрабатывает Z-отчет.
     * @param api an instance of API driver object to use to process report
     * @param control settings that decide whether reports may be printed on paper
     * @param baseKkm some support device that may receive a notification
     * @return the code, if 0 - then it's done
     * @throws IOException if any errors related to communication with device occur
     */
    public static int handleZReport(final AtolKkmDriver api,
                                    final KkmStatusQuery control,
                                    final AbstractKkmDevice baseKkm)
            throws IOException {
        try {
            final AtolResult<AtolType> type = api.readModel();
            // Fallback for when the model query fails: 0x29 is 41, which counts as having both a
            // buffer and a retractor, so the buffered path is tried.
            int model = 0x29;
            if (type.getErrorCode() == 0) {
                model = type.getData().getModel();
            } else {
                LOG.error("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0437\u0430\u043f\u0440\u043e\u0441\u0438\u0442\u044c \u043c\u043e\u0434\u0435\u043b\u044c \u041a\u041a\u041c: " + MessageUtil.getMessage(type));
            }

            if (supportsZReportBuffer(model)) {
                LOG.info("\u041c\u043e\u0434\u0435\u043b\u044c \u043f\u043e\u0434\u0434\u0435\u0440\u0436\u0438\u0432\u0430\u0435\u0442 \u0431\u0443\u0444\u0444\u0435\u0440 Z-\u043e\u0442\u0447\u0435\u0442\u043e\u0432");
                LOG.info("\u0417\u0430\u043a\u0440\u044b\u0432\u0430\u044e \u0441\u043c\u0435\u043d\u0443 \u0432 \u043f\u0430\u043c\u044f\u0442\u044c. \u0412\u044b\u0445\u043e\u0436\u0443 \u0438\u0437 \u0440\u0435\u0436\u0438\u043c\u0430");
                MessageUtil.checkResult(api.feedPaper());
                LOG.info("\u0421\u0442\u0430\u0432\u043b\u044e \u0440\u0435\u0436\u0438\u043c \u0441\u043d\u044f\u0442\u0438\u044f Z-\u043e\u0442\u0447\u0435\u0442\u043e\u0432");
                MessageUtil.checkResult(api.selectMode((byte) 0x03));
                // Read before the report is taken; it reaches baseKkm only on success.
                final ZReportInfo zReport = api.getZReportInfo();
                LOG.info("\u0412\u043a\u043b\u044e\u0447\u0430\u044e \u0440\u0435\u0436\u0438\u043c \u0444\u043e\u0440\u043c\u0438\u0440\u043e\u0432\u0430\u043d\u0438\u044f \u043e\u0442\u043b\u043e\u0436\u0435\u043d\u043d\u044b\u0445 \u043e\u0442\u0447\u0435\u0442\u043e\u0432");
                MessageUtil.checkResult(api.cancelDocument());
                LOG.info("\u0421\u043d\u0438\u043c\u0430\u044e Z \u043e\u0442\u0447\u0435\u0442 \u0432 \u043f\u0430\u043c\u044f\u0442\u044c");
                final int resCode = api.printXReport();
                if (resCode == 0x67) {
                    // буфер отчетов переполнен: пробуем напечатать отчеты на бумагу
                    LOG.info("\u0411\u0443\u0444\u0444\u0435\u0440 \u043e\u0442\u0447\u0435\u0442\u043e\u0432 \u043f\u0435\u0440\u0435\u043f\u043e\u043b\u043d\u0435\u043d");
                    if (supportsRetractor(model)) {
                        LOG.info("\u0420\u0435\u0442\u0440\u0430\u043a\u0442\u043e\u0440 \u043f\u043e\u0434\u0434\u0435\u0440\u0436\u0438\u0432\u0430\u0435\u0442\u0441\u044f");
                        // Paper fallback here depends on hasError, whereas the unbuffered branch
                        // below checks isAvailable.
                        if (control.hasError()) {
                            LOG.info("\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0430 \u043f\u043e\u0437\u0432\u043e\u043b\u044f\u0435\u0442 \u043f\u0435\u0447\u0430\u0442\u0430\u0442\u044c \u043e\u0442\u0447\u0435\u0442\u044b \u043d\u0430 \u0431\u0443\u043c\u0430\u0433\u0443");
                            // Runs the whole paper sequence from setTableFlags, selecting mode 3
                            // again and reading fresh report info.
                            return printZReportInMode(api, model, baseKkm);
                        } else {
                            LOG.info("\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0430 \u043d\u0435 \u043f\u043e\u0437\u0432\u043e\u043b\u044f\u0435\u0442 \u043f\u0435\u0447\u0430\u0442\u0430\u0442\u044c \u043e\u0442\u0447\u0435\u0442\u044b \u043d\u0430 \u0431\u0443\u043c\u0430\u0433\u0443");
                            return resCode;
                        }
                    } else {
                        LOG.info("\u0420\u0435\u0442\u0440\u0430\u043a\u0442\u043e\u0440 \u043d\u0435 \u043f\u043e\u0434\u0434\u0435\u0440\u0436\u0438\u0432\u0430\u0435\u0442\u0441\u044f. \u0412\u043e\u0437\u0432\u0440\u0430\u0449\u0430\u044e \u043e\u0448\u0438\u0431\u043a\u0443");
                        return resCode;
                    }

                } else if (resCode == 0) {
                    // On success, notifies only after the device is idle or after the wait gives
                    // up.
                    waitForIdle(api, 0x03, 0x00);
                    baseKkm.notifyReport(zReport);
                    return 0;
                } else {
                    // Other device codes go back to the caller unchanged.
                    return resCode;
                }
            } else {
                LOG.info("\u041c\u043e\u0434\u0435\u043b\u044c \u043d\u0435 \u043f\u043e\u0434\u0434\u0435\u0440\u0436\u0438\u0432\u0430\u0435\u0442 \u0431\u0443\u0444\u0444\u0435\u0440 \u043e\u0442\u0447\u0435\u0442\u043e\u0432");
                // Without a buffer, the report is taken only on paper and only if the control
                // allows it.
                if (control.isAvailable()) {
                    LOG.info("\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0430 \u043f\u043e\u0437\u0432\u043e\u043b\u044f\u0435\u0442 \u043f\u0435\u0447\u0430\u0442\u0430\u0442\u044c \u043e\u0442\u0447\u0435\u0442\u044b \u043d\u0430 \u0431\u0443\u043c\u0430\u0433\u0443");
                    return printZReportInMode(api, model, baseKkm);
                } else {
                    LOG.info("\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0430 \u043d\u0435 \u043f\u043e\u0437\u0432\u043e\u043b\u044f\u0435\u0442 \u043f\u0435\u0447\u0430\u0442\u0430\u0442\u044c \u043e\u0442\u0447\u0435\u0442\u044b \u043d\u0430 \u0431\u0443\u043c\u0430\u0433\u0443");
                    // -1 is not a device code; it marks that paper printing was not allowed.
                    return -1;
                }
            }
        } catch (AtolResultException exception) {
            // An AtolResultException from any checked step is turned into its error code.
            return exception.getErrorCode();
        }
    }
}
