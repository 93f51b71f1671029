/*
 * Background worker that keeps the mobile defectors.csv reference file in step with an update
 * server over HTTP. run polls every five minutes. When the status reported through update has the
 * busy bit set and the check interval has passed, it calls updateDefectors while holding the BDPN
 * lock. updateDefectors compares the local version record with the remote crc file and chooses
 * between a full download through downloadFull, a chain of patches through applyPatches, or no
 * download. Both download paths go through downloadFile, which retries and checks CRC32. Results
 * reach the server connector as update states and events, and lastError and upToDate carry details
 * from the worker methods back to run.
 */
package ru.torteza.application;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

import ru.torteza.app.configuration.AppConfiguration;
import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.module.input.mobile.DefectorFileManager;
import ru.torteza.module.input.mobile.DefectorsVersion;
import ru.torteza.reference.ReferenceException;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.updater.UpdateOptions;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.event.EventType;
import ru.torteza.srv.api.status.UpdateState;
import ru.torteza.srv.connector.QueuedServerConnector;
import ru.torteza.system.util.Crc32Util;
import ru.torteza.system.util.FileUtil;
import ru.torteza.system.util.FileUtilException;
import ru.torteza.system.util.PathUtils;
import ru.torteza.system.util.ThreadUtil;
import ru.torteza.system.util.net.IntListener;
import ru.torteza.update.updater.HttpStore;
import ru.torteza.update.updater.UpdateItem;
import ru.torteza.update.updater.UpdateLockState;
import ru.torteza.update.updater.exceptions.CreateStoreException;
import ru.torteza.update.updater.exceptions.InvalidStoreException;
import ru.torteza.update.updater.exceptions.RemoteFileNotFoundException;

public final class BdpnUpdater implements Runnable, IntListener {

	private Logger 				log;

	private QueuedServerConnector
									connector;

	/**
	 * Set by update from the remote status; a check only starts while it is true.
	 */
	private boolean				remoteBusy;
	/**
	 * Time in milliseconds when the last check attempt finished; 0 means none yet, so the first
	 * busy poll starts a check at once.
	 */
	private long				lastCheckTime;
	/**
	 * Attempts per file in downloadFile, read from bdpn.download.attempts.count with a default of
	 * 5.
	 */
	private int					downloadAttempts;
	/**
	 * Last state sent to the connector; it stays null until the first setState call, so that call
	 * is always sent.
	 */
	private Short				lastState;

	/**
	 * Reset to empty at the start of each updateDefectors and filled by the download paths, so run
	 * can put the specific reason into the fault event.
	 */
	private String				lastError;
	/**
	 * True only when updateDefectors found nothing to download; run then skips the success event.
	 */
	private boolean				upToDate;


	public BdpnUpdater(QueuedServerConnector clientInterface) {
		if (clientInterface == null)
			throw new NullPointerException("ClientInteface is null");
		this.connector = clientInterface;
		log = Logger.getLogger("update");
		// With additivity off, these messages go only to the update logger's own appenders and not
		// to parent appenders.
		log.setAdditivity(false);

		AppDefaults defaults = AppDefaults.getInstance();
		downloadAttempts = defaults.getIntegerValue("bdpn.download.attempts.count", 5);
	}

	@Override
	public final void update(int remoteStatus) {
		// Only bit 0x0020 of the status is tested; if it is clear, remoteBusy is false whatever
		// the other bits are.
		remoteBusy = (remoteStatus & 0x0020) > 0;
	}

	@Override
	public final void run() {
		log.info("Start thread");
		setState((short) 0);

		// The first check waits one minute after the thread starts.
		ThreadUtil.sleep(60000);

		int DEFAULT_CHECK_INTERVAL = 12;

		// Check interval in hours; with the default of 12, a new check needs more than 43,200,000
		// ms since lastCheckTime.
		int hours = AppDefaults.getInstance().getIntegerValue("update.bdpn.timeout", DEFAULT_CHECK_INTERVAL);
		while(!Thread.currentThread().isInterrupted()) {
			if (remoteBusy && (lastCheckTime == 0 || (System.currentTimeMillis() - lastCheckTime > hours * 60 * 60 * 1000))) {
				// While the software update holds its lock, this poll does nothing and
				// lastCheckTime stays unchanged, so the check is retried on the next five-minute
				// poll.
				if (!UpdateLockState.getInstance().isSoftwareLocked()) {
					// The BDPN lock is held for the whole update and released only after
					// lastCheckTime is set, including when an exception is caught below.
					UpdateLockState.getInstance().setBdpnLocked(true);

					try {
						File dir = new File(AppConfiguration.getInstance().getAppDirPath() + "/resources/mobile/");

						FileUtil.ensureDirectory(dir.getAbsolutePath());

						UpdateOptions opt = ReferenceManager.getInstance().getUpdateOptions();
						// Without an update URL no download is attempted, yet lastCheckTime is
						// still set, so the next try waits a full interval.
						if ((opt == null) || (opt.getUpdateUrl() == null) || (opt.getUpdateUrl().length() <= 0)) {
							log.error("BDPN: Необходимо обновляться, но не хватает опций: " + opt);
						} else {

							// State 1 is sent while updating, 2 after success and 3 after failure;
							// polls that do not check send 0.
							this.setState((short) 1);
							boolean status = this.updateDefectors(opt);
							if (!status) {
								setState((short) 3);
								if (!lastError.isEmpty()) {
									connector.enqueueEvent(new Event(EventType.UpdateFault, "Update " + lastError));
								} else {
									connector.enqueueEvent(new Event(EventType.UpdateFault, "Update BDPN error: for more details see logs"));
								}
							} else {
								setState((short) 2);
								DefectorsVersion crc = DefectorFileManager.getInstance().readCrc();
								// An up-to-date result still sends state 2 but no Update event.
								if (!upToDate)
									connector.enqueueEvent(new Event(EventType.Update, "Update BDPN success: current version=" + crc.getVersion()));
							}
						}
					} catch (Exception e) {
						// Any exception from the update, including the CreateStoreException that
						// applyPatches wraps around its errors, becomes state 3 and an UpdateFault
						// event carrying the exception message.
						log.error("BDPN: Произошло исключение при обновлении", e);
						setState((short) 3);
						connector.enqueueEvent(new Event(EventType.UpdateFault, "Update BDPN failure: " + e.getMessage()));
					}

					lastCheckTime = System.currentTimeMillis();

					UpdateLockState.getInstance().setBdpnLocked(false);
				}
			} else {
				setState((short) 0);
			}
			// Polls every five minutes until the thread is interrupted.
			ThreadUtil.sleep(5 * 60 * 1000);
		}

		log.info("Stop thread");
	}

	/**
	 * Installs an SSL context built from TrustAllManager, plus an AcceptAllVerifier, on the
	 * connection; both delegate to the platform defaults, so checks behave as the defaults do, and
	 * exceptions during setup are caught and ignored.
	 */
	@SuppressWarnings("unused")
	private void applyTrustAll(HttpsURLConnection conn) {

		TrustAllManager ga = new TrustAllManager(this);
		TrustManager tma[] = new TrustManager[]{ga};

		AcceptAllVerifier aav = new AcceptAllVerifier(this);

		try {
			SSLContext sc = SSLContext.getInstance("SSL");
			sc.init(null, tma, new java.security.SecureRandom());
			conn.setSSLSocketFactory(sc.getSocketFactory());
			conn.setHostnameVerifier(aav);
		} catch (Exception e) {
		}
	}

	/**
	 * Chooses the update path from the local record lv and the remote record rv. Example with min
	 * 6 and max 9: local 3 is below 5, so the full file is downloaded; local 5 is not below 5 but
	 * is below 9, so patches 6 to 9 are applied; local 9 needs nothing.
	 */
	private boolean updateDefectors(UpdateOptions options) throws CreateStoreException {
		this.upToDate = false;
		this.lastError = "";
		String subPath = "mobile/";
		// Keeps exactly one slash between the base URL and mobile/.
		if (!options.getUpdateUrl().endsWith("/")) {
			subPath = "/" + subPath;
		}
		File f = new File(PathUtils.getAppHome() + "/resources/mobile/defectors.csv");
		DefectorsVersion lv = DefectorFileManager.getInstance().readCrc();
		// The remote crc file is read before any decision; if it cannot be fetched or parsed, rv
		// holds whatever a fresh DefectorsVersion holds by default.
		DefectorsVersion rv = fetchRemoteVersion(options.getUpdateUrl() + subPath + "crc", options.getUpdateLogin(), options.getUpdatePassword());
		log.info("BDPN: Local ver: " + lv + " Remote ver:" + rv);
		if (lv.getVersion() < rv.getMinVersion() - 1) {
			//даунлоад
			log.info("BDPN: Требуется закачка defectors.csv");
			return downloadFull(options, subPath, lv, rv);
		} else if (lv.getVersion() < rv.getMaxVersion()) {
			//прменяем патчи
			log.info("BDPN: Требуется закачка defectors.csv patch");
			return applyPatches(options, subPath, lv, rv);
		} else {
			log.info("BDPN: Закачка defectors.csv и патчей не требуется");
			// With no download due, the file's CRC32 is compared with the stored one, and the file
			// is re-split only on a mismatch.
			long l = Crc32Util.computeCrc32(f);
			if (l != lv.getCrc()) {
				log.info("BDPN: Обновляю разбиение");
				DefectorFileManager.getInstance().splitDefectorsFile();
			}
			upToDate = true;
			return true;
		}
	}

	/**
	 * Tries the gzip file first and unpacks it over defectors.csv; if that fails, it falls back to
	 * the plain file, then patches from the server's full version up to its max.
	 */
	private boolean downloadFull(UpdateOptions options, String subPath, DefectorsVersion lv, DefectorsVersion rv) throws CreateStoreException {
		File f = new File(PathUtils.getAppHome() + "/resources/mobile/defectors.csv");
		File fGZ = new File(PathUtils.getAppHome() + "/resources/mobile/defectors.csv.gz");
		// downloadFile compares the CRC32 of the compressed file itself with rv.getCrc().
		boolean r = downloadFile(fGZ, options.getUpdateUrl() + subPath, options, rv.getCrc());

		if (r) {
			FileOutputStream fOut = null;
			GzipCompressorInputStream gin = null;
			try {
				fOut = new FileOutputStream(f);
				gin = new GzipCompressorInputStream(new BufferedInputStream(new FileInputStream(fGZ)));
				final byte[] buffer = new byte[1024];
				int n;
				while (-1 != (n = gin.read(buffer))) {
					fOut.write(buffer, 0, n);
				}
			} catch (Exception ex) {
				r = false;
				log.error("BDPN: Can't unpack file. " + ex.getMessage());
			} finally {
				IOUtils.closeQuietly(fOut);
				IOUtils.closeQuietly(gin);
				// The archive is deleted whether or not unpacking worked.
				fGZ.delete();
			}
		}

		// The plain-file fallback is skipped if the software update has taken the lock in the
		// meantime.
		if (!r && !UpdateLockState.getInstance().isSoftwareLocked()) {
			r = downloadFile(f, options.getUpdateUrl() + subPath, options, rv.getCrc());
		}

		if (r) {
			// The stored version moves to rv's version before patching, so a later patch failure
			// still leaves the full file recorded.
			lv.setVersion(rv.getVersion());
			DefectorFileManager.getInstance().saveCrc(lv);

			// If the server's full version is itself below min-1, for example version 4 with min
			// 6, patches cannot bridge the gap, so this ends as an error.
			if (lv.getVersion() < rv.getMinVersion() - 1) {
				lastError = "BDPN: Не корректные версии defectors на сервере";
				log.error(lastError);
				return false;
			} else {
				log.info("BDPN: Требуется закачка defectors.csv patch");
				return applyPatches(options, subPath, lv, rv);
			}
		} else {
			lastError = "BDPN: Не удалось скачать defectors.csv";
			log.error(lastError);
			return false;
		}
	}

	private boolean applyPatches(UpdateOptions options, String subPath, DefectorsVersion lv, DefectorsVersion rv) throws CreateStoreException {
		boolean r;
		// Patches are applied one version at a time from lv+1 to max, and each success saves lv at
		// once, so a failure at v keeps all earlier patches and the next check resumes at v.
		for (long v = lv.getVersion() + 1; v <= rv.getMaxVersion(); v++) {
			try {
				File f = new File(PathUtils.getAppHome() + "/resources/mobile/patch" + String.valueOf(v) + ".gz");
				// Each patch has its own crc<v> file on the server, and its CRC is used to check
				// that patch's download.
				DefectorsVersion patchVersion = fetchRemoteVersion(options.getUpdateUrl() + subPath + "crc" + String.valueOf(v), options.getUpdateLogin(), options.getUpdatePassword());
				r = downloadFile(f, options.getUpdateUrl() + subPath, options, patchVersion.getCrc());
				if (r && DefectorFileManager.getInstance().applyPatch(f)) {
					lv.setVersion(v);
					f.delete();
					DefectorFileManager.getInstance().saveCrc(lv);
				} else {
					// When the gzip patch fails to download or apply, the plain patch<v> is tried;
					// if that also fails, the method stops and returns false.
					f.delete();
					f = new File(PathUtils.getAppHome() + "/resources/mobile/patch" + String.valueOf(v));
					r = downloadFile(f, options.getUpdateUrl() + subPath, options, patchVersion.getCrc());
					if (r && DefectorFileManager.getInstance().applyPatch(f)) {
						lv.setVersion(v);
						f.delete();
						DefectorFileManager.getInstance().saveCrc(lv);
					} else {
						lastError = "BDPN: Не удалось скачать патч " + v;
						log.error(lastError);
						f.delete();
						return false;
					}
				}
			} catch (Exception e) {
				// Any exception in a step is wrapped in CreateStoreException, which ends the loop
				// and reaches run's catch block.
				throw new CreateStoreException(e);
			}
		}
		log.info("BDPN: Обновляю разбиение");
		// The split is refreshed only after every patch up to max has been applied.
		DefectorFileManager.getInstance().splitDefectorsFile();
		return true;
	}

	/**
	 * POSTs to the crc URL and parses four lines from the body: CRC, version, min version and max
	 * version.
	 */
	private DefectorsVersion fetchRemoteVersion(String url, String updateLogin, String updatePassword) {
		InputStream in = null;
		HttpURLConnection urlConnection = null;
		int code = 0;

		int number = 0;
		// Makes up to three attempts; 200, 206 and 404 stop the retries, an exception waits 5 s
		// before the next try, and any other code retries at once.
		while (number++ < 3 && code != 200 && code != 206 && code != 404) {
			try {
				urlConnection = (HttpURLConnection) new URL(url).openConnection();
				// The header carries the point id, or 0 when no point is set.
				urlConnection.setRequestProperty("X-RalriRo-Update",
						new StringBuilder()
						.append("Pay-logic ")
						.append(ReferenceManager.getInstance().getPoint() == null ? 0 : ReferenceManager.getInstance().getPoint().getId()).toString());
				urlConnection.setRequestMethod("POST");
				urlConnection.setUseCaches(false);
				urlConnection.setConnectTimeout(40 * 1000);

				// Basic authorization is sent only with a non-empty login and a non-null password.
				if ((updateLogin != null) && (updatePassword != null) && (updateLogin.length() > 0)) {
					String authorization = updateLogin + ":" + updatePassword;
					String encodedAuthorization = new String(Base64.encodeBase64(authorization.getBytes()));
					urlConnection.setRequestProperty("Authorization", "Basic " + encodedAuthorization);
				}

				code = urlConnection.getResponseCode();
			} catch (Exception ex) {
				log.error("BDPN: Попытка " + number + ", ошибка при коннекте " + url + ", спим 5 секунд", ex);
				ThreadUtil.sleep(5 * 1000);
			}
		}

		DefectorsVersion crc = new DefectorsVersion();
		if (code == 200 || code == 206) {
			try {
				in = urlConnection.getInputStream();

				BufferedReader br = new BufferedReader(new InputStreamReader(in));

				// A missing or non-numeric line stops parsing; fields read before it stay set and
				// the rest keep their defaults.
				crc.setCrc(Long.parseLong(br.readLine()));
				crc.setVersion(Long.parseLong(br.readLine()));
				crc.setMinVersion(Long.parseLong(br.readLine()));
				crc.setMaxVersion(Long.parseLong(br.readLine()));
			} catch (Exception ex) {
			} finally {
				IOUtils.closeQuietly(in);
			}
		} else {
			log.error("BDPN: Не удалось скачать файл " + url + ", код возврата " + code);
		}
		// urlConnection is still null only if every attempt failed before openConnection returned.
		if (urlConnection != null)
			urlConnection.disconnect();
		return crc;
	}

	/**
	 * Runs attempt numbers 1 through downloadAttempts, so the default of 5 gives five attempts,
	 * and a setting of 1 or less still gives one.
	 */
	private boolean downloadFile(File fout, String url, UpdateOptions options, long crc) throws CreateStoreException {
		int number = 1;
		boolean first = true;

		do {
			UpdateLockState state = UpdateLockState.getInstance();
			// Checked before every attempt, so a software update can interrupt a BDPN download.
			if (state.isSoftwareLocked()) {
				log.info("Запущен более приоритетный поток обновления. Прерываю обновление БДПН.");
				return false;
			}

			int pointNum = 0;
			try {
				pointNum = ReferenceManager.getInstance().getPoint() == null ? 0 : ReferenceManager.getInstance().getPoint().getId();
			} catch (ReferenceException ex) {
			}
			HttpStore store = new HttpStore(url,
					options.getUpdateLogin(),
					options.getUpdatePassword(),
					pointNum, AppDefaults.getInstance().getIntegerValue("system.update.socket.timeout"));

			boolean r = true;
			log.info("BDPN: Попытка " + number + ", необходимо скачать: " + fout.getName());

			try {
				// Only the first attempt deletes an existing file; later attempts keep what
				// earlier ones wrote.
				if (!fout.exists()) {
					FileUtil.ensureParentDirectory(fout);
				} else if (first) {
					boolean res = fout.delete();
					log.info("BDPN: Delete file result: " + res);
				}
			} catch (FileUtilException e) {
				log.error(e.getMessage(), e);
				// continue jumps to the while condition, so a failed directory check uses up an
				// attempt without sleeping and leaves first unchanged.
				continue;
			}

			try {
				fout.setLastModified(0);
				// The URL passed is the mobile/ directory; the UpdateItem carries the local file
				// name and the expected CRC.
				store.fetch(new UpdateItem(fout.getName(), crc, 0, 0), fout, null, null);
			} catch (RemoteFileNotFoundException e) {
				log.error("Error: remote file not found, " + e.getMessage());
				r = false;
			} catch (IOException | InvalidStoreException e) {
				log.error(e);
				r = false;
			}

			log.info("BDPN: Результат: " + r);

			// A failed fetch waits 20 s before the next attempt, while a CRC mismatch retries at
			// once.
			if (!r) {
				log.info("BDPN: Неудачная попытка " + number + ". Спим 20 секунд");
				ThreadUtil.sleep(20 * 1000);
			} else {
				if (Crc32Util.computeCrc32(fout) == crc) {
					log.info("BDPN: Контрольные суммы совпадают");
					return true;
				} else {
					log.info("BDPN: Контрольные суммы не совпадают");
				}
			}
			first = false;
		} while (number++ < downloadAttempts);

		return false;
	}

	private void setState(short state) {
		// Sends a state only when it differs from the last one sent.
		if ((lastState == null) || (lastState != state)) {
			lastState = state;
			connector.enqueueUpdateState(new UpdateState(state, (short) 2));
		}
	}
}
