package ru.torteza.srv.connector.failover;

/**
 * Состояние адреса.
 */
public final class AddressState<V> {

    private V address;

    /**
     * Counts consecutive errors only; one success resets it.
     */
    private int failCount;

    private long lastTime;

    /**
     * Создать состояние для адреса.
     *
     * @param address адрес.
     */
    public AddressState(final V address) {
        if (address == null) {
            throw new IllegalArgumentException("\u041d\u0443\u0436\u0434\u0430\u044e\u0441\u044c \u0432 Address");
        }

        this.address = address;
        this.failCount = 0;
        // Starts at creation time, so a never-reported address ranks by when it was added.
        this.lastTime = System.currentTimeMillis();
    }

    public final V getAddress() {
        return address;
    }

    /**
     * Записать результат работы с адресом.
     * 
     * @param error
     *                ошибка связи с сервером.
     */
    public final void recordResult(final boolean error) {
        // For example, the sequence error, error, ok leaves the count at 0. Either outcome
        // refreshes lastTime.
        if (error) {
            failCount++;
        } else {
            failCount = 0;
        }
        lastTime = System.currentTimeMillis();
    }

    /**
     * Получить время последнего записанного результата.
     *
     * @return время последнего результата.
     */
    public final long getLastTime() {
        return lastTime;
    }

    /**
     * Получить количество ошибок связи подряд.
     * 
     * @return количество ошибок
     */
    public final int getFailCount() {
        return failCount;
    }


}
