/*
 * Each run checks whether the current module's inactivity timeout has elapsed and, if so, queues a
 * TimeoutTask on the AWT event thread. The task checks the timeout again there, since user input
 * may arrive in between, and then cancels the module. Errors from a poll are logged and passed to
 * ProblemNotifier instead of propagating, so a scheduled executor keeps running later polls.
 */
package ru.torteza.app.context;

import java.awt.EventQueue;

import org.apache.log4j.Logger;

import ru.torteza.action.ContextAction;
import ru.torteza.app.LogChannels;
import ru.torteza.app.ProblemNotifier;
import ru.torteza.app.session.Session;
import ru.torteza.cash.Keeper;
import ru.torteza.gui.useraction.UserAction;
import ru.torteza.module.Module;
import ru.torteza.module.ModuleMessages;
import ru.torteza.module.ModuleStore;

public final class InactivityWatcher implements Runnable
{
    private final Logger log = LogChannels.guiLogger;

    private final ModuleStore store;
	private final AppContext context;


	public InactivityWatcher(AppContext context, ModuleStore store)
	{
		this.context = context;
		this.store = store;
	}


	@Override
	public final void run()
	{
		try
		{
			Module m = store.getModule();
			if (m != null)
			{
				int timeout = m.getInactivityTimeout();
				// A timeout of zero or less skips the check entirely for that module.
				if (timeout > 0 && UserAction.getInstance().isElapsed(timeout))
				{
					EventQueue.invokeLater(new TimeoutTask(m, timeout));
				}
			}
		}
		catch (Throwable e)
		{
			log.error("Error in timeout watcher thread", e);
			ProblemNotifier.notifyProblemOnce("Error in timeout watcher thread -> " + e.getMessage());
		}
	}


	final class TimeoutTask implements Runnable
	{
		private final Module m;
		private final int timeout;

		public TimeoutTask(Module m, int timeout)
		{
			this.m = m;
			this.timeout = timeout;
		}


		@Override
		public final void run()
		{
			Keeper ke = Session.getInstance().getCurrentKeeper(); //для проверки наличия наличности

			if (UserAction.getInstance().isElapsed(timeout))
			{
				log.info("Inactivity timeout was detected: " + ModuleMessages.getTypeName(m.getType()));
				// The activity timer is reset unless the module is of type 1 and the keeper holds
				// a non-empty sum; in that case it stays elapsed while the module is cancelled.
				if ((m.getType() != 1) || (ke == null) || (ke.getSum().isEmpty()))
					UserAction.getInstance().update();
				m.cancel(new ContextAction(context));
			}
		}
	}
}
