/*
 * Supplies the collaborators for SME models: firmware is searched in the ccnet folder under the
 * firmwares path with the "sm" and "ssf" arguments and parsed by HexFileParser. It is written by a
 * CcnetFlashSession that shares this factory's api, context and log, and the update body runs on
 * the calling thread.
 */
package ru.torteza.hardware.device.cashin.validator.ccnet.flasher;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.cashin.validator.ccnet.CcnetApi;
import ru.torteza.hardware.device.cashin.validator.ccnet.LockedValidatorDriver;
import ru.torteza.system.util.PathUtils;

final class SmeUpdateFactory extends UpdateFactory {

	SmeUpdateFactory(CcnetApi api, LockedValidatorDriver context, Logger log) {
		super(api, context, log);
	}

	@Override
	final FirmwareLocator createSearcher() {
		return new FirmwareFileLocator(PathUtils.getFirmwaresPath() + "/ccnet/", "sm", "ssf", log);
	}

	@Override
	final RomParser createParser() {
		return new HexFileParser(log);
	}

	@Override
	final FlashSession createFlasher() {
		return new CcnetFlashSession(api, log, context);
	}

	@Override
	final ThreadRunner createRunner() {
		// прошиваем синхронно
		return new SynchronousRunner();
	}
}
