package ru.torteza.hdw.dev.printer.pos.fonts;

import ru.torteza.io.ByteUtil;

/**
 * Descriptor of symbol
 *
 */
public class CharacterBitmapEntry {

	/**
	 * Not load tag
	 */
	public static final byte NOT_LOAD = 0;
	/**
	 * Stored as given, not copied, so later changes to the caller's array show up here.
	 */
	private final byte[] bitMap;
	/**
	 * Zero (NOT_LOAD) means the symbol has no code on the printer yet. FontProcessor assigns codes
	 * in 32..126.
	 */
	private byte alias = 0;

	public CharacterBitmapEntry(byte[] bitMap) {
		this.bitMap = bitMap;
	}

	/**
	 * Code on which symbol is defined
	 *
	 * @return code
	 */
	public byte getAlias() {
		return alias;
	}

	/**
	 * Set symbol alias
	 */
	public void setAlias(byte alias) {
		this.alias = alias;
	}

	/**
	 * Byte is matrix data
	 *
	 * @return byte array
	 */
	public byte[] getBitMap() {
		return bitMap;
	}

	/**
	 * Return assign defined by alias
	 *
	 * @return string with assign
	 */
	public String getAliasAsString() {
		// todo check on line ending
		return new String(new byte[]{alias});
	}

	/**
	 * @return true if symbol upload to printer
	 */
	public boolean isLoad() {
		// After an eviction the alias is reset to NOT_LOAD, so the entry is sent again when next
		// used.
		return alias != NOT_LOAD;
	}

	@Override
	public String toString() {
		return "CharacterBitmapEntry{" + "alias=" + alias + ", bitMap="
				+ ByteUtil.toString(bitMap) + '}';
	}
}
