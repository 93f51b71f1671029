/*
 * Builds a PosStatus from one status query whose reply is 0x10, 0x0F and four data bytes.
 */
package ru.torteza.hardware.pos;

import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.hdw.dev.printer.pos.PosStatus;
import ru.torteza.io.BidirectionPort;
import ru.torteza.io.util.ByteUtils;

public class CustomBdStateExctractor implements StateExtractor {

	private final BidirectionPort port;
	private final Logger log;

	public CustomBdStateExctractor(BidirectionPort port, Logger log) {
		if(port == null) {
			throw new NullPointerException("Port is not set");
		}
		if(log == null) {
			throw new NullPointerException("Logger is not set");
		}
		this.port = port;
		this.log = log;
	}
	
	@Override
	public PosStatus getState() throws IOException {
		port.write(new byte[]{0x10, 0x04, 0x14});
		// Up to 10 bytes are skipped looking for 0x10, but once it is found the next byte must be
		// 0x0F or the call fails at once.
		for (int i = 0; i < 10; i++) {
			int second, state = 0, flags = 0;
			if (port.readByte() == 0x10) {
				if ((second = port.readByte()) == 0x0F) {
					byte[] res = port.read(4);
					if ((res[0] & 1) > 0) {
						state = 1;
					}
					if ((res[0] & 4) > 0) {
						flags |= 1;
					}
					// Bit 0 of the first byte wins with state 1; later checks apply only while
					// state is 0, so bytes 00 02 01 00 give 2 and the third byte is ignored.
					if (state == 0 && ((res[1] & 1) > 0 || (res[1] & 2) > 0)) {
						state = 2;
					}
					if (state == 0 && (res[2] & 1) > 0) {
						state = 3;
					}
					if (state == 0 && (res[2] & 1) > 0) {
						state = 3;
					}
					if (state == 0 && (res[3] & 1) > 0) {
						state = 5;
					}
					if(state > 0) {
						log.error("status bytes: " + ByteUtils.bytesToHexSpaced(res));
					}
					return new PosStatus(state, flags);
				} else {
					throw new IOException("second byte 0x0f not found, value=" + String.format("0x%02x", second));
				}
			}
		}
		throw new IOException("start byte 0x10 not found");
	}

}
