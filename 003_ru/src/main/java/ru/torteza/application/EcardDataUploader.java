/*
 * Uploads Ecard ".enc" files from the PathToUploadData subfolder of the configured Mppk path over
 * FTP. The FTP settings come from the provider of the menu item that matches the configured
 * service id. Each file that was sent is then packed into a zip in the same folder, and the
 * originals are deleted only if the archive was written without error. Any missing setting ends
 * the run with a log line and no work done. A file whose upload fails is left in place, so a later
 * run picks it up again.
 */
package ru.torteza.application;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

import ru.torteza.app.configuration.AppConfiguration;
import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.gui.utils.menu.MenuByServiceIdVisitor;
import ru.torteza.gui.utils.menu.MenuUtils;
import ru.torteza.reference.ReferenceException;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.point.Dealer;
import ru.torteza.reference.point.Point;
import ru.torteza.system.util.FtpUploader;

/**
 * 
 *         Закачивает данные e-card (при существовании) на FTP-сервер.
 * 
 */
public final class EcardDataUploader implements Runnable {
	private Logger logger;

	public EcardDataUploader() {
		this.logger = Logger.getLogger("app");
		// This is set on the shared named "app" logger, so from then on no user of that logger has
		// its messages passed on to parent appenders.
		this.logger.setAdditivity(false);
	}

	@Override
	public final void run() {
		this.logger.info("Требуется отсылка данных Ecard");

		// Проверяем пути
		if (AppConfiguration.getInstance().getMppkPath() == null) {
			logger
					.error("В конфигурационном файле не указан путь к папке с данными Ecard");
			return;
		}
		File uploadFolder;
		String uploadPath = AppConfiguration.getInstance().getMppkPath()
				+ File.separator + "PathToUploadData";
		uploadFolder = new File(uploadPath);
		if (!uploadFolder.exists()) {
			logger
					.error("Не найдена папка с данными для отсылки, искомый путь: "
							+ uploadPath);
			return;
		}
		logger.info("Путь к папке с данными: " + uploadPath);

		Integer idService = AppDefaults.getInstance().getIntegerValue(
				"Module.ecard.service.id");

		// Чекаем услугу
		MenuByServiceIdVisitor visitor = new MenuByServiceIdVisitor(idService
				.intValue());
		// The visitor walks the menu looking for an item with this service id. A null item means
		// the service is not in the menu.
		MenuUtils.processMenu(visitor);
		if (visitor.getMenuItem() != null) {
			// Получаем провайдера, берем настройки с FTP
			Dealer provider = visitor.getMenuItem().getService().getProvider();
			if (provider == null || provider.getProperties() == null) {
				logger.info("Настройки провайдера ecard не заданы");
				return;
			}
			String address = provider.getProperties().get(
					"ftp.address");
			try {
				URL ftp = new URL(address);
				FtpUploader ftpSender = new FtpUploader(ftp.getHost(), ftp
						.getPort(), ftp.getUserInfo().split(":")[0], ftp
						.getUserInfo().split(":")[1]);
				// Опеределяем файлы для отсылки
				File[] files = uploadFolder.listFiles(new FileFilter() {
					@Override
					public boolean accept(File f) {
						// Only regular files whose path ends in ".enc" are taken. The match is
						// case-sensitive, so ".ENC" files are skipped.
						if (f.isDirectory()) {
							return false;
						}
						if (f.getAbsolutePath().endsWith(".enc")) {
							return true;
						}
						return false;
					}
				});
				List<File> sendedFiles = new LinkedList<File>();
				// listFiles returns null when the folder cannot be listed, and that case is
				// handled the same as an empty folder.
				if (files != null && files.length > 0) {
					// Шлем каждый файл, до четырёх попыток
					for (File f : files) {
						boolean sendingFailed = true;
						// Each file gets up to four attempts. Every attempt opens a new stream, so
						// a partly read stream from a failed try is never reused.
						for (int retryCount = 0; retryCount < 4; retryCount++) {
							InputStream fis = null;
							try {
								fis = new FileInputStream(f);
								this.logger.info("Отправляю файл: "
										+ f.getAbsolutePath());
								ftpSender.upload(fis, f.getName(),
										ftp.getPath());
								sendingFailed = false;
							} catch (Throwable e) {
								// Throwable is caught so that any failure counts as one failed
								// attempt and the retries go on.
								this.logger.error(e, e);
							} finally {
								IOUtils.closeQuietly(fis);
							}
							if (!sendingFailed) {
								break;
							}
						}
						// A file that fails all four attempts stays in the folder and is neither
						// archived nor deleted.
						if (sendingFailed) {
							this.logger.info("Не удалось отправить файл: "
									+ f.getAbsolutePath());
						} else {
							sendedFiles.add(f);
						}
					}
					if (sendedFiles.isEmpty()) {
						// ничего не сделали
						return;
					}
					// If the point lookup fails, the archive is still built, and its label then
					// reads "<неизвестно>".
					Point point = null;
					try {
						point = ReferenceManager.getInstance().getPoint();
					} catch (ReferenceException ex) {
						this.logger.error(
								"Ошибка получения параметров авторизации почты",
								ex);
					}
					// The archive is named after the local time to the minute, as
					// yyyy-MM-dd_HH-mm.zip.
					SimpleDateFormat sdf = new SimpleDateFormat(
							"yyyy-MM-dd_HH-mm");
					// The archive name is the local time to the minute. Two runs in the same
					// minute target the same file: createNewFile then returns false, and
					// FileOutputStream overwrites the earlier archive.
					File arc = new File(uploadPath + File.separator
							+ sdf.format(new Date()) + ".zip");
					arc.createNewFile();
					boolean successful = true;
					// One 1000-byte buffer is reused for every file copied into the archive.
					byte[] buffer = new byte[1000];
					ZipOutputStream zos = null;
					try {
						zos = new ZipOutputStream(new FileOutputStream(arc));
						zos.setLevel(9);
						// добавляем в архив инфоблок
						String label = "Данные Ecard, точка: "
								+ (point != null ? point.getId() + "/"
										+ point.getName() : "<неизвестно>")
								+ ", localtime=" + new Date();
						ZipEntry ze = new ZipEntry("label.txt");
						zos.putNextEntry(ze);
						// getBytes uses the platform default charset, so how the Cyrillic label is
						// encoded depends on the JVM.
						zos.write(label.getBytes(), 0, label.getBytes().length);
						zos.closeEntry();
						// добавляем файлы, перегоняя их через бафер
						for (File f : sendedFiles) {
							this.logger.info("Добавляю файл: "
									+ f.getAbsolutePath()
									+ ", имя вложения: " + f.getName());
							ze = new ZipEntry(f.getName());
							InputStream is = null;
							try {
								zos.putNextEntry(ze);
								is = new BufferedInputStream(
										new FileInputStream(f));
								int read;
								// read returns -1 at end of stream. A zero-length read writes
								// nothing and the loop continues.
								while ((read = is.read(buffer)) >= 0) {
									zos.write(buffer, 0, read);
								}
							} catch (IOException ex) {
								this.logger.error(
										"Ошибка при создании архива: ", ex);
								successful = false;
								// The first I/O error stops adding further files. Because
								// successful is then false, all the original files are kept.
								break;
							} finally {
								try {
									if (is != null) {
										is.close();
									}
									// closeEntry runs in finally, so the current entry is closed
									// even after a failed copy.
									zos.closeEntry();
								} catch (IOException ex) {
									successful = false;
								}
							}
						}
					} catch (IOException ex) {
						this.logger.error("Ошибка при создании архива: ", ex);
						successful = false;
					} finally {
						// A failure while closing also counts as failure, since the zip is only
						// completed when the stream is closed.
						if (zos != null) {
							try {
								zos.close();
							} catch (IOException ex) {
								successful = false;
							}
						}
					}

					// если всё прошло хорошо, можно удалять исходные файлы
					if (successful) {
						for (File f : sendedFiles) {
							// The result of delete is ignored. A file that is not deleted stays in
							// the folder and is uploaded again on the next run.
							f.delete();
						}
					}
				} else {
					// нет файлов для отправки, ничего не делаем
					this.logger.info("Нет файлов для отправки");
					return;
				}

			} catch (Exception e) {
				// Errors from the URL, from FtpUploader and from createNewFile end up here and are
				// only logged.
				logger.error(e);
			}
		} else {
			logger.info("Сервис ecard не найден");
		}
	}
}
