/*
 * Exports payment operations to a CSV file chosen by the operator and reports the outcome in a
 * dialog. exportPayments shows a save chooser that asks before overwriting, remembers the
 * directory and submits an UnloadTask to the cheque context. The task registers itself as the
 * Unloader in the shared UnloadState, then polls that state until the slot is cleared or the
 * timeout passes. The writing happens when unload is called on the registered task: writeCsv
 * groups operations by day and by keeper sum band, and returns the ones it wrote. onComplete maps
 * the result to a dialog and to the button state.
 */
package ru.torteza.module.input.admin;

import i18n.LocalizedMessages;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeoutException;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.log4j.Logger;

import ru.torteza.app.MainFrameHolder;
import ru.torteza.app.context.ServiceContext;
import ru.torteza.app.task.Task2;
import ru.torteza.cash.Sum;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.module.input.admin.panels.LabeledClickButton;
import ru.torteza.operation.Operation;
import ru.torteza.system.util.OsType;
import ru.torteza.system.util.ThreadUtil;

public class PaymentsExporter {

	/**
	 * This is 86,400,000 ms, and writeCsv steps its day windows by this fixed length.
	 */
	private static final long	DAY_MILLIS	= 24 * 60 * 60 * 1000;

	private ServiceContext		context;
	Locale						locale;
	private File				exportDir;
	Logger						logger;
	private LabeledClickButton	button;
	Sum[]						thresholds;
	private int					timeoutSeconds;

	public PaymentsExporter(ServiceContext context, final Locale locale, final Logger log, final LabeledClickButton button, final int timeOutSec) {
		this.context = context;
		this.locale = locale;
		this.logger = log;
		this.button = button;
		timeoutSeconds = timeOutSec;
		// Seven bounds form six half-open bands [thresholds[k], thresholds[k+1]) that writeCsv
		// sorts each day's operations into. A keeper sum below the first bound or at least the
		// last bound falls in no band.
		thresholds = new Sum[7];
		thresholds[0] = new Sum(0);
		thresholds[1] = new Sum(10000);
		thresholds[2] = new Sum(50000);
		thresholds[3] = new Sum(100000);
		thresholds[4] = new Sum(500000);
		thresholds[5] = new Sum(1000000);
		thresholds[6] = new Sum(1500100);
		exportDir = new File(".");
		// When detectOs returns 1, the chooser starts under /media instead of the working
		// directory.
		if (OsType.detectOs() == 1)
			exportDir = new File("/media/./");
	}

	public final void exportPayments() {
		JFileChooser chooser = new JFileChooser() {
			@Override
			public void approveSelection() {
				File f = getSelectedFile();
				// Asks before overwriting an existing file. Closing the prompt or answering No
				// returns without approving, so the chooser stays open for another choice.
				if (f.exists() && getDialogType() == SAVE_DIALOG) {
					int result = JOptionPane.showConfirmDialog(this,
							LocalizedMessages.get("Provider.admin.payments.unload.dialog.confirm.message", locale),
							LocalizedMessages.get("Provider.admin.payments.unload.dialog.confirm.title", locale),
							JOptionPane.YES_NO_OPTION);
					switch (result) {
					case JOptionPane.CLOSED_OPTION:
						return;
					case JOptionPane.YES_OPTION:
						super.approveSelection();
						return;
					case JOptionPane.NO_OPTION:
						return;
					}
				}
				super.approveSelection();
			}
		};
		chooser.setSelectedFile(exportDir);
		chooser.setDialogTitle(LocalizedMessages.get("Provider.admin.payments.unload.dialog.title", locale));
		chooser.setMultiSelectionEnabled(false);
		chooser.setDialogType(JFileChooser.SAVE_DIALOG);
		chooser.setApproveButtonText(LocalizedMessages.get("Provider.admin.payments.unload.dialog.button", locale));
		chooser.setFileFilter(new FileNameExtensionFilter("Файлы *.csv", "csv"));
		final JFileChooser fc = chooser;
		final int returnVal = chooser.showSaveDialog(MainFrameHolder.getMainFrame());
		if (returnVal != JFileChooser.APPROVE_OPTION) {
			logger.info(LocalizedMessages.get("Provider.admin.payments.unload.dialog.info.result.cancel", locale));
			return;
		} else {
			// Keeps the directory for the next export. A chosen existing file is replaced by its
			// parent, while a path that does not exist yet is kept as it is.
			exportDir = fc.getSelectedFile();
			if (exportDir.isFile()) {
				exportDir = exportDir.getParentFile();
			}
			// The task receives the full path, and writeCsv later appends .csv if it is missing.
			context.getChequeContext().execute(new UnloadTask(fc.getSelectedFile().getAbsolutePath()));
		}
	}

	private JFileChooser createFileChooser() {
		JFileChooser fc = new JFileChooser() {
			@Override
			public void approveSelection() {
				final File f = getSelectedFile();
				if (f.exists() && getDialogType() == SAVE_DIALOG) {
					final int result = JOptionPane.showConfirmDialog(this,
							LocalizedMessages.get("Provider.admin.payments.unload.dialog.confirm.message", locale),
							LocalizedMessages.get("Provider.admin.payments.unload.dialog.confirm.title", locale),
							JOptionPane.YES_NO_OPTION);
					switch (result) {
					case JOptionPane.CLOSED_OPTION:
						return;
					case JOptionPane.YES_OPTION:
						super.approveSelection();
						return;
					case JOptionPane.NO_OPTION:
						return;
					}
				}
				super.approveSelection();
			}
		};
		fc.setSelectedFile(exportDir);
		fc.setDialogTitle(LocalizedMessages.get("Provider.admin.payments.unload.dialog.title", locale));
		fc.setMultiSelectionEnabled(false);
		fc.setDialogType(JFileChooser.SAVE_DIALOG);
		fc.setApproveButtonText(LocalizedMessages.get("Provider.admin.payments.unload.dialog.button", locale));
		fc.setFileFilter(new FileNameExtensionFilter("Файлы *.csv", "csv"));
		return fc;
	}

	private Operation[] writeCsv(final Operation[] operations, final String fileName) throws IOException {

		logger.info("Обрабатываю данные для выгрузки");
		// The extension is added only when absent, so report becomes report.csv while report.csv
		// is left unchanged.
		final FileWriter writer = new FileWriter(fileName.endsWith(".csv") ? fileName : fileName + ".csv");

		Date xD = new Date(Long.MAX_VALUE);
		Date iD = new Date(Long.MIN_VALUE);
		// xD starts at the latest possible date and iD at the earliest, so after the scan they
		// hold the earliest and the latest operation dates.
		for (Operation o : operations) {
			if (xD.after(o.getDate())) {
				xD = o.getDate();
			}
			if (iD.before(o.getDate())) {
				iD = o.getDate();
			}
		}
		// widen the range to whole days around the earliest and latest operation
		xD = new Date(xD.getTime());
		xD.setHours(0);
		xD.setMinutes(0);
		// Lenient Date fields roll seconds -1 back to 23:59:59 of the previous day. The first
		// window excludes its start, so this lets it still take an operation at exactly midnight.
		xD.setSeconds(-1);
		iD = new Date(iD.getTime());
		// Hour 24 rolls over to midnight of the next day, so iD ends up one second past the end of
		// the latest operation's day.
		iD.setHours(24);
		iD.setMinutes(0);
		iD.setSeconds(1);
		logger.debug("min date = " + xD.toString());
		logger.debug("max date = " + iD.toString());
		final List<Operation> unloadOpers = new LinkedList<Operation>();
		final Operation[] opers = new Operation[operations.length];
		int n;
		int k;
		final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yy");
		Date currDate;
		Date nextDate = null;
		Operation[] dayOpers;
		// Each pass covers one DAY_MILLIS window, running from 23:59:59 to 23:59:59 of the
		// following day. For example, the window that starts just before day D's midnight collects
		// day D's operations.
		for (currDate = xD; currDate.before(iD); currDate = new Date(currDate.getTime() + DAY_MILLIS)) {
			n = 0;
			nextDate = new Date(currDate.getTime() + DAY_MILLIS);
			for (Operation o : operations) {
				// Both comparisons are strict, so an operation exactly on a window boundary is
				// skipped. opers is reused across days, and only its first n entries are current.
				if ((currDate.before(o.getDate())) && (nextDate.after(o.getDate()))) {
					opers[n++] = o;
				}
			}
			if (n > 0) {
				// nextDate falls on 23:59:59 of the operations' own day, so the heading shows that
				// day.
				writer.append(sdf.format(nextDate)).append('\n');
				dayOpers = new Operation[n];
				// dayOpers is refilled from index 0 for every band, and again for operations
				// without a keeper. count tells buildRows how many leading entries belong to the
				// current group.
				for (k = 0; k < thresholds.length - 1; k++) {
					int count = 0;
					for (int i = 0; i < n; i++) {
						// A sum equal to thresholds[1] lands in the thresholds[1] - thresholds[2]
						// band, because lower bounds are inclusive and upper bounds are exclusive.
						if ((opers[i].getKeeper() != null)
								&& (opers[i].getKeeper().getSum().compareTo(thresholds[k]) >= 0)
								&& (opers[i].getKeeper().getSum().compareTo(thresholds[k + 1]) < 0)) {
							dayOpers[count++] = opers[i];
							unloadOpers.add(opers[i]);
						}
					}
					if (count > 0) {
						writer.append(thresholds[k].toString() + " - " + thresholds[k + 1].toString()).append('\n');
						writer.append(PaymentsCsvExporter.buildHeader(locale));
						writer.append(PaymentsCsvExporter.buildRows(dayOpers, count, locale));
					}
				}
				int count = 0;
				writer.append('\n');
				// Operations without a keeper follow a blank line and get a header but no band
				// heading.
				for (int i = 0; i < n; i++) {
					if (opers[i].getKeeper() == null) {
						dayOpers[count++] = opers[i];
						unloadOpers.add(opers[i]);
					}
				}
				if (count > 0) {
					writer.append(PaymentsCsvExporter.buildHeader(locale));
					writer.append(PaymentsCsvExporter.buildRows(dayOpers, count, locale));
					writer.append('\n');
				}
			}
		}
		
		logger.info("Старт записи данных в csv-файл: " + Arrays.toString(unloadOpers.toArray()));
		writer.flush();
		writer.close();
		logger.info("Данные о платежах успешно записаны в csv-файл");
		// Only operations actually written to the file are returned, in the order they were
		// written.
		return unloadOpers.toArray(new Operation[unloadOpers.size()]);
	}

	private void setTimeoutSeconds(int timeOut) {
		timeoutSeconds = timeOut;
	}

	/**
	 * Serves both as the task submitted from exportPayments and as the Unloader registered in
	 * UnloadState, whose unload writes the CSV to filePath.
	 */
	class UnloadTask implements Task2, Unloader {

		String	filePath;

		public UnloadTask(String fileAbsolutePath) {
			this.filePath = fileAbsolutePath;
		}

		@Override
		public final String getTitle() {
			return LocalizedMessages.get("Provider.admin.payments.unload.dialog.wait", locale);
		}

		@Override
		public final Object execute() {
			final long tStart = System.currentTimeMillis();
			logger.info("Начинаю выполнение задания выгрузки платежей");
			UnloadState state = UnloadState.getInstance();
			// Checking and claiming the slot in one locked block means only one task can register
			// at a time. The -1 return tells onComplete to stay silent.
			synchronized (state) {
				if (state.getUnloader() != null) {
					// another unload is already in progress
					return -1;
				}
				state.setUnloader(this);
			}
			logger.info("Передал метод выгрузки в UnloadSync");
			ThreadUtil.sleep(3000L);
			// Polls every 3 seconds until the slot has been cleared, then returns whatever result
			// was stored in the state for onComplete to classify.
			for (;;) {
				synchronized (state) {
					if (state.getUnloader() == null) {
						return state.getResult();
					}
				}
				final long tCurr = System.currentTimeMillis();
				// A timeout of 0 means waiting without limit. Otherwise whole elapsed seconds are
				// compared; with 60, for example, the task gives up at the first check after 61
				// seconds.
				if (timeoutSeconds != 0)
					if ((tCurr - tStart) / 1000 > timeoutSeconds) {
						return new TimeoutException(LocalizedMessages
								.get("Provider.admin.payments.unload.dialog.timeout"));
					}
				ThreadUtil.sleep(3000L);
			}
		}

		@Override
		public final void onComplete(Object object) {
			logger.info("Обрабатываю результат выгрузки платежей");
			// The button is disabled first and enabled again only after an IOException or a
			// timeout, so a retry is offered only after those failures.
			if (button != null)
				button.setEnabled(false);
			String message;
			DialogType dialogType;
			if (object instanceof Integer) {
				if (((Integer) object).intValue() == -1) {
					logger.info("Выгрузка платежей уже выполняется");
					return;
				}
				// An Integer other than -1 is passed as the single argument of the success
				// message.
				message = MessageFormat.format(LocalizedMessages.get("Provider.admin.payments.unload.dialog.info.result.ok",
						locale), (Integer) object);
				dialogType = DialogType.Info;
			} else if (object instanceof IOException) {
				final IOException ioe = (IOException) object;
				message = MessageFormat.format(LocalizedMessages.get("Provider.admin.payments.unload.dialog.info.result.error",
						locale), ioe.getMessage());
				if (button != null)
					button.setEnabled(true);
				dialogType = DialogType.Error;
			} else if (object instanceof TimeoutException) {
				final TimeoutException toe = (TimeoutException) object;
				message = MessageFormat.format(LocalizedMessages.get("Provider.admin.payments.unload.dialog.info.result.error",
						locale), toe.getMessage());
				if (button != null)
					button.setEnabled(true);
				dialogType = DialogType.Error;
			} else if (object == null) {
				message = "В очереди нет платежей для выгрузки";
				dialogType = DialogType.Info;
			} else {
				message = "Unknown error";
				dialogType = DialogType.Error;
			}
			logger.info("result message: " + message);
			logger.info("Show result screen");
			final DialogScreen dialog = ComponentFactory.getInstance().createDialog(dialogType, message,
					15, DC.cases(1, locale), UserCase.Ok);
			context.showDialog(dialog);
		}

		@Override
		public Operation[] unload(Operation[] operations) throws IOException {
			// Delegates to writeCsv with the path chosen in exportPayments.
			return writeCsv(operations, filePath);
		}
	}

}
