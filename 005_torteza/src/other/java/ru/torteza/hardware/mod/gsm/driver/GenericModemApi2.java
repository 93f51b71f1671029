package ru.torteza.hardware.mod.gsm.driver;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

import ru.torteza.io.serial.SerialPort;

/**
 * Typed wrappers over Connector2 for single AT commands, all with a 2000 ms timeout. A non-OK
 * answer comes back as a ModemResult without data, not as an exception.
 */
public class GenericModemApi2 {
    private static final int TIMEOUT = 2000;
    private Logger log;
    private Connector2 connector;

    public GenericModemApi2(SerialPort port, Logger log) {
        if (port == null) {
            throw new NullPointerException("SerialPort is null");
        }
        if (log == null) {
            throw new NullPointerException("Logger is null");
        }

        this.log = log;
        this.connector = new Connector2(port, log);
    }

    public void open() throws IOException {
        connector.open();
    }

    public void close() {
        connector.close();
    }

    /**
     * Назначение: читает информацию об изготовителе.<br>
     * Ответ: производитель модема<br>
     *
     * @return {@link ModemResult}&lt;{@link String}&gt;
     * @throws IOException       ошибка при выполнении запроса
     */
    public ModemResult<String> getVendor() throws IOException {
        return getStringResult("AT+CGMI");
    }

    /**
     * Назначение: читает модель модема.<br>
     * Ответ: модель модема<br>
     *
     * @return {@link ModemResult}&lt;{@link String}&gt;
     * @throws IOException       ошибка при выполнении запроса
     */
    public ModemResult<String> getModel() throws IOException {
        return getStringResult("AT+CGMM");
    }

    /**
     * Назначение: возвращает версию ПО модема.<br>
     * Ответ: строка данных, содержащая информацио о версии ПО<br>
     *
     * @return {@link ModemResult}&lt;{@link String}&gt;
     * @throws IOException       ошибка при выполнении запроса
     */
    public ModemResult<String> getFirmware() throws IOException {
        return getStringResult("AT+CGMR");
    }

    /**
     * Назначение: возвращает IMEI.<br>
     * Ответ: строка данных, содержащая IMEI<br>
     *
     * @return {@link ModemResult}&lt;{@link Long}&gt;
     * @throws IOException       ошибка при выполнении запроса
     */
    public ModemResult<Long> getImei() throws IOException {
        return getLongResult("AT+CGSN");
    }

    /**
     * Назначение: возвращает IMSI.<br>
     * Ответ: строка данных, содержащая IMSI<br>
     *
     * @return {@link ModemResult}&lt;{@link Long}&gt;
     * @throws IOException       ошибка при выполнении запроса
     */
    public ModemResult<Long> getImsi() throws IOException {
        return getLongResult("AT+CIMI");
    }

    /**
     * Назначение: перезагрузка модема.<br>
     * Ответ: пусто<br>
     *
     * @return {@link ModemResult}
     * @throws IOException       ошибка при выполнении запроса
     */
    public ModemResult reset() throws IOException {
        return getVoidResult("ATZ");
    }

    /**
     * Назначение: перевод модема в режим приема текстовых данных.<br>
     * Ответ: пусто<br>
     *
     * @return {@link ModemResult}
     * @throws IOException       ошибка при выполнении запроса
     */
    public ModemResult setTextMode() throws IOException {
        return getVoidResult(connector.send("+++", TIMEOUT, false));
    }

    /**
     * Назначение: разрыв вызова.<br>
     * Ответ: пусто<br>
     *
     * @return {@link ModemResult}
     * @throws IOException       ошибка при выполнении запроса
     */
    public ModemResult cancel() throws IOException {
        return getVoidResult("ATH");
    }

    /**
     * Назначение: текущая регистрация в сети.<br>
     * Ответ: поток вида &lt;ResultCode=OK&gt; +CREG: 2,&lt;lac&gt;,&lt;cid&gt;<br>
     *
     * @return {@link ModemResult}&lt;{@link String}&gt;
     * @throws IOException       ошибка при выполнении запроса
     */
    public ModemResult<String> getRegistration() throws IOException {
        return getStringResult("AT+CREG?");
    }

    /**
     * Назначение: уровень сигнала.<br>
     * Ответ: поток вида &lt;ResultCode=OK&gt; +CSQ: &lt;rssi&gt;, &lt;qual&gt;<br>
     *
     * @return {@link ModemResult}&lt;{@link SignalLevel}&gt;
     * @throws IOException       ошибка при выполнении запроса
     */
    public ModemResult<SignalLevel> getSignalLevel() throws IOException {
        // Example: "+CSQ: 15,99" gives SignalLevel(15, 99).
        AtCommandResult acr = connector.send("AT+CSQ", TIMEOUT);
        if (acr.getCode() != Modem.ResultCode.Ok) {
            return new ModemResult<>(acr);
        }

        List<Integer> values = getResult(acr.getData(), "+CSQ: ");
        return new ModemResult<>(acr, new SignalLevel(values.get(0), values.get(1)));
    }

    /**
     * Назначение: получить состояние модема.<br>
     * Ответ: поток вида &lt;ResultCode=OK&gt; +CPAS: &lt;status&gt;<br>
     * Статусы:<br>
     * 0 - Свободен<br>
     * 1 - Недоступен<br>
     * 2 - Неизвестно<br>
     * 3 - Ring<br>
     * 4 - В разговоре<br>
     * 5 - Спящий режим<br>
     *
     * @return {@link ModemResult}&lt;{@link Modem.ActivityStatus}&gt;
     * @throws IOException       ошибка при выполнении запроса
     */
    public ModemResult<Modem.ActivityStatus> getActivity() throws IOException {
        AtCommandResult acr = connector.send("AT+CPAS", TIMEOUT);
        if (acr.getCode() != Modem.ResultCode.Ok) {
            return new ModemResult<>(acr);
        }

        // The status number is used as an ActivityStatus ordinal. Enum order must therefore match
        // the CPAS codes 0 to 5.
        int idx = getIntResult(acr.getData(), "+CPAS: ");
        return new ModemResult<>(acr, Modem.ActivityStatus.values()[idx]);
    }

    /**
     * Назначение: отправка произвольной команды.<br>
     *
     * @return {@link ModemResult}&lt;&gt;
     * @throws IOException       ошибка при выполнении запроса
     * @throws NullPointerException {@code cmd} - null
     */
    public ModemResult testCommand(String cmd) throws IOException {
        // Like every command, cmd is sent in lower case. The answer lines are kept in the result.
        return getVoidResult(cmd);
    }

    /* **********************************************************
     * Utilities
     * **********************************************************/

    /**
     * Returns command result.
     *
     * @param data   command answer
     * @param prefix command prefix
     * @return List of result integers
     * @throws IOException error of a wrong answer format
     */
    private static List<Integer> getResult(List<String> data, String prefix) throws IOException {
        // Exactly one data line is expected, because Connector2 has already removed the result
        // line.
        if (data.size() != 1) {
            throw new IOException("Wrong answer format, 1 line was expected, but received: " + data);
        }
        String value = data.get(0);
        if (!value.startsWith(prefix)) {
            throw new IOException("Data " + value + " does not start with " + prefix);
        }
        // Example: "+CPAS: 0" becomes "0" and yields [0].
        value = value.substring(prefix.length()).trim();
        List<Integer> res = new LinkedList<>();
        for (String s : value.split(",")) {
            res.add(Integer.parseInt(s));
        }

        return res;
    }

    /**
     * Returns int result.
     *
     * @param data   command answer
     * @param prefix command prefix
     * @return int result
     * @throws IOException error of a wrong answer format
     */
    private static int getIntResult(List<String> data, String prefix) throws IOException {
        List<Integer> res = getResult(data, prefix);
        if (res.isEmpty()) {
            throw new IOException("Wrong answer size");
        }
        return res.get(0);
    }

    private static ModemResult<String> getStringResult(AtCommandResult acr) {
        if (acr.getCode() == Modem.ResultCode.Ok) {
            // The first data line is the value, and any further lines are ignored.
            return new ModemResult<>(acr, acr.getData().get(0));
        }

        return new ModemResult<>(acr);
    }

    private ModemResult<String> getStringResult(String cmd) throws IOException {
        return getStringResult(connector.send(cmd, TIMEOUT));
    }

    private static ModemResult<Long> getLongResult(AtCommandResult acr) {
        if (acr.getCode() == Modem.ResultCode.Ok) {
            // The whole first line is parsed. Any non-digit text in it makes parseLong throw an
            // unchecked NumberFormatException.
            return new ModemResult<>(acr, Long.parseLong(acr.getData().get(0)));
        }

        return new ModemResult<>(acr);
    }

    private ModemResult<Long> getLongResult(String cmd) throws IOException {
        return getLongResult(connector.send(cmd, TIMEOUT));
    }

    /**
     * Carries only the code and raw lines, with no typed value.
     */
    private static ModemResult getVoidResult(AtCommandResult mr) {
        return new ModemResult<>(mr);
    }

    private ModemResult getVoidResult(String cmd) throws IOException {
        return getVoidResult(connector.send(cmd, TIMEOUT));
    }
}
