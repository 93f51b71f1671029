/*
 * Wraps one firmware block and its address into a frame: byte 0 is 2, bytes 1-2 hold data.length +
 * 12, bytes 3-5 the address low byte first, then data from offset 6, so 256 data bytes give 262
 * bytes.
 */
package ru.torteza.hardware.device.cashin.validator.ccnet.flasher;

import ru.torteza.io.util.ByteUtils;

final class FirmwareBlock {
	private final int address;
	private final byte[] data;

	FirmwareBlock(int address, byte[] data) {
		this.address = address;
		this.data = data;
	}

	/**
	 * Creates a frame with the block address and data
	 */
	final byte[] toFrame() {
		byte[] block = new byte[9 - 3 + data.length];
		block[0] = 2;

		final int endAddr = data.length + 12;
		ByteUtils.writeUint16BE(block, 1, endAddr);

		// setting address
		block[3] = (byte) address;
		block[4] = (byte) (address >> 8);
		block[5] = (byte) (address >> 16);

		System.arraycopy(getData(), 0, block, 9 - 3, data.length);

		return block;
	}

	private byte[] getData() {
		return data;
	}
}
