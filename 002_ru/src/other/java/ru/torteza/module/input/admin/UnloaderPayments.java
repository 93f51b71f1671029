/*
 * Exports payment operations to a CSV file the operator picks, and hands the actual write to other
 * code through the UnloadSync singleton. unloadPayments shows a save dialog, remembers the
 * directory and queues LocalUnloadPaymentsTask on the context's task executor. The task installs
 * an Unloader whose callback runs writePaymentsToCSV on the operations it is given. It then polls
 * UnloadSync until the unloader is cleared or the timeout passes. onResult turns the outcome into
 * a dialog and a button state.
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

import ru.torteza.app.FrameStore;
import ru.torteza.app.context.InputModuleContext;
import ru.torteza.app.task.Task;
import ru.torteza.cash.Sum;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.module.input.InputModule;
import ru.torteza.module.input.admin.panels.LabeledClickButton;
import ru.torteza.operation.Operation;
import ru.torteza.system.util.OsDetector;
import ru.torteza.system.util.ThreadUtil;

public class UnloaderPayments {
	/**
	 * One day in milliseconds (86,400,000). The day loop in writePaymentsToCSV steps by this
	 * amount.
	 */
	private static final long DAY = 24 * 60 * 60 * 1000;
	private InputModuleContext context;
	private Locale locale;
	private Logger log;
	/**
	 * The directory offered when the chooser opens. It starts as the working directory, or /media/
	 * on Linux, and is replaced after each approved choice.
	 */
	private File lastFile;
	private LabeledClickButton button;
	/**
	 * Seven ascending bounds that split keeper sums into six half-open intervals [ranges[k],
	 * ranges[k+1]). A keeper sum below the first bound, or at or above the last, fits none of
	 * them, so that operation is neither written nor returned.
	 */
	private Sum[] ranges;
	private int timeOut;

	public UnloaderPayments(InputModuleContext context, InputModule inputModule, Locale locale, Logger log, LabeledClickButton button,
			int timeOutSec) {
		this.context = context;
		this.locale = locale;
		this.log = log;
		this.button = button;
		timeOut = timeOutSec;
		ranges = new Sum[7];
		ranges[0] = new Sum(0);
		ranges[1] = new Sum(10000);
		ranges[2] = new Sum(50000);
		ranges[3] = new Sum(100000);
		ranges[4] = new Sum(500000);
		ranges[5] = new Sum(1000000);
		ranges[6] = new Sum(1500100);
		
		lastFile = new File(".");
		// 1 - Linux
		if (OsDetector.current() == 1) {
			lastFile = new File("/media/./");
		}
	}

	@SuppressWarnings("serial")
	public void unloadPayments() {
		JFileChooser fc = createJFileChooser();

		int returnVal = fc.showSaveDialog(FrameStore.getFrame());
		if (returnVal != JFileChooser.APPROVE_OPTION) {
			log.info(LocalizedMessages.get("Provider.admin.payments.unload.dialog.info.result.cancel", locale));
			return;
		}
		lastFile = fc.getSelectedFile();
		// An existing file is reduced to its parent, so the next chooser opens in that directory.
		// The full path still goes to the task.
		if (lastFile.isFile()) {
			lastFile = lastFile.getParentFile();
		}
		context.getTaskExecutor().execute(new LocalUnloadPaymentsTask(fc.getSelectedFile().getAbsolutePath()));
	}

	private JFileChooser createJFileChooser() {
		JFileChooser fc = new JFileChooser() {
			// Asks before overwriting an existing file in a save dialog. Yes approves; No or
			// closing the question leaves the chooser open for another choice.
			@Override
			public void approveSelection() {
				File f = getSelectedFile();
				if (f.exists() && getDialogType() == SAVE_DIALOG) {

					int result = JOptionPane.showConfirmDialog(this,
							LocalizedMessages.get("Provider.admin.payments.unload.dialog.confirm.message", locale), LocalizedMessages.get(
									"Provider.admin.payments.unload.dialog.confirm.title", locale), JOptionPane.YES_NO_OPTION);
					switch (result) {
					case JOptionPane.YES_OPTION:
						super.approveSelection();
						return;
					case JOptionPane.NO_OPTION:
						return;
					case JOptionPane.CLOSED_OPTION:
						return;
					}
				}
				super.approveSelection();
			}
		};
		fc.setSelectedFile(lastFile);
		fc.setDialogTitle(LocalizedMessages.get("Provider.admin.payments.unload.dialog.title", locale));
		fc.setMultiSelectionEnabled(false);
		fc.setDialogType(JFileChooser.SAVE_DIALOG);
		fc.setApproveButtonText(LocalizedMessages.get("Provider.admin.payments.unload.dialog.button", locale));
		fc.setFileFilter(new FileNameExtensionFilter("Файлы *.csv", "csv"));
		return fc;
	}

	/**
	 * Метод для записи списка операций в csv-файл. Записываемые данные
	 * упорядочиваются по дням в хронологическом порядке, в рамках дня
	 * - по интервалам сумм. Строка-разделитель с указанием даты разделяет
	 * операции, совершенные в разные дни.
	 * 
	 * @param operations
	 *            - список операций на выгрузку
	 * @param fileName
	 *            - имя файла, в который будет выполняться запись
	 * @return - записанные операции
	 * @throws IOException
	 */
	private Operation[] writePaymentsToCSV(Operation[] operations, String fileName) throws IOException {
		log.info("Обрабатываю данные для выгрузки");
		// Adds the .csv extension when it is missing, so "report" and "report.csv" both write
		// report.csv.
		FileWriter writer = new FileWriter(fileName.endsWith(".csv") ? fileName : (fileName + ".csv"));
		// даты самой ранней и самой поздней операций
		Date min = new Date(Long.MAX_VALUE), max = new Date(Long.MIN_VALUE);
		for (Operation o : operations) {
			if (min.after(o.getDate())) 
				min = o.getDate();
			if (max.before(o.getDate()))
				max = o.getDate();
		}
		// начинаем с последней секунды предыдущего дня
		min = new Date(min.getTime());
		// Hours and minutes set to 0 and seconds set to -1 roll back to 23:59:59 on the day before
		// the earliest operation's day.
		min.setHours(0);
		min.setMinutes(0);
		min.setSeconds(-1);
		// выгружаем до первой секунды следующего дня
		max = new Date(max.getTime());
		// Hour 24 rolls into the next day, so max becomes 00:00:01 on the day after the latest
		// operation's day. The loop runs while min is before that time.
		max.setHours(24);
		max.setMinutes(0);
		max.setSeconds(1);
		
		log.debug("min date = "+min.toString());
		log.debug("max date = "+max.toString());
		
		List<Operation> unloadOpers = new LinkedList<Operation>();

		// Scratch buffer refilled for each day. Only its first dayCount entries are valid.
		Operation[] opers = new Operation[operations.length];
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yy");
		// подробности пребывают в csv-файл следующим образом:
		// - сначала разделяем операции по дням (в хронологической
		// последовательности)
		// - в пределах дня группируем операции по интервалам сумм
		// - отдельно группируем операции без keeper
		while (min.before(max)) {
			int dayCount = 0;
			Date nextDay = new Date(min.getTime() + DAY);
			// One day's window is strictly after min (23:59:59 of the previous day) and strictly
			// before nextDay (23:59:59 of this day).
			for (Operation o : operations) {
				if (min.before(o.getDate()) && nextDay.after(o.getDate()))
					opers[dayCount++] = o;
			}
			if (dayCount > 0) {
				// nextDay falls on the current day, so the separator line carries the date of the
				// operations that follow.
				writer.append(sdf.format(nextDay)).append('\n');
				// Reused for every interval and for the group without a keeper. Only the first
				// rangeCount or noKeeperCount entries are printed.
				Operation[] ops = new Operation[dayCount];
				for (int k = 0; k < ranges.length - 1; k++) {
					int rangeCount = 0;
					for (int idx = 0; idx < dayCount; idx++) {
						if (opers[idx].getKeeper() != null && opers[idx].getKeeper().getSum().compareTo(ranges[k]) >= 0
								&& opers[idx].getKeeper().getSum().compareTo(ranges[k + 1]) < 0) {
							ops[rangeCount++] = opers[idx];
							unloadOpers.add(opers[idx]);
						}
					}
					if (rangeCount > 0) {
						// Each non-empty interval gets a bounds line, a header and its operations.
						// Empty intervals leave nothing in the file.
						writer.append(ranges[k].toString() + " - " + ranges[k + 1].toString()).append('\n');
						writer.append(UnloaderPrintHelper.printHeader(locale));
						writer.append(UnloaderPrintHelper.printOperations(ops, rangeCount, locale));
					}
				}
				int noKeeperCount = 0;
				// Written on every day that has operations, even when none of them lacks a keeper.
				writer.append('\n');
				for (int j = 0; j < dayCount; j++) {
					if (opers[j].getKeeper() == null) {
						ops[noKeeperCount++] = opers[j];
						unloadOpers.add(opers[j]);
					}
				}
				if (noKeeperCount > 0) {
					writer.append(UnloaderPrintHelper.printHeader(locale));
					writer.append(UnloaderPrintHelper.printOperations(ops, noKeeperCount, locale));
					writer.append('\n');
				}
			}
			min = new Date(min.getTime() + DAY);
		}
		
		log.info("Старт записи данных в csv-файл: " + Arrays.toString(unloadOpers.toArray()));

		writer.flush();
		writer.close();
		log.info("Данные о платежах успешно записаны в csv-файл");

		// Operations appear in the order they were written, so the array can be shorter than
		// operations.
		return unloadOpers.toArray(new Operation[] {});
	}
	
	/**
	 * Also affects a task that is already running, because execute reads the field on every poll.
	 */
	public void setTimeOut(int timeOut) {
		this.timeOut = timeOut;
	}

	private class LocalUnloadPaymentsTask implements Task {
		private String fileAbsolutePath;

		public LocalUnloadPaymentsTask(String fileAbsolutePath) {
			this.fileAbsolutePath = fileAbsolutePath;
		}

		@Override
		public String getMessage() {
			return LocalizedMessages.get("Provider.admin.payments.unload.dialog.wait", locale);
		}

		/**
		 * The start time is taken before the first three-second pause, so every pause counts
		 * toward timeOut, and a timeOut of 0 disables the limit.
		 */
		@Override
		public Object execute() {
			long tStart = System.currentTimeMillis(), tCurr;
			log.info("Начинаю выполнение задания выгрузки платежей");
			UnloadSync unloadSync = UnloadSync.getInstance();
			// The check and the install happen under one UnloadSync lock, so only one task at a
			// time can install an unloader. A task that finds one already set returns -1 at once.
			synchronized (unloadSync) {
				if (unloadSync.getUnloader() != null)
					return -1;
				unloadSync.setUnloader(new Unloader() {

					@Override
					public Operation[] onUnload(Operation[] operations) throws IOException {
						return writePaymentsToCSV(operations, fileAbsolutePath);
					}

				});
			}
			log.info("Передал метод выгрузки в UnloadSync");
			ThreadUtil.sleep(3000);
			// блок ожидания в три секунды до получения информации об окончании
			// выгрузки
			while (true) {
				// Polls every three seconds until other code clears the unloader back to null,
				// then returns getResult(). Elapsed time is cut to whole seconds, so with timeOut
				// 60 the TimeoutException is returned, not thrown, once 61 seconds have passed.
				synchronized (unloadSync) {
					if (unloadSync.getUnloader() == null)
						return unloadSync.getResult();
				}
				tCurr = System.currentTimeMillis();
				if (timeOut != 0 && (tCurr - tStart) / 1000 > timeOut)
					return new TimeoutException(LocalizedMessages.get("Provider.admin.payments.unload.dialog.timeout"));
				ThreadUtil.sleep(3000);
			}
		}

		/**
		 * Disables the button first and re-enables it only for an IOException or TimeoutException
		 * result, so a successful export leaves it disabled. A result of -1 means another export
		 * is running and ends without a dialog. Any other Integer is inserted into the success
		 * message. A null result means nothing was queued for export.
		 */
		@Override
		public void onResult(Object object) {
			log.info("Обрабатываю результат выгрузки платежей");
			String message;
			DialogType dialogType;
			if (button != null)
				button.setEnabled(false);
			if (object instanceof Integer) {
				if ((Integer) object == -1) {
					log.info("Выгрузка платежей уже выполняется");
					return;
				}
				message = MessageFormat.format(LocalizedMessages.get("Provider.admin.payments.unload.dialog.info.result.ok", locale), object);
				dialogType = DialogType.Info;
			} else if (object instanceof IOException) {
				IOException ioe = (IOException) object;
				message = MessageFormat.format(LocalizedMessages.get("Provider.admin.payments.unload.dialog.info.result.error", locale),
						ioe.getMessage());
				// activate button
				if (button != null)
					button.setEnabled(true);
				dialogType = DialogType.Error;
				//TODO ошибку записи в лог
			} else if (object instanceof TimeoutException) {
				TimeoutException toe = (TimeoutException) object;
				message = MessageFormat.format(LocalizedMessages.get("Provider.admin.payments.unload.dialog.info.result.error", locale),
						toe.getMessage());
				// activate button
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

			log.info("result message: " + message);
			log.info("Show result screen");

			DialogScreen dialog = ComponentFactory.getInstance().createDialog(dialogType, message, 15,
					DC.cases(1, locale), UserCase.Ok);
			context.showDialog(dialog);
		}

	}

}
