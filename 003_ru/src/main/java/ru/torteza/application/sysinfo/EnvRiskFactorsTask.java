/*
 * Scans the environment for risk factors on each run, turns every service whose driver file can be
 * read into a file record (absolute path, size, modification time, CRC32) plus a service record,
 * and passes the combined result to the queue only when it differs from the previous run's result.
 * The last sent result is kept on the instance, so change detection works only when the same
 * instance is reused across runs.
 */
package ru.torteza.application.sysinfo;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import ru.torteza.environment.RiskScanner;
import ru.torteza.srv.api.oth.FileInfo;
import ru.torteza.srv.api.security.EnvRiskFactors;
import ru.torteza.srv.api.security.SystemService;
import ru.torteza.srv.queue.QueueStore;
import ru.torteza.system.util.Crc32Util;

/**
 * Собирает факторы риска окружения и передаёт их в очередь при изменении
 *
 */
public final class EnvRiskFactorsTask implements Runnable {

	private final QueueStore queue;
	/**
	 * Starts null, so the first run sends its result as long as EnvRiskFactors.equals returns
	 * false for null.
	 */
	private EnvRiskFactors lastFactors;

	public EnvRiskFactorsTask(QueueStore queue) {
		this.queue = queue;
	}

	@Override
	public final void run() {

		ru.torteza.environment.RiskFactors factors = RiskScanner.collect();

		List<FileInfo> infos = new LinkedList<FileInfo>();
		List<SystemService> ssrvs = new LinkedList<SystemService>();

		for (ru.torteza.environment.Service2 service : factors.getServices()) {
			File driver = service.getDriver();
			if (driver.canRead()) {

				infos.add(new FileInfo( //
						service.getDriver().getAbsolutePath(), //
						service.getDriver().length(), //
						service.getDriver().lastModified(), Crc32Util.computeCrc32(service.getDriver())));

				ssrvs.add(new SystemService(service.getName(), service.getDescription(), driver));
			}
		}

		EnvRiskFactors ef = new EnvRiskFactors( //
				factors.getFactors(), //
				infos.toArray(new FileInfo[infos.size()]), //
				ssrvs.toArray(new SystemService[ssrvs.size()]), //
				factors.getPorts() //
		);

		if (!ef.equals(lastFactors)) {
			lastFactors = ef;
			queue.setEnvRiskFactors(ef);
		}
	}
}
