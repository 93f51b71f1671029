/*
 * Gives one process-wide disk serial and processor name, picking the Linux or Windows extractor
 * from OsType.detectOs and caching their answers. getChecksum folds both values into one CRC32
 * number.
 */
package ru.torteza.system.util.hardware;

import java.util.zip.CRC32;

import ru.torteza.system.util.OsType;

public final class HardwareId implements SerialExtractor {

    private static final HardwareId INSTANCE = new HardwareId();
    private String serial;
    private String processorName;
    /**
     * Null when detectOs returns neither 1 nor 2; then both getters return null without querying
     * anything.
     */
    private SerialExtractor extractor;

    private HardwareId() {
        switch (OsType.detectOs()) {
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

    public static HardwareId getInstance() {
        return INSTANCE;
    }

    @Override
    public final String getDiskSerial() {

        // Makes up to five attempts, waiting 50, 70, 90 and 110 ms between them and not after the
        // last; a blank result stays in serial, so the next call retries.
        if (extractor != null && (serial == null || serial.trim().isEmpty())) {
            for(int i=0; i < 5; i++) {
                serial = extractor.getDiskSerial();
                if(serial == null || serial.trim().isEmpty()) {
                    if (i != 4) {
                        try {
                            Thread.sleep(50 + i * 20);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                    }
                }
                else {
                    break;
                }
            }
        }
        return serial;
    }

    @Override
    public final String getProcessorName() {
        // Only null counts as missing, so an empty name from the extractor is kept and not asked
        // for again.
        if (processorName == null && extractor != null) {
            processorName = extractor.getProcessorName();
        }
        return processorName;
    }

    public final long getChecksum() {
        // A null part becomes the text null, so 0 comes back only when both parts are empty
        // strings; the bytes use the platform default charset.
        String data = getDiskSerial()+";"+getProcessorName();
        if(";".equals((data))) {
            return 0;
        }
        CRC32 crc = new CRC32();
        crc.update(data.getBytes());
        return crc.getValue();
    }
}
