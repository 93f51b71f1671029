/*
 * Scanner that does nothing: all three listener methods discard their argument, so no data reaches
 * anyone.
 */
package ru.torteza.hardware.device.scanner;

import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceInfoConsumer;
import ru.torteza.hardware.device.DeviceType;

public final class VoidScanner extends ScannerBase {
	@Override
	public final void addListener(ScanDataListener listener) {
	}

	@Override
	public final void removeListener(ScanDataListener listener) {
	}

	public VoidScanner(DeviceInfoConsumer consumer) {
		// Device info is reported only when a consumer is given; a null consumer is skipped.
		if (consumer != null) {
			DeviceInfo info = new DeviceInfo(DeviceType.VoidScanner);
			consumer.accept(info);
		}
	}

	@Override
	public final void setScanListener(ScanListener2 scanListener) {
	}
}
