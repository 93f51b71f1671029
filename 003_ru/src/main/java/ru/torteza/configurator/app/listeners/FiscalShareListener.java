/*
 * Enables or disables fiscal sharing through OsController in a task run by the TaskExecutor, then
 * reports the outcome through a LazyInitializator dialog. The action command chooses the
 * direction.
 */
package ru.torteza.configurator.app.listeners;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import ru.torteza.configurator.app.LazyInitializator;
import ru.torteza.configurator.resources.Messages;
import ru.torteza.configurator.task.Task;
import ru.torteza.configurator.task.TaskExecutor;
import ru.torteza.system.util.os.OsController;
import ru.torteza.system.util.os.OsException;

public class FiscalShareListener implements ActionListener {
	private final TaskExecutor executor;
	private final LazyInitializator initializator;

	public FiscalShareListener(LazyInitializator initializator, TaskExecutor executor) {
		this.executor = executor;
		this.initializator=initializator;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Only the exact command "enable" turns sharing on; "Enable", any other command, or a null
		// command turns it off.
		executor.execute(new FiscalShareTask("enable".equals(e.getActionCommand())));
	}

	private class FiscalShareTask extends Task {

		private final boolean enabled;

		public FiscalShareTask(boolean enabled) {
			super("");
			this.enabled = enabled;
		}

		@Override
		public Object execute() {
			// An OsException is returned as the result rather than thrown, so onResult can report
			// it. Other exception types are not caught here.
			try {
				OsController.getInstance().setFiscalShare(enabled);
			} catch (OsException ex) {
				return ex;
			}
			return null;
		}

		@Override
		public void onResult(Object object) {
			// A null result means the call succeeded. Otherwise the failure text is followed by
			// the exception's string form.
			if(object==null){
				initializator.getDialog(Messages.get("ModemPanel.fiscalshare.dialog.success"), true);
				return;
			}
				initializator.getDialog(Messages.get("ModemPanel.fiscalshare.dialog.fail")+object, true);
				
		}
	}
}
