/*
 * Chooses the update factory from the model string by a case-insensitive prefix, so SME100 or
 * sme100 both give the SME factory and GX models the GX one; any other model raises
 * UpdateFailureException, which callers treat as no update support.
 */
package ru.torteza.hardware.device.cashin.validator.ccnet.flasher;

import java.util.Locale;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.cashin.validator.ccnet.CcnetApi;
import ru.torteza.hardware.device.cashin.validator.ccnet.UpdateContext;
import ru.torteza.hdw.UpdateFailureException;

class UpdateProducer {

    static UpdateFactory getFactory(String model, CcnetApi api, UpdateContext context, Logger log) throws UpdateFailureException {
        if (model.toUpperCase(Locale.ENGLISH).startsWith("SME")) {
            return new SmeUpdateFactory(api, context, log);
        } else if (model.toUpperCase(Locale.ENGLISH).startsWith("GX")) {
            return new GxUpdateFactory(api, context, log);
        } else {
            throw new UpdateFailureException("Device model + " + model + " does not support firmware update");
        }
    }
}
