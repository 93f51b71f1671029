/*
 * Reads usage counters as text: each getter sends a two-byte query and returns the bytes from
 * tryRead(12) as a string in the default charset, or "-" when tryRead returns null. The
 * constructor sets the shared port's timeout to 1000, which also affects other users of that port.
 */
package ru.torteza.hardware.pos;

import java.io.IOException;

import ru.torteza.io.BidirectionPort;

public class CustomBdStatisticExtractor implements StatisticExtractor {
	
	private final BidirectionPort port;
    
    public CustomBdStatisticExtractor(BidirectionPort port) {
		if(port == null) {
			throw new NullPointerException("BidirectionPort is null");
		}
		this.port = port;
		port.setTimeout(1000);
    }
    
	@Override
	public String getPrintedLength() throws IOException {
		return new String(readPort((byte) 0x1D, (byte) 0xE3));
	}

	@Override
	public String getCutsNumber() throws IOException {
		return new String(readPort((byte) 0x1D, (byte) 0xE2));
	}

	@Override
	public String getRetrackingNumber() throws IOException {
		return new String(readPort((byte) 0x1D, (byte) 0xE4));
	}

	@Override
	public String getPowerUpNumber() throws IOException {
		return new String(readPort((byte) 0x1D, (byte) 0xE5));
	}
	
	private byte[] readPort(byte ... answer) throws IOException {
		port.write(answer);
		byte[] data = port.tryRead(12);
		if (data == null) {
			return "-".getBytes();
		}
		return data;
	}
	
}
