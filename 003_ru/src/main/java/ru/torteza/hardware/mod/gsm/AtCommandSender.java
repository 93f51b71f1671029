package ru.torteza.hardware.mod.gsm;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;

import ru.torteza.hdw.dev.modem.ModemException;
import ru.torteza.io.WrongTypePortException;
import ru.torteza.io.serial.Flow;
import ru.torteza.io.serial.Flush;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.util.ByteUtils;

/**
 * Посылка AT-команд указанному порту и получение результата
 */
final class AtCommandSender {

    /**
     * Возврат каретки
     */
    private static char CR = '\r';
    /**
     * Перевод строки
     */
    private static char LF = '\n';
    /**
     * Конец сообщения (при отправке сообщения в текстовом режиме)
     */
    private static byte CTRL_Z = 0x1A;
    /**
     * Порт, куда слать комманды
     */
    private final SerialPort port;
    /**
     * Логгировщик
     */
    private final Logger log;

    /**
     * Создаёт новый экземпляр AtCommandSender
     *
     * @param port порт
     * @param log  логгировщик
     */
    public AtCommandSender(final SerialPort port, final Logger log) {
        if (port == null) {
            throw new IllegalArgumentException("SerialPort is null");
        }
        if (log == null) {
            throw new IllegalArgumentException("Logger is null");
        }
        this.port = port;
        this.log = log;
    }

    /**
     * Открыть порт
     *
     * @throws WrongTypePortException если неверно тип порта
     * @throws IOException            если порт не удалось открыть
     */
    public final void open() throws WrongTypePortException, IOException {
        port.open();
        port.setFlow(Flow.None);
    }

    /**
     * Закрыть порт, после применения порт нельзя использовать
     */
    public final void close() {
        port.close();
    }

    /**
     * Отправить AT-комманду с переводом в нижний кейс
     *
     * @param cmd     команда
     * @param timeout таймаут чтения ответа, мс
     * @return результат ответа
     * @throws ModemException ошибка обмена с модемом
     */
    public final synchronized List<String> sendCommand(final String cmd, final int timeout) throws ModemException {
        // The CR passed here is ignored by sendCommandWithEnd, which always appends '\r' itself.
        return sendCommandWithEnd(cmd, '\r', timeout, true);
    }

    /**
     * послать AT-комманду без ответа
     *
     * @param cmd     команда
     * @param timeout таймаут, мс
     * @param t       не используется, ответ не читается
     * @return всегда null
     * @throws ModemException ошибка обмена с модемом
     */
    public final synchronized List<String> sendCommandNoAnswer(final String cmd, final int timeout, final boolean t) throws ModemException {
        // The flag t is not forwarded; false is passed, so the answer is never read and the result
        // is always null.
        return sendCommandWithEnd(cmd, '\r', timeout, false);
    }

    /**
     * Отправляет AT-команду в нижнем регистре и читает ответ до строки с кодом результата
     *
     * @param cmdIn   команда
     * @param end     символ конца (не используется)
     * @param timeout таймаут, мс
     * @param t       читать ли ответ (если нет, возвращается null)
     * @return строки ответа
     * @throws ModemException ошибка обмена с модемом
     */
    private synchronized List<String> sendCommandWithEnd(final String cmdIn, final char end, final int timeout, final boolean t) throws ModemException {
        final List<String> res = new LinkedList<>();
        try {
            // The whole string is lowercased, arguments included; Locale.US keeps the result
            // independent of the default locale.
            final String cmdLow = cmdIn.toLowerCase(Locale.US);
            final String cmd = cmdLow + '\r';
            log.debug(">>" + cmdLow);
            // Both directions are flushed before writing, so stale unsolicited lines are not read
            // as the reply to this command.
            port.flush(Flush.RxTx);
            port.setTimeout(timeout);
            port.write(cmd.getBytes("UTF-8"));
            // The 40 ms pause also runs when no answer is read.
            Thread.sleep(40L);
            if (!t) {
                return null;
            }
            String line;

            // readLine never returns null, so the loop ends only on a final code or when readLine
            // throws.
            while ((line = readLine(timeout)) != null) {
                // The echo comes back as the lowercased command; readLine trims it, so it equals
                // cmdLow and is dropped.
                if (cmdLow.equals(line)) {
                    log.debug("echo present");
                    continue;
                }
                if ("".equals(line)) {
                    log.debug("void str");
                    continue;
                }
                res.add(line);
                // Only these exact lines end the read; any other line, "+CME ERROR: n" included,
                // keeps the loop going until readLine times out.
                if (line.matches("(OK|ERROR|NO CARRIER|BUSY|NO DIALTONE)")) {
                    break;
                }
            }
            log.debug("<<" + res);
            Thread.sleep(20L);

        } catch (final InterruptedException ex) {
            // The interrupt flag is restored before wrapping, so callers can still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw new ModemException(ex);

        } catch (final IOException ex) {
            // A timeout after some lines were read returns those partial lines; only an empty
            // result becomes a ModemException.
            if (!res.isEmpty()) {
                return res;
            }
            throw new ModemException(ex);
        }
        return res;
    }

    /**
     * Отправить USSD-команду и прочитать ответ до строки +CUSD: или ошибки.
     * Строки, начинающиеся с "^", пропускаются.
     *
     * @param cmdIn   команда
     * @param end     символ конца (не используется)
     * @param timeout таймаут, мс
     * @return строки ответа
     * @throws ModemException ошибка обмена с модемом
     */
    public final synchronized List<String> sendUssdCommand(final String cmdIn, final char end, final int timeout) throws ModemException {
        final List<String> res = new LinkedList<>();
        try {
            final String cmdLow = cmdIn.toLowerCase(Locale.US);
            final String cmd = cmdLow + '\r';
            port.flush(Flush.RxTx);
            port.setTimeout(timeout);
            log.debug(">>" + cmd);
            port.write(cmd.getBytes("UTF-8"));
            String line;

            while ((line = readLine(timeout)) != null) {
                if (cmdLow.equals(line)) {
                    log.debug("echo present");
                    continue;
                }
                if ("".equals(line)) {
                    log.debug("void str");
                    continue;
                }
                // Lines starting with "^" are dropped and are not returned.
                if (line.startsWith("^")) {
                    log.info("Skip " + line);
                    continue;
                }
                res.add(line);
                // OK does not end a USSD read; reading goes on until a +CUSD: line, an error code
                // or a timeout.
                if (line.matches("OK")) {
                    log.info("Success, read data");
                    continue;
                }
                if (line.matches("(ERROR|NO CARRIER|BUSY|NO DIALTONE)")) {
                    log.error("Error, exit[" + line + "]");
                    break;
                }
                if (line.startsWith("+CUSD:")) {
                    log.info("USSD answer was read. Exit");
                    break;
                }
            }
            log.info("<<" + res);
            Thread.sleep(20L);
            return res;
        } catch (final InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new ModemException(ex);
        } catch (final IOException ex) {
            // Unlike sendCommandWithEnd, lines already read are discarded when a read fails.
            throw new ModemException(ex);
        }
    }

    /**
     * Отправить сообщение (требуется отдельная функция,
     * так как это несколько этапов: послать номер и сообщение)
     *
     * @param cmdIn   номер, куда послать сообщение
     * @param msgIn   само сообщение
     * @param timeout не используется, таймаут всегда 10 секунд
     * @return результат ответа
     * @throws ModemException ошибка обмена с модемом
     */
    public final synchronized List<String> sendSms(final String cmdIn, final String msgIn, final int timeout) throws ModemException {
        final List<String> res = new LinkedList<>();
        try {
            // No flush is done before this write, and the number is sent exactly as given, after
            // lowercasing.
            final String cmd = "AT+CMGS=" + cmdIn.toLowerCase(Locale.US) + '\r';
            log.debug("Command: " + cmd);
            // The timeout argument is ignored; both the port and readLine use a fixed 10000 ms.
            port.setTimeout(10000);
            port.write(cmd.getBytes("UTF-8"));
            String line;

            while ((line = readLine(10000)) != null) {
                if (cmd.equals(line)) {
                    log.debug("echo present");
                    continue;
                }
                log.info("new data: " + line);
                res.add(line);
                if (line.matches("(OK|ERROR|NO CARRIER|BUSY|NO DIALTONE)")) {
                    log.error("Exit");
                    break;
                }
                // readLine also ends a line on "> ", so the prompt arrives as ">" after trim. The
                // text follows with CR and is ended by Ctrl+Z, and the loop then reads the final
                // code.
                if (line.startsWith(">")) {
                    log.error("Send text");
                    port.write((msgIn + '\r').getBytes("UTF-8"));
                    port.write(CTRL_Z);
                }
            }
        } catch (final IOException ex) {
            throw new ModemException(ex);
        }
        return res;
    }

    /**
     * Прочитать следующую строку, оканчивающуюся на CR LF или на "> "
     *
     * @param timeout таймаут ожидания
     * @return прочитанная строка
     * @throws IOException если строка слишком длинная или не прочитана за отведённое время
     */
    private synchronized String readLine(final int timeout) throws IOException {
        // The timeout covers the whole line, not each byte. port.read(1) may block for the port
        // timeout, so the real wait can be longer.
        final long started = System.currentTimeMillis();
        final List<Byte> res = new LinkedList<>();
        do {
            byte[] data = port.read(1);
            res.add(data[0]);
            log.debug(ByteUtils.listToHex(res));
            final int sz;
            // A line ends on CR LF (0x0d 0x0a) or on "> " (0x3e 0x20). For example, bytes 4F 4B 0D
            // 0A give "OK" after trim.
            if ((sz = res.size()) >= 2 && ((res.get(sz - 2) == 0x0d && res.get(sz - 1) == 0x0a)
                                           || ((res.get(sz - 2) == 0x3e && res.get(sz - 1) == 0x20)))) {
                // The bytes are decoded with the platform default charset.
                final String str = new String(ByteUtils.listToBytes(res)).trim();
                log.debug("<<" + str);
                return str;
            }
            // More than 400 bytes without a terminator fails the line with "Too long".
            if (res.size() > 400) {
                throw new IOException("Too long");
            }
        }
        while (System.currentTimeMillis() - started <= timeout);
        throw new IOException("Too slow");
    }
}
