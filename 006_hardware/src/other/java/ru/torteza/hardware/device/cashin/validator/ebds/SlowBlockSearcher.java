/*
 * Specializes the inherited block search to 32-byte blocks, sending each block through the API's
 * block firmware download call and returning that call's result.
 */
package ru.torteza.hardware.device.cashin.validator.ebds;

import java.io.IOException;

import org.apache.log4j.Logger;

public class SlowBlockSearcher extends  BlockSearcher {

	public SlowBlockSearcher(EbdsApi api, Logger log) {	    
		super(api, log);
		this.blockLength = 32;
	}
	
	@Override
	protected int downloadData(byte[] data, int blockNumber) throws IOException {
		return api.blockDownloadFirmware(data, blockNumber);
	}

}
