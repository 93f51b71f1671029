/*
 * Reports the updater's progress to the server as state codes: 0 when updates are switched off, 1
 * when an update starts, 2 when there is nothing to do or it has finished, and 3 on decline or
 * error. setState drops repeats of the last sent state, and selected callbacks also queue text
 * events. A completed update ends with the application restarting.
 */
package ru.torteza.application;

import ru.torteza.module.utils.managerpl.ManagerPL;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.event.EventType;
import ru.torteza.srv.api.status.UpdateState;
import ru.torteza.srv.connector.QueuedServerConnector;
import ru.torteza.system.util.net.IntListener;
import ru.torteza.update.updater.UpdateMetric;
import ru.torteza.update.updater.UpdateSize;
import ru.torteza.update.updater.UpdateStateListener;

/**
 * Обработчик событий обновления
 */
public final class UpdateStateReporter implements IntListener, UpdateStateListener 
{
	/** Коммуникатор с сервером */
	private QueuedServerConnector server;

	/** Последнее отправленное состояние */
	private Short lastState;

	/**
	 * Конструктор
	 * @param server коммуникатор с сервером
	 */
	public UpdateStateReporter(QueuedServerConnector server) {
		if (server == null) throw new NullPointerException("ClientInterface");
		this.server = server;
	}

	@Override
	public void update(int flags) {
		// Отправляем 0, если флаг 2 не выставлен и до этого не отправляли
		// ничего или отправляли 2 или 3.
		if ((flags & 2) == 0
			&& (lastState == null // ничего не отправляли
				|| lastState == 2 // отправляли 2
				|| lastState == 3 // отправляли 3
			)
		) {
			setState((short) 0);
		}
	}

	@Override
	public void onStart() {
		setState((short) 1);
	}

	@Override
	public void onNothingToDo() {
		setState((short) 2);
	}

    @Override
    public void onUpdateSize(UpdateSize updateSize) {
		// Sizes are shown in whole kilobytes through integer division.
		server.enqueueEvent(new Event(EventType.Update, "Confirm update: size=" +
			(updateSize.getSize() / 1024) + " kB, count=" + updateSize.getCount()));
    }

    @Override
    public void onDownloadProgress(String currentFileName, int total, int current) {
    // игнорировать
    }

	@Override
	public void onUpdateComplete(UpdateMetric updateMetric) {
		setState((short) 2);
		// Duration is taken in milliseconds; for example 2000 ms and 4096 bytes give 2.00 s, 4 kB
		// and 2.00 kBps.
		String duration = String.format("%.2f", (double) updateMetric.getDuration() / 1000.);
		double kBytes = (double) updateMetric.getSize() / 1024.;
		double kBps = kBytes * 1000. / (double) updateMetric.getDuration();
		String speed = String.format("%.2f", kBps);
		server.enqueueEvent(new Event(EventType.Update, "Update success: size=" +
			(updateMetric.getSize() / 1024) + " kB, count=" + updateMetric.getCount() +
			", duration=" + duration + " s, speed=" + speed + " kBps"));
		// The manager is notified of the exit before the restart with code 17.
		ManagerPL.getInstance().onExit();
		SafeReboot.getInstance().restart(17); // перезагрузка приложения
	}

	@Override
	public void onUpdateDeclined() {
		setState((short) 3);
	}

	@Override
	public void onError(Exception cause, UpdateMetric updateMetric) {
		setState((short) 3);
		server.enqueueEvent(new Event(EventType.UpdateFault, "Update error: " + cause.getMessage()));
	}

	@Override
	public void onFatalError(Exception cause) {
		setState((short) 3);
		server.enqueueEvent(new Event(EventType.UpdateFault, "Update failure: " + cause.getMessage()));
	}

	/**
	 * Установка текущего состояния
	 * @param state текущее состояние
	 */
    private synchronized void setState(short state) {
		// Если состояние такое же, как и до этого, то его повторно не отправляем
	    if (lastState == null || lastState != state) {
		    lastState = state;
		    // The second value of the update state is always sent as 0.
		    server.enqueueUpdateState(new UpdateState(state, (short) 0));
	    }
    }
}
