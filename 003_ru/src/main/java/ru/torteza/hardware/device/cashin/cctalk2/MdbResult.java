/*
 * Pairs a result code with optional typed data returned by a driver command. Callers in the
 * acceptor read only getData() and treat null data as no result, and value equality lets one
 * result be compared with the previous one.
 */
package ru.torteza.hardware.device.cashin.cctalk2;

import java.util.Objects;

import ru.torteza.io.util.ByteUtils;

/**
 * Результат выполнения команды
 *
 * @param <T> тип данных
 */
public final class MdbResult<T> {
    private static int codeNone = 0X00;
    private static int codeAlt = 0XAA;
    private static int codeMax = 0XFF;

    /**
     * Код результата
     */
    private final int code;

    /**
     * Данные
     */
    private final T data;

    /**
     * Code-only result: data is null, so getData() gives callers nothing to act on.
     */
    public MdbResult(int code) {
        this(code, null);
    }

    /**
     * Data-only result with code 0.
     */
    public MdbResult(T data) {
        this(0, data);
    }

    /**
     * Конструктор с параметрами
     *
     * @param code код результата
     * @param data данные
     */
    public MdbResult(int code, T data) {
        this.code = code;
        this.data = data;
    }

    /**
     * Получить код
     *
     * @return код
     */
    private int getCode() {
        return code;
    }

    /**
     * Получить данные
     *
     * @return данные
     */
    public final T getData() {
        return data;
    }

    /**
     * Вывод полей
     *
     * @return поля
     */
    @Override
    public final String toString() {
        final StringBuilder sb = new StringBuilder("MdbResult{");
        sb.append("code=").append(ByteUtils.intToHexByte(code));
        sb.append(", data=").append(data);
        sb.append('}');
        return sb.toString();
    }

    /**
     * Hash and equality both cover code and data, so two results match only when both agree.
     * pollStatus() relies on this to skip unchanged statuses.
     */
    @Override
    public final int hashCode() {
        int hash = 7;
        hash = 19 * hash + this.code;
        hash = 19 * hash + Objects.hashCode(this.data);
        return hash;
    }

    @Override
    public final boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final MdbResult<?> other = (MdbResult<?>) obj;
        if (this.code != other.code) {
            return false;
        }
        if (!Objects.equals(this.data, other.data)) {
            return false;
        }
        return true;
    }

}
