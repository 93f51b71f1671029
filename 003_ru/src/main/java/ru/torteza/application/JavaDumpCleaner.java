/*
 * Keeps at most one Java crash log. Every file CrashLogFiles returns is logged. If there is more
 * than one, a SoftwareFault event with the number of extra files is queued, and every file but the
 * last in the list is deleted.
 */
package ru.torteza.application;

import java.io.File;
import java.util.List;

import org.apache.log4j.Logger;

import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.event.EventType;
import ru.torteza.srv.connector.QueuedServerConnector;
import ru.torteza.system.util.CrashLogFiles;

public final class JavaDumpCleaner implements Runnable {
    private QueuedServerConnector client;

    public JavaDumpCleaner(QueuedServerConnector client) {
        if(client == null) throw new NullPointerException("clientInterface");

        this.client = client;
    }

    @Override
    public final void run() {
        List<File> res = CrashLogFiles.getCrashLogs();
        Logger log = Logger.getLogger("app");
        for(File f : res) {
            log.info("Found java dump: " + f.getAbsolutePath());
        }

        // оставляем один файл
        if(res.size() > 1) {
            // For example, four dumps give "count=3" and delete indices 0 to 2, keeping
            // res.get(3). Which file survives depends on the order getCrashLogs returns, and the
            // delete results are ignored.
            client.enqueueEvent(
                    new Event(
                            EventType.SoftwareFault,
                            "error dump count=" + (res.size() - 1)));
            for(int i = 0; i < res.size() - 1; i++) {
                res.get(i).delete();
            }
        }
    }
}
