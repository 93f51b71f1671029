/*
 * Extends GuiContext with the shared services a module needs: server connector, print queue, fraud
 * queue, shell, watchdog and background task runner, plus a way to hand over a module.
 */
package ru.torteza.app.context;

import ru.torteza.app.task.BackgroundTaskRunner;
import ru.torteza.gui.GuiContext;
import ru.torteza.gui.screen.shell.Shell;
import ru.torteza.hardware.device.print.queue.PrintQueue;
import ru.torteza.hardware.device.watchdog.WatchDog;
import ru.torteza.module.Module;
import ru.torteza.srv.connector.QueuedServerConnector;
import ru.torteza.system.util.fraud.PersistentOperationQueue;

public interface ServiceContext extends GuiContext {

	QueuedServerConnector getClientInterface();

	PrintQueue getPrinterQueue();

	PersistentOperationQueue getFraudQueue();

	Shell getShell();

	WatchDog getWatchDog();

	BackgroundTaskRunner getChequeContext();

	void addModuleListener(Module m);

}
