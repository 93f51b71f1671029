/*
 * Builds a PosStatus from four single-byte status replies queried in order 1 to 4. Later checks
 * overwrite state, so the last matching bit wins: with status 2 bit 0x40 and status 3 bit 0x08 set
 * the result is 5, while status 4 bit 0x20 forces 1 over everything.
 */
package ru.torteza.hardware.pos;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

import ru.torteza.hdw.dev.printer.pos.PosStatus;
import ru.torteza.io.BidirectionPort;
import ru.torteza.io.util.ByteUtils;

public class CommonBdStateExctractor implements StateExtractor {

	private final BidirectionPort port;
	private final Logger log;

	public CommonBdStateExctractor(BidirectionPort port, Logger log) {
		if (port == null) {
			throw new NullPointerException("BidirectionPort is null");
		}
		if (log == null) {
			throw new NullPointerException("Logger is null");
		}
		this.port = port;
		this.log = log;
	}

	@Override
	public PosStatus getState() throws IOException {
		int state = 0, flags = 0;
		List<Byte> bts = new LinkedList<Byte>();
		int data = getStatusByOne((byte) 1);
		bts.add((byte)data);
		log.debug("status 1=" + data);
		data = getStatusByOne((byte) 2);
		bts.add((byte)data);
		log.debug("status 2=" +data );
		if ((data & 0x04) != 0) {
			state = 2;
		}
		if ((data & 0x40) != 0) {
			state = 1;
		}
		data = getStatusByOne((byte) 3);
		bts.add((byte)data);
		log.debug("status 3=" + data);
		if ((data & 0x08) != 0) {
			state = 5;
		}
		if ((data & 0x20) != 0) {
			state = -6;
		}
		if ((data & 0x40) != 0) {
			state = 3;
		}
		data = getStatusByOne((byte) 4);
		bts.add((byte)data);
		log.debug("status 4=" + data);
		// Bit 0x04 or 0x08 of status 4 sets flag 1 independently of state.
		if ((data & 0x0C) != 0) {
			flags |= 1;
		}
		if ((data & 0x20) != 0) {
			state = 1;
		}
		if(state > 0) {
			log.error("status bytes: " + ByteUtils.listToHex(bts));
		}
		return new PosStatus(state, flags);
	}

	private int getStatusByOne(byte n) throws IOException {
		int res = 0;
		for (int i = 0; i < 3; i++) {
			port.write(new byte[]{0x10, 0x04, n});
			res = port.readByte();
			// A reply is accepted when bits 0x02 and 0x10 are set and bits 0x01 and 0x80 are
			// clear, e.g. 0x12 or 0x16; each query is sent up to three times.
			if ((res | 0x6C) == 0x7E) {
				return res;
			}
		}
		throw new IOException("Wrong format. Byte number " + n + ", Answer " + Integer.toHexString(res));
	}

}
