package ru.torteza.hardware.scanner;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the document (passport) scanner and its recognition module, which are not here.
 * It takes the scan tasks one after another on its own thread and, having no scanner to read,
 * ends each with an error.
 */
public class TortezaDocScanner {

    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "doc-scanner");
        t.setDaemon(true);
        return t;
    });

    public void scan(DocScannerTask task) {
        worker.execute(() -> task.getListener().onError());
    }
}
