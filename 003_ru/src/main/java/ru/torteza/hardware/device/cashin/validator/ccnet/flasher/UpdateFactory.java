/*
 * Base for per-model factories, holding the api, driver context and logger that subclasses hand to
 * the locator, parser, flash session and runner they create, so these objects work against one
 * device.
 */
package ru.torteza.hardware.device.cashin.validator.ccnet.flasher;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.cashin.validator.ccnet.CcnetApi;
import ru.torteza.hardware.device.cashin.validator.ccnet.LockedValidatorDriver;

abstract class UpdateFactory {
	protected final CcnetApi api;
	protected final LockedValidatorDriver context;
	protected final Logger log;

	UpdateFactory(CcnetApi api, LockedValidatorDriver context, Logger log) {
		this.api = api;
		this.context = context;
		this.log = log;
	}

	abstract FirmwareLocator createSearcher();

	abstract RomParser createParser();

	abstract FlashSession createFlasher();

	abstract ThreadRunner createRunner();
}
