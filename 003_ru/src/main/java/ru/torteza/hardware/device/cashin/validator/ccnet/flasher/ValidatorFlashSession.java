/*
 * Drives a ccnet validator through a firmware update in the order beginUpdate, writeRom,
 * finishUpdate, with resetDevice returning it to normal work. The LockedValidatorDriver lock is
 * acquired around device traffic. The driver status is set to Servicing by finishUpdate, and by
 * beginUpdate when the device cannot accept. For the update, the api's serial port moves from 9600
 * to 115200 baud, and resetDevice moves it back to 9600.
 */
package ru.torteza.hardware.device.cashin.validator.ccnet.flasher;

import java.io.IOException;
import java.util.List;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.cashin.validator.ccnet.CcnetApi;
import ru.torteza.hardware.device.cashin.validator.ccnet.LockedValidatorDriver;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatus;
import ru.torteza.hdw.UpdateFailureException;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.util.ByteUtils;
import ru.torteza.system.util.ThreadUtil;

/**
 * 
 * Обновление прошивки ройма ccnet
 * 
 *
 */
final class ValidatorFlashSession implements FlashSession {

	private final CcnetApi api;

	private final Logger logger;

	private final LockedValidatorDriver context;

	ValidatorFlashSession(CcnetApi api, Logger log, LockedValidatorDriver context) {
		this.api = api;
		this.logger = log;
		this.context = context;
	}

	@Override
	public final int beginUpdate() throws UpdateFailureException, IOException {
		context.acquire();
		boolean canFail;
		try {
			// A poll status of 71, or no answer at all, marks the device as unable to accept, so
			// the driver is put into Servicing before updating.
			canFail = api.poll().getStatus() == 71;
		} catch (IOException io) {
			canFail = true;
		}

		try {
			if (canFail) {
				logger.info("Device can't accepting. Set servicing flag");
				context.handleStatus(ValidatorStatus.Servicing);
			}

			// The update status is only logged.
			int status = api.getUpdateStatus();
			logger.info("Update status: " + ByteUtils.intToHexByte(status));
			if (api.activateUpdateMode())
				logger.info("Updating mode activated");
			else
				throw new UpdateFailureException("Updating mode not activated");

			// After a one-second pause the device is told to switch to high speed, and the local
			// port follows at 115200 baud.
			ThreadUtil.sleep(1000);
			api.switchToHighBaudRate();
			api.close();
			api.getPort().putParams(new SerialParams(115200));
			api.open();
		} catch (IOException tooHightRate) {
			// Any I/O failure in the block above is taken to mean the device already runs at
			// 115200 baud. The port is reopened at that rate and one poll must succeed; otherwise
			// its IOException leaves the method. An UpdateFailureException from activation is not
			// caught here.
			api.close();
			logger.error("Device don't answer. Try high baud rate");
			api.getPort().putParams(new SerialParams(115200));
			api.open();
			api.poll();
			logger.info("Device answered on high baud rate. resume updating");
		}

		int maxBlockSize = api.getMaxBlockSize();
		// Shift binds after subtraction, so this is 2 << (maxBlockSize - 1), that is 2 to the
		// power maxBlockSize. For example, 8 gives 256 bytes.
		int blockSize = 2 << maxBlockSize - 1;
		logger.info("Block size: " + blockSize);
		context.release();
		return blockSize;
	}

	@Override
	public final void writeRom(List<FirmwareBlock> blockList) throws UpdateFailureException, IOException {
		int writeCounter = 0;
		ThreadUtil.sleep(1000);
		logger.info("Write updating...");
		for (FirmwareBlock block : blockList) {

			context.acquire();
			// Each block gets up to five attempts, 500 ms apart, and a reply of 0xE0 counts as
			// accepted. A failure on the fifth attempt (attempt 4 > 3) aborts the whole write.
			for (int attempt = 0; attempt < 5; attempt++) {
				int result;
				if ((result = api.writeBlock(block.toFrame())) == 0xE0) {
					// writeCounter is the zero-based index of the block being sent.
					logger.info("Response for block " + (writeCounter) + "/" + blockList.size() + ", attempt"
							+ (attempt + 1) + ": ok");
					writeCounter++;
					break;
				} else {
					logger.info("Response for block " + (writeCounter) + "/" + blockList.size() + ", attempt"
							+ (attempt + 1) + ": error");
				}

				if (attempt > 3)
					throw new UpdateFailureException("Error writing rom to memory");
				ThreadUtil.sleep(500);
			}
			context.release();
		}
	}

	@Override
	public final void finishUpdate() throws IOException, UpdateFailureException {
		context.handleStatus(ValidatorStatus.Servicing);
		context.acquire();
		try {
			int result;
			// As with block writes, 0xE0 is the only reply taken as success.
			if ((result = api.stopUpdateMode()) != 0xE0)
				throw new UpdateFailureException("Stop updating mode error");

			logger.info("Stop updating mode: ok");
			logger.info("Expect the device 20 seconds");
			// The driver status returns to Ok only after this 20-second wait.
			ThreadUtil.sleep(20000);
			context.handleStatus(ValidatorStatus.Ok);

			logger.info("Restarting device");
		} catch (IOException e) {
			throw new UpdateFailureException("Fail on update", e);
		} finally {
			// This runs whether stopping update mode succeeded or not, so a device reset and the
			// return to 9600 baud are attempted in every case.
			ThreadUtil.sleep(500);
			resetDevice();
		}
	}

	@Override
	public final void resetDevice() throws IOException {
		// Resets the device and reopens the port at 9600 baud under the driver lock, the rate used
		// outside update mode.
		context.acquire();
		api.reset();
		api.close();
		api.getPort().putParams(new SerialParams(9600));
		api.open();
		context.release();
	}
}
