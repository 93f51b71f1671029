/*
 * Singleton facade over the OS-specific extractor. It caches the disk serial once it is non-empty
 * and the processor name once it is non-null, then folds both into a CRC32 configuration id. For
 * OS codes other than 1 or 2 no extractor exists, and both getters return null.
 */
package ru.torteza.system.util.hwd;

import java.util.zip.CRC32;

import ru.torteza.system.util.OsDetector;

public class SerialExtractorApi implements SerialExtractor {
	private static final SerialExtractorApi instance = new SerialExtractorApi();
	private SerialExtractor extractor;
	private String hddSerial;
	private String processorName;

	private SerialExtractorApi() {
		switch (OsDetector.current()) {
		case 1:
			extractor = new LinuxSerialExtractor();
			break;
		case 2:
			extractor = new WindowsSerialExtractor();
			break;
		default:
			break;
		}
	}

	public static SerialExtractorApi getInstance() {
		return instance;
	}

	@Override
	public String getHddSerial() {
		if (extractor != null && (hddSerial == null || hddSerial.trim().isEmpty())) {
			final int coint = 5;
			// Up to five attempts. After each empty result except the last, it sleeps 50, 70, 90
			// and 110 ms in turn.
			for (int i = 0; i < coint; i++) {
				hddSerial = extractor.getHddSerial();
				if (hddSerial == null || hddSerial.trim().isEmpty()) {
					if (i == coint - 1) break;
				} else {
					break;
				}
				try {
					Thread.sleep(50 + 20 * i);
				} catch (InterruptedException ex) {
					Thread.currentThread().interrupt();
				}
			}
		}
		return hddSerial;
	}

	@Override
	public String getProcessorName() {
		if (processorName == null && extractor != null) {
			processorName = extractor.getProcessorName();
		}
		return processorName;
	}

	public long getConfigurationId() {
		String data = getHddSerial() + ";" + getProcessorName();
		
		// Only two empty values produce ";" and id 0. Otherwise the result is the CRC32 of the
		// default-charset bytes, ranging from 0 to 2^32-1.
		if(";".equals(data)) return 0;
		
		CRC32 crc = new CRC32();
		crc.update(data.getBytes());

		return crc.getValue();
	}
}
