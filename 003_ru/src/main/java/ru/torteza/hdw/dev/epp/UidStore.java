package ru.torteza.hdw.dev.epp;

/**
 * Поставщик UID обеспечивает идентификацию устройства.
 */
public interface UidStore {

    /**
     * The only lengths StaticUidStore.getUid accepts.
     */
    public static final int UID16_LENGTH = 16;
    public static final int UID24_LENGTH = 24;

    /**
     * @param length длина UID: 16 или 24
     * @return UID указанной длины
     */
    public byte[] getUid(int length) throws IllegalArgumentException, NullPointerException;
}
