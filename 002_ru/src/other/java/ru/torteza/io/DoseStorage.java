package ru.torteza.io;

import java.util.LinkedList;
import java.util.List;

/**
 * Storage, который накапливает входящие байты и передает их в {@link Consumer}
 * порциями по doseSize байт.
 * Чтение не прекращает, в качестве результата всегда возвращает null.
 * 
 */
public class DoseStorage implements Storage {

    private final int doseSize;
    private final int waitDuration;
    private final int totalTimeout;
    private final List<Byte> bytes = new LinkedList<Byte>();

    private Consumer consumer;

    public DoseStorage(int doseSize, int waitDuration, int totalTimeout, Consumer consumer) {
        this.doseSize = doseSize;
        this.waitDuration = waitDuration;
        this.totalTimeout = totalTimeout;
        this.consumer = consumer;
    }

    @Override
    public boolean add(byte b, BasePort port) {
        bytes.add(b);

        // A dose is handed over as soon as doseSize bytes have gathered. Fewer leftover bytes stay
        // buffered.
        if (bytes.size() == doseSize) {
            consumer.onDose(ByteUtil.convert(bytes));
            bytes.clear();
        }

        // This always returns true, so BasePort.read(Storage) never stops on this storage. Only an
        // exception ends it.
        return true;
    }

    @Override
    public byte[] getResult() {
        return null;
    }

    public interface Consumer {

        public void onDose(byte[] dose);

    }

}
