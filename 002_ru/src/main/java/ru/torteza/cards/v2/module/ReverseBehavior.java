package ru.torteza.cards.v2.module;

/**
 * Controls how many reverse retries are made and how long to wait between them.
 */
public interface ReverseBehavior{

    /**
     * An attempt count with this value means retrying never stops.
     */
    public static final int INFINITY  =  -1;

    int getAttemptsCount();

    /**
     *
     * @param tryNumber номер попытки (нумерация с 1)
     * @return время ожидания в секундах
     */
    int getAttemptTimeout(int tryNumber);
}
