package ru.torteza.system.util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;

public class ProcessExecutor {

	/**
	 * Logs the process's stderr and then its stdout at error level, waits for it to exit and
	 * yields the exit value.
	 */
	final class ProcessCallable implements Callable {

		private Process process;

		public ProcessCallable(Process process) {
			if (process == null) {
				throw new IllegalArgumentException("Нуждаюсь в Process");
			}
			this.process = process;
		}

		private Integer runAndLog() throws Exception {
			logger.info("=== Execute process " + process + " ===");
			// stdout is collected on its own thread while stderr is read here, so the process never
			// blocks on a full pipe; it is waited for once both streams have ended.
			ByteArrayOutputStream inp = new ByteArrayOutputStream();
			Thread inpReader = new Thread(() -> {
				try (InputStream in = process.getInputStream()) {
					in.transferTo(inp);
				} catch (IOException ex) {
					// ошибки чтения вывода игнорируются
				}
			});
			inpReader.start();
			BufferedReader br = null;
			try {
				br = new BufferedReader(new InputStreamReader(process.getErrorStream()));
				logger.error("===>>err====================");
				String str;
				while ((str = br.readLine()) != null) {
					logger.error(str);
				}
			} catch (IOException ex) {
				// ошибки чтения вывода игнорируются
			} finally {
				if (br != null) {
					try {
						br.close();
					} catch (IOException ex) {
						// закрытие без ошибок
					}
				}
			}
			inpReader.join();
			try {
				logger.error("===>>inp====================");
				br = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(inp.toByteArray())));
				String str;
				while ((str = br.readLine()) != null) {
					logger.error(str);
				}
			} catch (IOException ex) {
				// ошибки чтения вывода игнорируются
			} finally {
				if (br != null) {
					try {
						br.close();
					} catch (IOException ex) {
						// закрытие без ошибок
					}
				}
			}
			// Read errors on either stream are ignored, so the exit value is still returned.
			process.waitFor();
			return process.exitValue();
		}

		@Override
		public final Object call() throws Exception {
			return runAndLog();
		}
	}

	/**
	 * At most three processes are waited on at once. Further calls queue behind them.
	 */
	private final ExecutorService executor = Executors.newFixedThreadPool(3);
	private final Logger logger;

	public ProcessExecutor() {
		this.logger = Logger.getLogger("app");
		logger.info("Start process executor");
	}

	/**
	 * The timeout counts from submission, so time spent queued behind busy threads is included. An
	 * exit value arriving late surfaces as TimeoutException.
	 */
	public final int execute(Process p, int timeoutSeconds) throws InterruptedException,
		ExecutionException, TimeoutException {
		if (p == null) {
			throw new NullPointerException();
		}
		ProcessCallable pe = new ProcessCallable(p);
		Future<Integer> ft = executor.submit(pe);
		return ft.get(timeoutSeconds, TimeUnit.SECONDS);
	}

	public final int execute(String command, int timeoutSeconds) throws InterruptedException,
		ExecutionException, TimeoutException, IOException {
		if (command == null) {
			throw new NullPointerException();
		}
		Process p = Runtime.getRuntime().exec(command);
		// для команды таймаут всегда 120 секунд
		return this.execute(p, 120);
	}

	private int execute(ProcessBuilder pb, int timeoutSeconds) throws InterruptedException,
		ExecutionException, TimeoutException, IOException {
		if (pb == null) {
			throw new NullPointerException();
		}
		return this.execute(pb.start(), timeoutSeconds);
	}
}
