/*
 * Handles a business-day closing result by saving the document to disk and then sending it to the
 * server. Both steps use the same timestamp. Reports go into a "closeday" subfolder of the given
 * storage directory, which is created at construction. Instances are made only through create.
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
import ru.torteza.pos.BusinessDayModule;
import ru.torteza.reference.pos.CloseDayReport;
import ru.torteza.srv.connector.ClientInterface;

/**
 * Отсылает отчет о закрытии дня. Делает резервную копию в папку с отчетами.
 */
public class CloseDayReportSender implements BusinessDayModule.ResultListener {
    private final ClientInterface client;
    private final File storage;
    private static final String NAME = "closeday";
    
    private final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmm");

    private CloseDayReportSender(ClientInterface client, File storage) {
        if (client == null) {
            throw new IllegalArgumentException("Client is null");
        }
        
        if (storage == null) {
            throw new IllegalArgumentException("Storage is null");
        }
        
        this.client = client;
        // The subfolder is created here; if mkdirs fails, saveReport later skips saving because
        // the folder does not exist, and the report is still sent.
        this.storage = new File(storage, NAME);
        this.storage.mkdirs();
    }

    public static BusinessDayModule.ResultListener create(ClientInterface client, File storage) {
        return new CloseDayReportSender(client, storage);
    }
    
    
    @Override
    public void onResult(BusinessDayModule.Result result) {
        // A null result is ignored, and neither saving nor sending happens.
        if (result != null) {
            Date reportDate = new Date();
            saveReport(reportDate, result.getDoc());
            client.sendCloseDayReport(new CloseDayReport(
                    result.getCode(), 
                    result.getTerminalId(), 
                    reportDate,
                    result.getDoc() == null? null : new String(Base64.encodeBase64(result.getDoc().getBytes(StandardCharsets.UTF_8)), StandardCharsets.US_ASCII),
                    result.getAttributes()));
        }
    }

    private void saveReport(Date date, String doc) {
        if (doc == null || !storage.exists()) {
            return;
        }
        
        try (InputStream in = new ByteArrayInputStream(doc.getBytes(StandardCharsets.UTF_8))) {
            // Names have the form closeday.yyyyMMdd-HHmm, so two reports within the same minute
            // share a file, and REPLACE_EXISTING keeps only the later one.
            File report = new File(storage, NAME + "." + sdf.format(date));
            Files.copy(in, report.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ex) {
            // A write failure is reported through notifyProblemOnce and does not stop the report
            // from being sent.
            ProblemNotifier.notifyProblemOnce("Error on save close day report (POS)");
        }
    }
}
