/*
 * Supplies the ccnet update parts to the UpdateFactory base: a locator for gx.cf2 under the ccnet
 * firmware folder, a raw binary parser, a session that drives the validator through the api, and a
 * runner that starts the update thread directly. The api, context and log passed to the
 * constructor are handed to each part.
 */
package ru.torteza.hardware.device.cashin.validator.ccnet.flasher;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.cashin.validator.ccnet.CcnetApi;
import ru.torteza.hardware.device.cashin.validator.ccnet.LockedValidatorDriver;
import ru.torteza.system.util.PathUtils;

/**
 * 
 * Фабрика для обновления прошивки ccnet
 * 
 *
 */
final class CcnetFlasherFactory extends UpdateFactory {
	CcnetFlasherFactory(CcnetApi api, LockedValidatorDriver context, Logger log) {
		super(api, context, log);
	}

	@Override
	final FirmwareLocator createSearcher() {
		return new FirmwareFileLocator(PathUtils.getFirmwaresPath() + "/ccnet/", "gx", "cf2", log);
	}

	@Override
	final RomParser createParser() {
		return new BinaryRomParser(log);
	}

	@Override
	final FlashSession createFlasher() {
		return new ValidatorFlashSession(api, log, context);
	}

	@Override
	final ThreadRunner createRunner() {
		return new ThreadRestarter();
	}
}
