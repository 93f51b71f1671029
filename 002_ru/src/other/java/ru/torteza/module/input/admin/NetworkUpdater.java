/*
 * Starts a network update of the application from the admin screen and shows its progress in a
 * shared progress bar and in dialogs. checkUpdate checks the reference data and builds an
 * UpdateRequest around an HTTP store whose URL comes from updateUrl. It then hands the request to
 * the UpdateSystem handler, and the two inner classes receive the later callbacks.
 * GuiUpdateControl answers the updater's questions and blocks the caller for the size
 * confirmation. GuiStateListener resets the bar and reports each outcome. Every Swing change is
 * posted to the event queue, because these callbacks may arrive off the event thread.
 */
package ru.torteza.module.input.admin;

import i18n.LocalizedMessages;

import java.awt.EventQueue;
import java.io.File;
import java.text.MessageFormat;
import java.util.Locale;

import javax.swing.JProgressBar;

import org.apache.log4j.Logger;

import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.configuration.SystemProp;
import ru.torteza.app.context.InputModuleContext;
import ru.torteza.gui.GuiContext;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.useraction.UserAction;
import ru.torteza.module.input.InputModule;
import ru.torteza.module.utils.ExitDialogListener;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.point.Point;
import ru.torteza.reference.updater.UpdateOptions;
import ru.torteza.system.util.OsDetector;
import ru.torteza.system.util.PathUtils;
import ru.torteza.update.updater.HttpUpdateStore;
import ru.torteza.update.updater.StateListener;
import ru.torteza.update.updater.UpdateControl;
import ru.torteza.update.updater.UpdateMetric;
import ru.torteza.update.updater.UpdateRequest;
import ru.torteza.update.updater.UpdateSize;
import ru.torteza.update.updater.UpdateSystem;

public class NetworkUpdater {
	private GuiContext context;
	private InputModule inputModule;
	private Locale locale;
	private Logger log;
	private JProgressBar progressBar;

	public NetworkUpdater(InputModuleContext context, InputModule inputModule, Locale locale, JProgressBar progressBar) {
		this.context = context;
		this.inputModule = inputModule;
		this.locale = locale;
		this.progressBar = progressBar;
		// Turning additivity off keeps these entries out of the appenders of the parent loggers.
		log = Logger.getLogger("pay");
		log.setAdditivity(false);
	}

	/**
	 * Returns as soon as the request is submitted, and the outcome arrives later through
	 * GuiStateListener. Missing reference data or an empty update URL ends in an error dialog
	 * before anything is submitted. Any exception is shown with its raw message.
	 */
	public void checkUpdate() {
		try {
			// точка
			Point point = ReferenceManager.getInstance().getPoint();
			// параметры обновления
			UpdateOptions updateOptions = ReferenceManager.getInstance().getUpdateOptions();
			if (point == null || updateOptions == null) {
				showDialog("Provider.admin.update.reference-error");
				return;
			}
			if (updateOptions.getUpdateUrl() == null || updateOptions.getUpdateUrl().isEmpty()) {
				showDialog("Provider.admin.update.url-error");
				return;
			}

			UpdateRequest updateRequest = new UpdateRequest(
					new HttpUpdateStore(updateUrl(updateOptions.getUpdateUrl()), updateOptions.getUpdateLogin(),
							updateOptions.getUpdatePassword(), point.getId(),
							AppDefaults.getInstance().getIntegerValue("system.update.socket.timeout")),
					new GuiUpdateControl(), new File(PathUtils.getAppHome()), new File(PathUtils.getAppHome(), "/update/"),
					new GuiStateListener());
			// The handler may refuse the request. Only an accepted request puts the bar into the
			// indeterminate checking state, which stopProgress clears later.
			if (!UpdateSystem.getUpdateHandler().addUpdateRequest(updateRequest)) {
				showDialog("Provider.admin.update.request.reject");
			} else {
				progressBar.setString(LocalizedMessages.get("Provider.admin.update.check", locale));
				progressBar.setIndeterminate(true);
			}
		} catch (Exception e) {
			showDialogMsg(e.getMessage());
		}

	}

	/**
	 * When the update-version property is set and not empty, it replaces the default "v5". With
	 * base U and no property, the result is U/v5/linux/ on Linux and U/v5/windows/ on any other
	 * system.
	 */
	private String updateUrl(String url) {
		String version = "v5";
		String updateVersion = SystemProp.getUpdateVersion();
		if (updateVersion != null && !updateVersion.isEmpty()) {
			version = updateVersion;
		}
		// 1 - Linux
		return OsDetector.current() == 1 ? url + "/" + version + "/linux/" : url + "/" + version + "/windows/";
	}

	/**
	 * Resolves messageId to localized text and shows it as an error dialog on the event thread.
	 * showDialogMsg does the same with text that is already final.
	 */
	private void showDialog(final String messageId) {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Error,
						LocalizedMessages.get(messageId, locale), 6, DC.cases(8, locale), UserCase.Ok);
				context.showDialog(dialog);
			}
		});
	}

	private void showDialogMsg(final String message) {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Error, message, 6,
						DC.cases(8, locale), UserCase.Ok);
				context.showDialog(dialog);
			}
		});
	}

	/**
	 * Returns the bar to idle: empty text, value 0 and not indeterminate. Each callback that ends
	 * a phase calls this before showing its own dialog.
	 */
	private void stopProgress() {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				progressBar.setString("");
				progressBar.setValue(0);
				progressBar.setIndeterminate(false);
			}
		});
	}

	private class GuiUpdateControl implements UpdateControl {

		/**
		 * Set by the dialog listener on the event thread and read by the thread waiting in
		 * confirmUpdate once it is woken.
		 */
		private UserCase confirmUpdate;

		/**
		 * Blocks the calling thread until the operator closes the question dialog. It must not run
		 * on the event thread, because the queued dialog would then never appear. The size is
		 * shown divided by 1024 with two decimals, so 2048 becomes "2.00", with the decimal mark
		 * from the default locale. Only UserCase.Ok gives true. An interrupt restores the
		 * interrupt flag and gives false.
		 */
		@Override
		public boolean confirmUpdate(final int size) {
			log.info("Update size=" + size + ", needs to confirm");
			EventQueue.invokeLater(new Runnable() {
				public void run() {
					DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Question,
							MessageFormat.format(LocalizedMessages.get("Provider.admin.update.confirm"), String.format("%.2f", size * 1.0 / 1024.0)),
							20, DC.cases(2, locale), UserCase.Ok);
					dialog.addListener(new DialogListener() {

						@Override
						public void dialogClosed(UserCase userCase) {
							log.info("Selected case: " + userCase);
							confirmUpdate = userCase;
							// Locking on the control object itself pairs this notifyAll with the
							// wait below and releases the blocked thread.
							synchronized (GuiUpdateControl.this) {
								GuiUpdateControl.this.notifyAll();
							}
						}
					});
					context.showDialog(dialog);
				}
			});
			try {
				synchronized (this) {
					this.wait();
				}
				return confirmUpdate == UserCase.Ok ? true : false;
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			return false;
		}

		/**
		 * Allows another attempt while errorCount is below five: a count of 4 retries, a count of
		 * 5 stops.
		 */
		@Override
		public boolean confirmRetry(int errorCount, Exception ex) {
			return errorCount < 5;
		}

		@Override
		public boolean confirmRestart() {
			return true;
		}

	}

	private class GuiStateListener implements StateListener {

		@Override
		public void onStart() {
			log.info("Start update");
		}

		@Override
		public void onSkip() {
			stopProgress();
			log.info("No update avaliable");
			showDialog("Provider.admin.update.skip");
		}

		@Override
		public void onConfirm(UpdateSize updateSize) {
			stopProgress();
			log.info("Update confirmed");
		}

		/**
		 * The success dialog carries an ExitDialogListener for the input module, so closing the
		 * dialog goes through that listener.
		 */
		@Override
		public void onSuccess(UpdateMetric updateMetric) {
			stopProgress();
			log.info("Update success: " + updateMetric);
			EventQueue.invokeLater(new Runnable() {
				public void run() {
					DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Info,
							LocalizedMessages.get("Provider.admin.update.success", locale), 20, DC.cases(8, locale), UserCase.Ok);
					dialog.addListener(new ExitDialogListener(inputModule));
					context.showDialog(dialog);
				}
			});
		}

		@Override
		public void onCancel() {
			stopProgress();
			log.info("Update cancel");

		}

		@Override
		public void onLocalError(Exception ex, UpdateMetric updateMetric) {
			stopProgress();
			log.info("Local error", ex);
			showDialogMsg(MessageFormat.format(LocalizedMessages.get("Provider.admin.update.error.local", locale), ex.getMessage()));
		}

		@Override
		public void onGlobalError(Exception ex) {
			stopProgress();
			log.info("Global error", ex);
			showDialogMsg(MessageFormat.format(LocalizedMessages.get("Provider.admin.update.error.global", locale), ex.getMessage()));
		}

		@Override
		public void onProgress(final String fileName, final int total, final int progress) {
			// The bar takes its text from fileName, its maximum from total and its value from
			// progress, all set on the event thread.
			UserAction.getInstance().update();
			EventQueue.invokeLater(new Runnable() {
				public void run() {
					progressBar.setString(fileName);
					progressBar.setMaximum(total);
					progressBar.setValue(progress);
				}
			});
		}

	}

}
