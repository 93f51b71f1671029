package ru.torteza.hardware.device.cashin.validator.ccnet.flasher;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.cashin.validator.ccnet.CcnetApi;
import ru.torteza.hardware.device.cashin.validator.ccnet.CcnetInfo;
import ru.torteza.hardware.device.cashin.validator.ccnet.LockedValidatorDriver;
import ru.torteza.hdw.UpdateFailureException;

/**
 * Entry point for CCNET firmware updates. Every operation first picks a factory by model name, and
 * an unsupported model fails there.
 */
public final class FirmwareUpdater {
	private final CcnetApi api;
	private final LockedValidatorDriver context;
	private final Logger log;

	public FirmwareUpdater(CcnetApi api, LockedValidatorDriver context, Logger log) {
		this.api = api;
		this.context = context;
		this.log = log;
	}

	/**
	 * Reads the device info and fills the update info into the deviceInfo.
	 * 
	 * @throws IOException
	 */
	public final void readUpdateInfo(DeviceInfo di) throws IOException {
		CcnetInfo id;
		final String model = (id = api.getInfo()).getModel();
		// For an unsupported model a warning is logged and di is left unchanged.
		try {
			UpdateFactory factory;
			FirmwareLocator searcher;
			final String version = (searcher = (factory = 
					UpdateFactories.createFactory(model, api, context, log)).createSearcher())
					.findNewerVersion(id.getPartNumber().trim());
			// When no newer version is found, the update info is recorded as empty and no update
			// is reported.
			di.setUpdateInfo(version != null ? version : "");
			di.setHasUpdate(version != null);
		} catch (UpdateFailureException e) {
			log.warn(e.getMessage());
		}
	}

	/**
	 * Performs firmware update of the device using the model and the firmware
	 * version from the given model info.
	 * 
	 * @throws UpdateFailureException
	 * @throws IOException
	 */
	public final void performUpdate(final ModelInfo modelInfo) throws IOException, UpdateFailureException {
		final String model;
		UpdateFactory factory;
		final FirmwareLocator searcher = 
				(factory = UpdateFactories.createFactory(model = modelInfo.getModel(), api, context, log))
				.createSearcher();
		final RomParser parser = factory.createParser();
		final FlashSession flasher = factory.createFlasher();

		File fwFile;
		// A missing firmware file returns before the device is acquired or put into update mode.
		if ((fwFile = searcher.locateFirmware(modelInfo.getFirmwareVersion())) == null) {
			log.error("Can't find appropriate firmware, skip update");
			return;
		}
		try {
			// захватываем устройство
			context.acquire();
			final int blockSize;
			// Parsing waits for beginUpdate because the parser needs the block size the device
			// reports.
			blockSize = flasher.beginUpdate();
			// парсим файл прошивки и получаем список блоков
			final List<FirmwareBlock> rom = parser.parse(fwFile, blockSize);
			// записываем блоки в устройство
			flasher.writeRom(rom);
			// выходим из режима обновления
			flasher.finishUpdate();
		} catch (IOException | UpdateFailureException e) {
			// Failures are logged, the device is reset and the failure is rethrown, although
			// resetDevice itself may throw IOException.
			log.error("Updating failure", e);
			// если что-то пошло не так - сбрасываем устройство в 
			// режим работы
			flasher.resetDevice();
			throw e;
		} finally {
			context.release();
		}
	}

	/**
	 * Executes the given thread with the runner of the device model.
	 */
	public final void runUpdate(final ModelInfo modelInfo, Thread thread) {
		try {
			final String model;
			UpdateFactory factory;
			(factory = UpdateFactories.createFactory(model = modelInfo.getModel(), api, context, log))
				.createRunner().execute(thread);
		} catch (UpdateFailureException e) {
			// For an unsupported model the error is only logged and the thread is never run.
			log.error(e, e);
		}
	}

}
