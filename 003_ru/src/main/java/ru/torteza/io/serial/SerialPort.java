package ru.torteza.io.serial;

import java.io.IOException;

import ru.torteza.io.BidirectionPort;
import ru.torteza.io.PortBusyException;
import ru.torteza.io.PortNotExistException;
import ru.torteza.io.PortType;
import ru.torteza.io.WrongTypePortException;

/**
 * Представление последовательного порта
 */
public class SerialPort extends BidirectionPort {
    /**
     * Never null: the default constructor builds a value, and every other setter rejects null.
     */
    private SerialParams params;


    /**
     * Конструктор последовательного порта со стандартными параметрами
     *
     * @param name имя порта
     */
    public SerialPort(String name) {

        super(name);
        // Defaults are 9600 baud, 8 data bits, one stop bit and no parity. Nothing reaches the
        // device until open.
        this.params = new SerialParams(9600, DataBits.Eight, StopBits.One, Parity.None);
    }

    /**
     * Конструктор последовательного порта
     *
     * @param name   имя порта
     * @param params параметры порта
     */
    public SerialPort(String name, SerialParams params) {

        super(name);
        if (params != null) {
            this.params = params;
        }
        else {
            throw new IllegalArgumentException("Нуждаюсь в параметрах порта");
        }
    }

    @Override
    public PortType getType() {

        return PortType.SerialPort;
    }

    /**
     * Открыть порт
     *
     * @throws PortNotExistException Порт не существует
     * @throws WrongTypePortException Не корректный тип порта
     * @throws PortBusyException Порт занят
     * @throws IOException Ошибка в системе ввода вывода
     * @throws IllegalStateException порт уже открыт
     */
    @Override
    public void open() throws PortNotExistException, WrongTypePortException, PortBusyException, IOException {

        // A positive fd is checked before isOpen, so an already held descriptor is reported as
        // PortBusyException rather than IllegalStateException.
        if (fd > 0) {
            throw new PortBusyException("Port already open by commlogic");
        }
        if (isOpen()) {
            throw new IllegalStateException("Port already open");
        }
        // Order: open the device, clear both buffers, then apply the stored params and no flow
        // control. When one of these steps fails, the device is closed again.
        openNative(name);
        try {
            //Применяем к устройству сделанные установки
            flush(Flush.RxTx);
            // Applies whatever params were stored by a constructor, putParams or setParams. Flow
            // control is always reset to None here, so call setFlow after open.
            setParams(params);
            setFlow(Flow.None);
        } catch (IOException ex) {
            close();
            throw ex;
        }
    }

    /**
     * Установка протокола обмена
     *
     * @param flow протокол обмена
     * @throws IOException Ошибка в системе ввода вывода
     */
    public void setFlow(Flow flow) throws IOException {

        // A null flow fails here with NullPointerException.
        setFlowNative(flow.getCode());
    }

    /**
     * Выполнить сброс буферов ввода и/или вывода зависимо от параметра
     *
     * @param flush определяет какие буфера сбрасывать
     *
     * @throws IOException Ошибка в системе ввода вывода
     */
    @Override
    public void flush(Flush flush) throws IOException {

        flushNative(flush.getCode());
    }

    /**
     * Размещает параметры работы последовательного порта в параметрах
     *
     * @param params устанавливаемые параметры
     */
    public void putParams(SerialParams params) {

        // Only stores the params. They reach the device on the next open or setParams.
        if (params != null) {
            this.params = params;
        }
        else {
            throw new IllegalArgumentException("Нуждаюсь в SerialParams");
        }
    }

    /**
     * Возвращает текущие параметры
     *
     * @return параметры последовательного порта
     */
    public SerialParams getParams() {

        return params;
    }

    /**
     * Устанавливает параметры последовательного порта
     *
     * @param params устанавливаемые параметры
     *
     * @throws IOException в случае ошибки ввода-вывода
     */
    public void setParams(SerialParams params) throws IOException {

        if (params != null) {
            // Params are stored before the native call, so after an IOException getParams still
            // returns the new, unapplied values.
            this.params = params;
        }
        else
            throw new IllegalArgumentException("Нуждаюсь в SerialParams");

        // Data bits go as 5 to 8 and stop bits as 10, 15 or 20, e.g. 9600,8,1.5 sends speed 9600,
        // 8 and 15, followed by the parity code.
        setParamsNative(params.getSpeed(),
                        params.getDataBits().getCode(), params.getStopBits().getCode(), params.getParity().getCode());
    }

    /**
     * Вкл-выкл сигнала на последовательном порту
     *
     * @param state включить или нет
     * @throws IOException в случае внутренней ошибки ввода-вывода
     */
    public void setRTS(boolean state) throws IOException {

        setRtsNative(state);
    }

    public void setDTR(boolean state) throws IOException {

        setDtrNative(state);
    }


    /**
     * Each status query goes to the native layer; no line state is cached.
     */
    public boolean isCTS() throws IOException {

        return isCtsNative();
    }

    public boolean isRNG() throws IOException {

        return isRngNative();
    }

    public boolean isDSR() throws IOException {

        return isDsrNative();
    }


    private native void openNative(String name) throws
            PortNotExistException, WrongTypePortException, PortBusyException, IOException;

    private native void setFlowNative(int flow) throws IOException;

    private native void setParamsNative(int speed, int dataBits, int stopBits, int parity) throws IOException;

    private native void setRtsNative(boolean state) throws IOException;

    private native void setDtrNative(boolean state) throws IOException;

    private native void flushNative(int flush) throws IOException;

    private native boolean isCtsNative() throws IOException;

    private native boolean isRngNative() throws IOException;

    private native boolean isDsrNative() throws IOException;

    @Override
    public String toString() {

        return new StringBuilder("SerialPort[")
                .append("name=").append(name)
                .append(",params=").append(params)
                .append(']')
                .toString();
    }

    @Override
    public String asStr() {
        // Gives the name, a colon, then SerialParams.toString.
        return getName()+":" + getParams();
    }
}
