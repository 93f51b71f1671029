/*
 * Wraps an AID as an EMV application object by passing it to the EMVApplication constructor.
 */
package ru.torteza.emv.provider.visa;

import ru.torteza.emv.EMVApplication;
import ru.torteza.iso7816.AID;

public class VISAApplication extends EMVApplication {

	public VISAApplication(AID aid) {
		super(aid);
	}
}
