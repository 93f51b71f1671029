/*
 * Picks the update factory from the model name prefix, compared after upper-casing with the
 * English locale so the match ignores case and the default locale: "sme…" gives SmeUpdateFactory,
 * "GX…" gives CcnetFlasherFactory, and any other model throws UpdateFailureException.
 */
package ru.torteza.hardware.device.cashin.validator.ccnet.flasher;

import java.util.Locale;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.cashin.validator.ccnet.CcnetApi;
import ru.torteza.hardware.device.cashin.validator.ccnet.LockedValidatorDriver;
import ru.torteza.hdw.UpdateFailureException;

final class UpdateFactories {

	private UpdateFactories() {
	}

	static UpdateFactory createFactory(final String model, final CcnetApi api,
			final LockedValidatorDriver context, final Logger log) throws UpdateFailureException {
		if (model.toUpperCase(Locale.ENGLISH).startsWith("SME")) {
			return new SmeUpdateFactory(api, context, log);
		} else if (model.toUpperCase(Locale.ENGLISH).startsWith("GX")) {
			return new CcnetFlasherFactory(api, context, log);
		} else {
			throw new UpdateFailureException("Device model + " + model
					+ " does not support firmware update");
		}
	}

}
