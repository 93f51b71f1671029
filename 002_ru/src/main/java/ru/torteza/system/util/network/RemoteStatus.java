/*
 * Bit flags for a status word. Each is a distinct power of two, so flags combine with OR and are
 * tested with AND.
 */
package ru.torteza.system.util.network;

public class RemoteStatus {
	public static final int BLOCKED = 0x00000001;
	public static final int UPDATE = 0x00000002;
	public static final int VPN = 0x00000004;
	public static final int CAN_SEND = 0x00000008;
	public static final int UPDATE_DATA = 0x00000020;
	public static final int UPDATE_BANNERS = 0x00000080;
}
