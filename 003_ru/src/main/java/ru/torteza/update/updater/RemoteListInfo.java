package ru.torteza.update.updater;

/**
 * What the update store says of its list.xml (the list.crc file): checksum, size and
 * modification time. Two infos are equal when all three are.
 */
public final class RemoteListInfo {

    private final long crc;
    private final int size;
    private final long mtime;

    public RemoteListInfo(long crc, int size, long mtime) {
        this.crc = crc;
        this.size = size;
        this.mtime = mtime;
    }

    public long getCrc() {
        return crc;
    }

    public int getSize() {
        return size;
    }

    public long getMtime() {
        return mtime;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof RemoteListInfo)) {
            return false;
        }
        RemoteListInfo other = (RemoteListInfo) o;
        return crc == other.crc && size == other.size && mtime == other.mtime;
    }

    @Override
    public int hashCode() {
        return (int) (crc ^ (crc >>> 32)) * 31 + size * 17 + (int) (mtime ^ (mtime >>> 32));
    }

    @Override
    public String toString() {
        return "RemoteListInfo{crc=" + crc + ", size=" + size + ", mtime=" + mtime + '}';
    }
}
