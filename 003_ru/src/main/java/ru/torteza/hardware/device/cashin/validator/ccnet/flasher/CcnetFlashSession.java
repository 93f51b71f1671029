/*
 * Drives a CCNET validator through one firmware flash: beginUpdate marks the device as servicing,
 * takes the driver lock and checks that updating mode is active, writeRom sends each block with
 * retries, and finishUpdate or resetDevice leave updating mode and release the lock. The lock
 * taken in beginUpdate is released only by finishUpdate or resetDevice, so one of them must follow
 * every call to beginUpdate that got past acquire.
 */
package ru.torteza.hardware.device.cashin.validator.ccnet.flasher;

import java.io.IOException;
import java.util.List;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.cashin.validator.ccnet.CcnetApi;
import ru.torteza.hardware.device.cashin.validator.ccnet.LockedValidatorDriver;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatus;
import ru.torteza.hdw.UpdateFailureException;
import ru.torteza.io.util.ByteUtils;
import ru.torteza.system.util.ThreadUtil;

final class CcnetFlashSession implements FlashSession {
	private final CcnetApi api;
	private final Logger log;
	private final LockedValidatorDriver context;

	CcnetFlashSession(CcnetApi api, Logger log, LockedValidatorDriver context) {
		this.api = api;
		this.log = log;
		this.context = context;
	}

	@Override
	public final int beginUpdate() throws UpdateFailureException, IOException {
		int us = api.readUpdateStatus();
		log.info("Update status: " + ByteUtils.intToHexByte(us));
		context.handleStatus(ValidatorStatus.Servicing);
		context.acquire();
		if (api.isUpdatingModeActive()) {
			log.info("Updating mode activated");

			ThreadUtil.sleep(1000);

			// The device reports the block size as an exponent code; for example code 8 gives 2 <<
			// 7 = 256, the only size accepted below.
			int blockSize = 2 << (api.getBlockSizeCode() - 1);
			log.info("Block size: " + blockSize);

			if (blockSize != 256) {
				throw new UpdateFailureException("Unknown type of card with block size: "
						+ blockSize);
			}
			log.info("Type of card: ssc");
			return blockSize;
		}
		throw new UpdateFailureException("Updating mode not activated");
	}

	@Override
	public final void writeRom(final List<FirmwareBlock> rom) throws UpdateFailureException,
			IOException {
		int curentBlock = 0;

		ThreadUtil.sleep(1000);

		log.info("Write updating...");

		// обновляем весь список пакетов
		for (FirmwareBlock data : rom) {
			// если пакет не записан - пишем еще несколько раз
			final int attempts = 5;
			// Each block gets up to five attempts; a reply of 224 means written, and the fifth
			// failure (i == 4) throws, which aborts the whole ROM write.
			for (int i = 0; i < attempts; i++) {
				final int response;
				// записываем очередной пакет памяти
				if ((response = api.sendBlock(data.toFrame())) != 224) {
					log.info("Responce for block " + curentBlock + "/" + rom.size() + ", attempt"
							+ (i + 1) + ": error");
					// не получилось. Посмотрим, можно еще
					// записать или нет...
					if (i > 3) {
						throw new UpdateFailureException("Error write updating to memory");
					}
					ThreadUtil.sleep(500);
				} else {
					// получилось
					log.info("Responce for block " + curentBlock + "/" + rom.size() + ", attempt"
							+ (i + 1) + ": ok");
					// The counter moves only on success, so it stays the zero-based index of the
					// block being tried and logged.
					++curentBlock;
					break;
				}
			}
		}
	}

	@Override
	public final void finishUpdate() throws IOException, UpdateFailureException {
		try {
			int response;
			if ((response = api.stopUpdatingMode()) != 224) {
				throw new UpdateFailureException("Stop updating mode error");
			}

			log.info("Stop updating mode: ok");
			log.info("Expect the device 15 seconds");

			ThreadUtil.sleep(15000); // ждем готовности

			log.info("Restarting device");

		} catch (IOException e) {
			throw new UpdateFailureException("Can't finish updating", e);
		} finally {
			// This runs whether stopping succeeded or not: it leaves update mode and sets the
			// status back to Ok, and the inner finally still releases the lock if that exit
			// throws.
			try {
				ThreadUtil.sleep(500); // ждем готовности
				api.exitUpdateMode(); // выходим из режима программирования
				context.handleStatus(ValidatorStatus.Ok);
			} finally {
				context.release();
			}
		}
	}

	@Override
	public final void resetDevice() throws IOException {
		log.info("Cancel updating. Exit update mode.");
		try {
			api.stopUpdatingMode();
			api.exitUpdateMode();
		} finally {
			context.release();
		}
	}

}
