/*
 * Handles close-day results from a POS operation. Each non-null result is written as a timestamped
 * file in a closeday subfolder of the given storage, then queued to the server as a close-day
 * report with its document Base64-encoded. The constructor is private, so instances come from
 * create, which returns the ResultHandler interface type. A failed local write only raises an
 * operator notice once; it does not stop the report from being queued.
 */
package ru.torteza.application;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.codec.binary.Base64;

import ru.torteza.app.ProblemNotifier;
import ru.torteza.pos.PosOperation;
import ru.torteza.reference.pos.CloseDayReport;
import ru.torteza.srv.connector.QueuedServerConnector;

/**
 * Обработчик отчетов закрытия дня
 */
public final class CloseDayReportSaver implements PosOperation.ResultHandler {
    /** Куда отсылаем чеки */
    private final QueuedServerConnector client;

    /** Папка с чеками закрытия дня */
    private final File closeDayDir;

    /** Наименование папки с чеками закрытия дня */
    private static final String closeDayDirName = "closeday";

    /** Формат метки времени в имени файла */
    private final SimpleDateFormat dateFormat;

    private CloseDayReportSaver(QueuedServerConnector client, File storage) {
        dateFormat = new SimpleDateFormat("yyyyMMdd-HHmm");
        if(client == null)
            throw new IllegalArgumentException("Client is null");
        if (storage == null)
            throw new IllegalArgumentException("Storage is null");
        this.client = client;
        closeDayDir = new File(storage, closeDayDirName);
        // The result of mkdirs is not checked here; saveDocument checks again that the folder
        // exists and skips the local save if it is absent.
        closeDayDir.mkdirs();
    }

    /**
     * Создание экземпляра с приведением возвращаемого значения к интерфейсу ResultHandler.
     *
     * @throws IllegalArgumentException
     */
    public static PosOperation.ResultHandler create(QueuedServerConnector client, File storage) {
        return new CloseDayReportSaver(client, storage);
    }

    /**
     * Все сообщения отсылаем на сервер. Все полученные документы сохраняем в локальной папке.
     */
    @Override
    public void onResult(PosOperation.OperationResult or) {
        if(or != null) {
            Date date = new Date();
            // The same Date is used for the file name and for the report sent to the server, so
            // the local file and the server record carry one timestamp.
            saveDocument(date, or.getDoc());

            // A null document gives a null payload in the report. Otherwise the document's UTF-8
            // bytes are Base64-encoded and carried as an ASCII string.
            client.enqueueCloseDayReport(new CloseDayReport(or.getCode(),  or.getTerminalId(), date,
                    or.getDoc() == null ? null : new String(Base64.encodeBase64(or.getDoc().getBytes(StandardCharsets.UTF_8)), StandardCharsets.US_ASCII), or.getAttributes()));
        }
    }

    /**
     * Сохраняем отчет локально
     */
    private void saveDocument(Date date, String doc) {
        if(doc != null && closeDayDir.exists()) {
            try(InputStream in = new ByteArrayInputStream(doc.getBytes(StandardCharsets.UTF_8))) {
                // The name has minute precision and the copy replaces any existing file. For
                // example, two reports at 14:05:10 and 14:05:50 share one name, and the second
                // overwrites the first.
                File report = new File(closeDayDir, "closeday." + dateFormat.format(date));
                Files.copy(in, report.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                // сообщаем оператору о проблеме
                ProblemNotifier.notifyProblemOnce("Error on save close day report (POS)");
            }
        }
    }
}
