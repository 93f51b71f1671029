/*
 * Static steps for closing a shift with a Z-report on an Atol register. processDayReport reads the
 * model and then stores the report in the register's report memory. When that memory is full or
 * missing and the KkmControl setting allows it, processDayReport calls printReportsToPaper
 * instead. printReportsToPaper first sets the presenter direction through setPresenterParams and
 * then prints the report. waitUntil polls the short state after a report starts, and results are
 * int codes: 0 for success, or the error code of a caught AtolResultException.
 */
package ru.torteza.hardware.device.print.kkm.atol;

import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.print.kkm.BaseKkm;
import ru.torteza.hardware.device.print.kkm.KkmControl;
import ru.torteza.hardware.device.print.kkm.atol.msg.AtolResultException;
import ru.torteza.hardware.device.print.kkm.atol.msg.m;
import ru.torteza.srv.connector.ZReportInfo;

public class Helper {

    private static final Logger log = Logger.getLogger("print");
    
     /* Предназначение процедуры - узнать, поддерживает ли модель кассы хранение отчетов
     @param int model - номер модели
     @return boolean если поддерживается
     */
    public static boolean isReportBufferSupported(int model) {
        // Model 41 is also the model processDayReport assumes when the type query fails.
        return model==46 || model==45  || model==41;
    }

    /* Предназначение процедуры - узнать, поддерживает ли модель кассы ретрактор
     @param model - номер модели
     @return boolean если поддерживается
     */
    public static boolean isRetractingSupported(int model) {
        // Models 45 and 41 are the only ones in both this list and the report-memory list.
        return model==38 || model==45  || model==37  || model==41;
    }
    
    /**
     * Polls the short state up to 100 times, 50 ms apart (about 5 s plus I/O time). It returns
     * normally even if the mode and submode never match, so callers get no timeout error.
     */
    public static void waitUntil(AtolApi api,int state,int substate) throws IOException{
        int ioCount = 0;
        try {
            for(int i=0;i<100;i++){
                try{
                    AtolShortState als = api.getShortState();
                if (als.getMode() == state && als.getSubmode() == substate)
                    break;
                Thread.sleep(50);
                }
                catch(IOException ex){
                    // Each I/O failure uses up one of the 100 tries and adds a 500 ms wait; the
                    // fifth failure overall is rethrown.
                    ioCount++;
                    if(ioCount==5)
                        throw ex;
                    Thread.sleep(500);
                }
            }
        } catch (InterruptedException ex) {
            // Restores the interrupt flag before wrapping the interruption as an IOException.
            Thread.currentThread().interrupt();
            throw new IOException(ex);
        } 
    }
    
    
    public static int printReportsToPaper(AtolApi api, int type, BaseKkm baseKkm) throws IOException, AtolResultException {
        /*  Печатаем не записанные отчеты на бумагу 
            @return int - код ошибки, или 0 если все прошло успешно
         */
        byte[] conrol = null;
        try {
            // Requests the inside out-direction; only models 37 and 41 have the bit changed, as
            // setPresenterParams shows.
            setPresenterParams(api, type, PresenterParams.OUT_DIRECTION_INSIDE);
            log.info("Выхожу из режима: ");
            m.addResEx(api.exitMode());
            log.info("Выбираю режим Z-отчетов");
            m.addResEx(api.selectMode((byte) 3));
            // The Z-report info is read before the report is taken, and it is passed to baseKkm
            // only after waitUntil, once the report has finished.
            ZReportInfo zReport = api.readZReportInfo();
            log.info("Снимаю Z-отчет из памяти. Одновременно отключаем снятие отчетов в память");
            m.addRes(api.printReportsFromMemory());
            log.info("Снимаю Z-отчет");
            // A nonzero reportZ result is returned as is, which skips both the wait and the
            // notification.
            int res = api.reportZ();
            if (res != 0) {
                return res;
            }
            log.info("Жду завершения процесса снятия отчета");
            waitUntil(api, 3, 0);
            log.info("Z-отчет снят");
            baseKkm.notifyZReportInfo(zReport);
            return 0;
        } catch (AtolResultException ex) {
            return ex.getErrorCode();
        }

    }

    public static int setPresenterParams(AtolApi api, int type, int params) throws IOException {
        /*  Обеспечиваем правильные параметры печати для конкретной модели
         * @return 0 - все успешно, или код ошибки    
         */
          try {
            log.debug("Блок управления презентером, модель: " + type);
            log.debug("Выхожу из режима: ");
            m.addResEx(api.exitMode());
            log.debug("Выбираю режим программирования");
            m.addResEx(api.selectMode((byte) 4));
            // Entry 2,1,22 holds the direction bit 0x20; the whole byte is read so its other bits
            // can be written back unchanged.
            AtolResult<byte[]> data = api.readTable(2, 1, 22);
            m.addResEx(data);

            /* Из прочитанного значения нужен только бит 5 (0x20),
             отвечающий за направление выдвижения отчета в принтере */
            byte conrol = (data.getData())[0];
            log.debug("Читаю таблицу 2,1,22");
            log.debug("Значение: " + String.format("%02X", conrol));

            // Only models 37 and 41 have the bit changed; for any other model, conrol stays equal
            // to what was read, so nothing is written.
            if (type == 37 || type == 41) {
                /* Выставляем параметры печати для данной модели согласно конфигурации. */
                if ((params & PresenterParams.OUT_DIRECTION_INSIDE) > 0) {
                    // Inside clears bit 0x20 and any other value sets it: 0x3A becomes 0x1A for
                    // inside, and 0x1A becomes 0x3A otherwise.
                    conrol &= (~((byte) 0x20));
                } else {
                    conrol |= ((byte) 0x20);
                }
            }
            log.debug("Новое значение: " + String.format("%02X", conrol));

            // Writes only when the byte changed, which avoids a needless table write.
            if ((data.getData())[0] != conrol) {
                log.debug("Записываю таблицу");
                m.addResEx(api.writeTable(2, 1, 22, new byte[]{conrol}));
            } else {
                log.debug("Не требуется модификация таблицы");
            }
            return 0;
        } catch (AtolResultException ex) {
            return ex.getErrorCode();
        }

    }

    public static int processDayReport(AtolApi api, KkmControl control, BaseKkm baseKkm) throws IOException {
        try {
            AtolResult<AtolType> type = api.getKkmType();
            // Falls back to model 41 when the type query fails, so the report-memory path is
            // taken.
            int model = 41;
            if (type.getError() == 0) {
                model = type.getData().getModel();
            } else {
                log.error("Не удалось запросить модель ККМ: "+m.getMessage(type));
            }
            //Ищем модель в списке
            if (isReportBufferSupported(model)) {//Если модель поддерживает хранение отчетов в буфере
                log.info("Модель поддерживает буффер Z-отчетов");
                //Попробуем снять Z-отчет

                int res = 0;
                log.info("Закрываю смену в память. Выхожу из режима");
                m.addResEx(api.exitMode());
                //Переход в режим Z отчетов
                log.info("Ставлю режим снятия Z-отчетов");
                m.addResEx(api.selectMode((byte) 3));
                ZReportInfo zReport = api.readZReportInfo();
                log.info("Включаю режим формирования отложенных отчетов");
                // Puts reports into memory before reportZ runs, so the Z-report is stored rather
                // than printed.
                m.addResEx(api.putReportsToMemory());
                log.info("Снимаю Z отчет в память");
                res = api.reportZ();
                if (res == 103) {//Буфер отчетов переполнен
                    log.info("Буффер отчетов переполнен");
                    // Printing to paper when the memory is full needs a retractor, so only models
                    // 45 and 41 can reach printReportsToPaper here.
                    if (isRetractingSupported(model)) {
                        log.info("Ретрактор поддерживается");
                        if (control.isPrintZreportWhileBufferIsFull()) {
                            log.info("Настройка позволяет печатать отчеты на бумагу");
                            return printReportsToPaper(api, model, baseKkm);
                        } else {
                            log.info("Настройка не позволяет печатать отчеты на бумагу");
                            return res;
                        }
                    } else {
                        log.info("Ретрактор не поддерживается. Возвращаю ошибку");
                        return res;
                    }

                } else if (res == 0) {
                    waitUntil(api, 3, 0);
                    baseKkm.notifyZReportInfo(zReport);
                    return 0;
                }
                // Any other nonzero code from reportZ is returned without waiting.
                return res;

            } else {//Если модель не поддерживает буфер Z-отчетов
                log.info("Модель не поддерживает буффер отчетов");
                // Without report memory, printing to paper depends on the setting; -1 marks that
                // the setting forbade it.
                if (control.isPrintZreportWhileBufferIsNotSupported()) {
                    log.info("Настройка позволяет печатать отчеты на бумагу");
                    return printReportsToPaper(api, model, baseKkm);
                } else {
                    log.info("Настройка не позволяет печатать отчеты на бумагу");
                    return -1;
                }
            }
        } catch (AtolResultException ex) {
            return ex.getErrorCode();
        }

    }
}
