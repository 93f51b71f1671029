package ru.torteza.app;

import org.apache.log4j.Logger;

import ru.torteza.app.html.MainApplication;
import ru.torteza.hardware.device.print.queue.BasePrinterQueue;
import ru.torteza.hardware.device.print.queue.PrintQueue;
import ru.torteza.hardware.device.watchdog.WatchDog;
import ru.torteza.srv.connector.QueuedServerConnector;

/**
 * The Swing kiosk's start, created by Main. The devices, server link, queues, threads and the
 * controller with its main window are set going by MainApplication's start(); this class adds
 * what only ru.torteza.app may do: it installs the shared print queue, the Z report close thread
 * and the fiscal controller in AppServices and forwards watchdog events to the server.
 */
public final class ApplicationStarter implements TaskLifecycle {
    final Logger logger = Logger.getLogger("start");
    QueuedServerConnector serverClient;
    private final MainApplication application = new MainApplication(false);

    @Override
    public final void start() {
        application.start();
        serverClient = application.getClientConnector();
        PrintQueue printQueue = application.getPrintQueue();
        if (printQueue instanceof BasePrinterQueue) {
            AppServices.setPrinterQueue((BasePrinterQueue) printQueue);
        }
        AppServices.setReportCloseThread(application.getReportCloseThread());
        AppServices.setFiscalController(application.getFiscalController());
        WatchDog watchDog = application.getWatchDog();
        if (watchDog != null && serverClient != null) {
            watchDog.addListener(new WatchdogEventForwarder(this));
        }
    }

    @Override
    public final void stop() {
        application.stop();
    }

    @Override
    public final void reset() {
        application.reset();
    }
}
