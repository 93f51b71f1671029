/*
 * Collects fed bytes in a list and empties the list each time it reaches doseSize, so between
 * fills it holds fewer than doseSize bytes. feed never ends the read, and result returns null.
 */
package ru.torteza.io;

import java.util.LinkedList;
import java.util.List;

/**
 * Накапливает прочитанные байты порциями заданного размера и сбрасывает
 * буфер при заполнении порции; итоговый результат не формирует
 */
public final class ChunkCollector implements ReadStrategy{

    private final List<Byte> buffer = new LinkedList<Byte>();
    private final int doseSize;
    private int waitDuration;
    private int totalTimeout;

    private ChunkCollector(int doseSize, int waitDuration, int totalTimeout, ChunkListener consumer) {
        this.doseSize = doseSize;
        this.handler = consumer;
    }
    private ChunkListener handler;



    @Override
    public boolean feed(byte b, BasePort port) {
        buffer.add(b);
        // Equality is enough because the list is cleared on reaching the size: with doseSize 4,
        // the fourth byte empties it.
        if (buffer.size() == doseSize) {
            ByteUtil.toByteArray(buffer);
            buffer.clear();
        }
        return true;
    }

    @Override
    public byte[] result() {
        return null;
    }

    public interface ChunkListener {
        void onChunkFull();
    }
}
