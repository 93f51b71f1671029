/*
 * Immutable serial-port settings: a positive speed plus data bits, stop bits and parity, all
 * checked for null at construction, so the getters and toString never see null.
 */
package ru.torteza.io.serial;

/**
 * Параметры последовательного порта
 */
public class SerialParams {
    private final int speed;
    private final DataBits dataBits;
    private final StopBits stopBits;
    private final Parity parity;

    public SerialParams(int speed) {

        // Defaults to the common 8-N-1 frame: eight data bits, one stop bit and no parity.
        this(speed, DataBits.Eight, StopBits.One, Parity.None);
    }

    public SerialParams(int speed, DataBits dataBits, StopBits stopBits, Parity parity) {


        // Speed is checked first, so a zero speed throws even when an argument is also null.
        if (speed <= 0)
            throw new IllegalArgumentException("Скорость указана неверно");
        if (dataBits != null) {
            if (stopBits != null) {
                if (parity != null) {
                    this.speed = speed;
                    this.dataBits = dataBits;
                    this.stopBits = stopBits;
                    this.parity = parity;
                }
                else
                    throw new IllegalArgumentException("Нуждаюсь в Parity");
            }
            else
                throw new IllegalArgumentException("Нуждаюсь в StopBits");
        }
        else
            throw new IllegalArgumentException("Нуждаюсь в DataBits");
    }

    public final DataBits getDataBits() {

        return dataBits;
    }

    public final Parity getParity() {

        return parity;
    }

    public final int getSpeed() {

        return speed;
    }

    public final StopBits getStopBits() {

        return stopBits;
    }

    @Override
    public String toString() {

        // Joins speed, data-bit name and stop-bit name with commas, then appends parity's string
        // form; speed 9600 with Eight and OneHalf starts as "9600,8,1.5,".
        return Integer.toString(speed) + ","
                + dataBits.getName() + ","
                + stopBits.getName() + ","
                + parity;
    }
}
