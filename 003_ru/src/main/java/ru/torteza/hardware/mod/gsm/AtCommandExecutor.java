package ru.torteza.hardware.mod.gsm;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;

import ru.torteza.io.StopSequenceReader;
import ru.torteza.io.WrongTypePortException;
import ru.torteza.io.serial.Flow;
import ru.torteza.io.serial.Flush;
import ru.torteza.io.serial.SerialPort;

/**
 * Посылка AT-команд указанному порту и получение результата
 */
final class AtCommandExecutor {

    /**
     * Набор символов остановки
     */
    private static final List<byte[]> delimiters;
    /**
     * Возврат каретки
     */
    private static final char CR = '\r';
    /**
     * Перевод строки
     */
    private static final char LF = '\n';
    /**
     * Конец сообщения (при отправке сообщения в текстовом режиме)
     */
    private static final byte CTRL_Z = 0x1A;

    static {
        // CR LF ends ordinary lines, and "> " ends the SMS text prompt, which has no line end.
        delimiters = new LinkedList<>();
        delimiters.add("\r\n".getBytes());
        delimiters.add("> ".getBytes());
    }
    /**
     * Порт, куда слать комманды
     */
    private final SerialPort port;
    /**
     * Логгировщик
     */
    private final Logger log;

    /**
     * Создаёт новый экземпляр AtCommandExecutor
     *
     * @param port порт
     * @param log  логгировщик
     */
    public AtCommandExecutor(final SerialPort port, final Logger log) {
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

    public final AtCommandResult execute(final String command, int timeout) throws IOException {
        // The timeout argument is ignored; a fixed 2000 ms port timeout is used.
        return executeWithEnd(command, CR, 2000, true);
    }

    public final AtCommandResult executeNoAnswer(String command, int timeout, boolean readAnswer) throws IOException {
        // Both timeout and readAnswer are ignored; full is false, so the result is always null.
        return executeWithEnd(command, CR, 2000, false);
    }

    /**
     * Отправляет AT-команду. При этом ее буквенные коды переводятся в нижний регистр.
     *
     * @param atCommand AT-команда для отправки
     * @param ending    символ конца ответа (не используется)
     * @param timeout   таймаут чтения данных с порта после посылки комманды
     * @param full      читать ли ответ (если нет, возвращается null)
     * @return результат ответа
     */
    public final AtCommandResult executeWithEnd(final String atCommand, final char ending, final int timeout, final boolean full) throws IOException {
        final List<String> data = new LinkedList<>();
        final List<String> extraData = new LinkedList<>();
        try {
            final String cmdLow = atCommand.toLowerCase(Locale.US);
            final String cmd = cmdLow + CR;
            log.debug(">>" + cmdLow);
            port.flush(Flush.RxTx);
            port.setTimeout(timeout);
            port.write(cmd.getBytes());
            Thread.sleep(40);
            if (!full) {
                return null;
            }
            String line;
            // The argument is unused; StopSequenceReader caps a line at 256 bytes.
            while ((line = readLine(256)) != null) {
                if (cmdLow.equals(line)) {
                    continue;
                }
                if (line.isEmpty()) {
                    continue;
                }
                // "^" lines are collected in extraData and never end the read.
                if (line.startsWith("^")) {
                    extraData.add(line);

                    continue;
                }
                data.add(line);
                // Unlike AtCommandSender, a "+CME ERROR: n" line also ends the read here.
                if (isFinalLine(line)) {
                    break;
                }
            }
            log.debug("<<" + data);
            Thread.sleep(20);
            String command = atCommand;
            return parseResult(command, data, extraData);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            // The interrupt flag is restored before the exception is wrapped into an IOException.
            throw new IOException(ex);
        }

    }

    private static AtCommandResult parseResult(String command, List<String> data, List<String> extraData) {
        // This is reached only after a final line was added, so data is not empty and its last
        // element is that line; it is removed from data.
        final String code = data.remove(data.size() - 1);
        if ("OK".equals(code)) {
            return new AtCommandResult(command, Modem.ResultCode.Ok, data, extraData);
        } else if ("ERROR".equals(code)) {
            return new AtCommandResult(command, Modem.ResultCode.Error, data, extraData);
        } else if ("NO CARRIER".equals(code)) {
            return new AtCommandResult(command, Modem.ResultCode.NoCarrier, data, extraData);
        } else if ("BUSY".equals(code)) {
            return new AtCommandResult(command, Modem.ResultCode.Busy, data, extraData);
        } else if ("NO DIALTONE".equals(code)) {
            return new AtCommandResult(command, Modem.ResultCode.NoDialtone, data, extraData);
        } else if (code.startsWith("+CME ERROR: ")) {
            // substring(12) skips the 12-character prefix "+CME ERROR: ", so "+CME ERROR: 10"
            // gives 10. Digits beyond the int range throw NumberFormatException.
            return new AtCommandResult(command, Modem.ResultCode.CmeError, Integer.parseInt(code.substring(12)), data, extraData);
        }
        // Any final line accepted by isFinalLine matches one of the branches above.
        return null;
    }

    private static boolean isFinalLine(String line) {
        // matches() needs the whole line to match, so "OK " or "+CME ERROR: 3x" does not end the
        // read.
        return line.matches("(OK|ERROR|NO CARRIER|BUSY|NO DIALTONE|\\+CME ERROR: \\d+)");
    }

    /**
     * Прочитать строку из порта до CR LF или "> " (не более 256 байт)
     *
     * @param limit не используется
     * @return прочитанная строка без пробельных символов по краям
     * @throws IOException ошибка чтения из порта
     */
    private synchronized String readLine(int limit) throws IOException {
        return new String(
                port.read(new StopSequenceReader(delimiters, 256))
        ).trim();
    }
}
