/*
 * Holds one firmware block and serializes it as a six-byte header followed by its data bytes. The
 * header is a 2 marker, the length plus 12 as two big-endian bytes, the low address as two
 * little-endian bytes, then one high address byte. HexFileParser fills a frame through the setters
 * and appendHex, and runUpdate sends toBytes.
 */
package ru.torteza.hardware.bvr.ccnet;

import java.util.LinkedList;
import java.util.List;

final class CcnetFrame {

	private final LinkedList<Byte> data = new LinkedList<>();
	private int length;
	private int highAddress;
	private int lowAddress;

	public CcnetFrame() {
	}

	public final byte[] toBytes() {
		byte[] req = new byte[data.size() + 6];
		req[0] = 2;
		req[1] = lengthHighByte();
		req[2] = lengthLowByte();
		req[3] = lowAddressLowByte();
		req[4] = lowAddressHighByte();
		req[5] = highAddressByte();
		for (int i = 0; i < data.size(); i++) {
			req[i + 6] = data.get(i).byteValue();
		}
		return req;
	}

	private byte lengthHighByte() {
		// The length field is data length plus 12, so 256 gives 268 = 0x010C, split into bytes
		// 0x01 and 0x0C.
		return (byte) ((this.length + 12) >> 8);
	}

	private byte lengthLowByte() {
		return (byte) (this.length + 12);
	}

	private byte highAddressByte() {
		return (byte) this.highAddress;
	}

	private byte lowAddressHighByte() {
		return (byte) (this.lowAddress >> 8);
	}

	private byte lowAddressLowByte() {
		return (byte) this.lowAddress;
	}

	/**
	 * Parses two hex digits per byte. An odd-length string throws StringIndexOutOfBoundsException,
	 * and a non-hex pair throws NumberFormatException.
	 */
	public final void appendHex(String code) {
		for (int i = 0; i < code.length(); i += 2) {
			byte b = (byte) Integer.parseInt(code.substring(i, i + 2), 16);
			this.data.add(Byte.valueOf(b));
		}
	}

	public final void setLength(int len) {
		this.length = len;
	}

	public final void setHighAddress(int hAdr) {
		this.highAddress = hAdr;
	}

	public final void setLowAddress(int lAdr) {
		this.lowAddress = lAdr;
	}

	private List<Byte> getData() {
		return this.data;
	}

}
