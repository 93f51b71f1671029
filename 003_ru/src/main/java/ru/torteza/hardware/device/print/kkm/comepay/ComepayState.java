/*
 * Holds one decoded status snapshot of the device. ComepayPrinter.getStatus reads lockFlags and
 * lockedByPassword from it, treating bit 0x20 as paper end and bit 0x10 as offline. The remaining
 * flags and session counters are stored here and listed by toString.
 */
package ru.torteza.hardware.device.print.kkm.comepay;

public final class ComepayState {
	/**
	 * Each bit constant doubles the one before, giving 1, 2, 4, 8, 16 and 32; 16 and 32 equal the
	 * 0x10 and 0x20 masks tested in ComepayPrinter.getStatus.
	 */
	private static int flagBit1 = 1;
	private static int flagBit2 = flagBit1 << 1;
	private static int flagBit4 = flagBit2 << 1;
	private static int flagBit8 = flagBit4 << 1;
	private static int flagBit16 = flagBit8 << 1;
	private static int flagBit32 = flagBit16 << 1;
	private boolean eklzNearEnd;
	private boolean memoryOver;
	private boolean lockedByPassword;
	private boolean sessionTimedOut;
	/**
	 * A set of lock bits; ComepayPrinter.getStatus reports any non-zero value as an error.
	 */
	private int lockFlags;
	private int sessionDuration;
	private int usedSession;

	public final boolean isEklzNearEnd() {
		return eklzNearEnd;
	}

	public final void setEklzNearEnd(boolean eklzNearEnd) {
		this.eklzNearEnd = eklzNearEnd;
	}

	public final int getLockFlags() {
		return lockFlags;
	}

	public final void setLockFlags(int lockFlags) {
		this.lockFlags = lockFlags;
	}

	public final boolean isLockedByPassword() {
		return lockedByPassword;
	}

	public final void setLockedByPassword(boolean lockedByPassword) {
		this.lockedByPassword = lockedByPassword;
	}

	public final boolean isMemoryOver() {
		return memoryOver;
	}

	public final void setMemoryOver(boolean memoryOver) {
		this.memoryOver = memoryOver;
	}

	public final int getSessionDuration() {
		return sessionDuration;
	}

	public final void setSessionDuration(int sessionDuration) {
		this.sessionDuration = sessionDuration;
	}

	public final boolean isSessionTimedOut() {
		return sessionTimedOut;
	}

	public final void setSessionTimedOut(boolean sessionTimedOut) {
		this.sessionTimedOut = sessionTimedOut;
	}

	public final int getUsedSession() {
		return usedSession;
	}

	public final void setUsedSession(int usedSession) {
		this.usedSession = usedSession;
	}

	@Override
	public final String toString() {
		return "ComepayState{" +
				"lockFlags=" + lockFlags +
				", lockedByPassword=" + lockedByPassword +
				", eklzNearEnd=" + eklzNearEnd +
				", sessionTimedOut=" + sessionTimedOut +
				", memoryOver=" + memoryOver +
				", usedSession=" + usedSession +
				", sessionDuration=" + sessionDuration + '}';
	}
}
